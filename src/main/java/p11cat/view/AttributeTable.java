/*
 * Shows attribute rows from an AttributeTableModel with a sortable view, a dedicated renderer and
 * editor for the value column, and tooltips. For the value column the tooltip shows the
 * attribute's raw value, followed for hex values by a decoded form chosen by the row's data type.
 */
package p11cat.view;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.math.BigInteger;

import p11cat.Constants;
import p11cat.model.Attribute;
import p11cat.model.AttributeTableModel;
import p11cat.view.editor.AttributeTableCellEditor;
import p11cat.view.renderer.AttributeTableCellRenderer;

public class AttributeTable extends Table
{
	private static final long	serialVersionUID	= -249802129293588077L;

	private AttributeTableModel	model;

	public AttributeTable()
	{
		super();
		// With the automatic sorter the view order can differ from the model order, so callers
		// must go through getAttributeByRow rather than index the model directly.
		setAutoCreateRowSorter(true);
		getTableHeader().setReorderingAllowed(false);
	}
	/**
	 * Must be called before the table is used, since the value column renderer and editor are
	 * attached to columns that exist only after setModel.
	 */
	public void init(AttributeTableModel attrModel)
	{
		model = attrModel;

		setModel(model);

		getColumnModel().getColumn(AttributeTableModel.COLUMN_VALUE).setCellRenderer(new AttributeTableCellRenderer());
		getColumnModel().getColumn(AttributeTableModel.COLUMN_VALUE).setCellEditor(new AttributeTableCellEditor());
	}
	public Attribute getAttributeByRow(int row)
	{
		// Convert to model Index if table is sorted
		row = convertRowIndexToModel(row);

		return model.getAttributeByIndex(row);
	}
	@Override
	public String getToolTipText(MouseEvent e)
	{
		if (model != null)
		{
			String tip = null;
			Point p = e.getPoint();
			int rowIndex = this.rowAtPoint(p);
			int colIndex = this.columnAtPoint(p);

			// Default output
			tip = getValueAt(rowIndex, colIndex).toString();

			// In the value column the cell holds the Attribute itself, so its value replaces the
			// default text.
			if (colIndex == AttributeTableModel.COLUMN_VALUE)
			{
				Attribute attribute = (Attribute) getValueAt(rowIndex, colIndex);
				if (attribute != null)
				{
					tip = attribute.getValue();
				}

				Constants.DataType attrType = (Constants.DataType) getValueAt(rowIndex, AttributeTableModel.COLUMN_TYPE);

				switch (attrType)
				{
				// A hex big integer gets its decimal form appended, e.g. "0x1F" becomes "0x1F
				// (31)".
				case BIG_INT:
					if (tip.startsWith("0x")) //$NON-NLS-1$
					{
						BigInteger value = new BigInteger(tip.substring(2), 16);
						tip += "  (" + value.toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				// Each pair of hex digits after "0x" becomes one character, e.g. "0x4142" becomes
				// "0x4142  (AB)".
				case BYTE_ARRAY:
					if (tip.startsWith("0x")) //$NON-NLS-1$
					{
						StringBuilder stringValue = new StringBuilder();
						for (int i = 2; i < tip.length() - 1; i += 2)
						{
							int asciiValue = Integer.parseInt(tip.substring(i, i + 2), 16);
							stringValue.append((char) asciiValue);
						}
						tip += "  (" + stringValue.toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				default:
					break;
				}
			}
			return tip;
		}
		else
		{
			// Until init has set a model, the plain component tooltip is returned instead of a
			// cell-based one.
			return super.getToolTipText();
		}
	}
}
