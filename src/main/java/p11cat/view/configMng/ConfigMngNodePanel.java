/*
 * Shows one attribute table model as a table header stacked above its table, with a small top and
 * bottom margin. The first init builds and lays out the components, and later calls reload the
 * same table from the model.
 */
package p11cat.view.configMng;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

import p11cat.model.AttributeTableModel;
import p11cat.view.AttributeTable;
import p11cat.view.NodePanel;

class ConfigMngNodePanel extends NodePanel {

	private static final long serialVersionUID = 7986368528662696151L;

	private AttributeTable table;
	private AttributeTableModel model;

	public ConfigMngNodePanel(AttributeTableModel model) {
		this.model = model;
	}

	@Override
	public void init() {

		// Only the first call creates the table and adds it, so the header and table are added to
		// the panel once, however often init runs.
		if (table == null) {
			table = new AttributeTable();
			table.setBorder(BorderFactory.createLineBorder(table
					.getBackground()));
			table.init(model);
			table.adjustColumnWidth();

			setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(table.getTableHeader());
			add(table);
		} else {
			// Tells the model's listeners that the columns may have changed before the table is
			// set up from the model again.
			model.fireTableStructureChanged();
			table.init(model);
			table.adjustColumnWidth();
		}
	}
}
