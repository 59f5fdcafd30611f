/*
 * Base panel for the read-only information views. The constructor stacks a single table with no
 * header, no focus and no row selection, and subclasses fill it by handing a freshly built model
 * to setModel.
 */
package p11cat.view.info;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

import p11cat.model.InfoTableModel;
import p11cat.view.NodePanel;
import p11cat.view.Table;

abstract class InfoNodePanel extends NodePanel
{
	private static final long serialVersionUID = -6718030117705158588L;

	protected Table table;

	protected void setModel(final InfoTableModel model)
	{
		table.setModel(model);
		// Widths are refitted after every model swap, since each new model may hold text of
		// different length.
		table.adjustColumnWidth();
	}

	public InfoNodePanel()
	{
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		table = new Table();
		table.setTableHeader(null);
		table.setFocusable(false);
		table.setRowSelectionAllowed(false);
		table.setBorder(BorderFactory.createLineBorder(table.getBackground()));
		add(table);

	}

}
