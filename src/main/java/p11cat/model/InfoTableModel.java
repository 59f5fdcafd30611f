/*
 * Read-only table model that keeps its own column-major storage: one vector per column, with the
 * row count taken from the first column. One constructor creates a fixed number of empty columns
 * for later addRow calls. The other parses a comma-separated key=value string into a key column
 * and a value column. Reads out of range return null, and clear empties the columns but keeps
 * them.
 */
package p11cat.model;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/*******************************************************************************************************************************
 * InfoTableModel is a data model for a table that does not allow editing of values, but has a column header.
 ******************************************************************************************************************************/
public class InfoTableModel extends DefaultTableModel 
{
	private static final long serialVersionUID = -5136831002373066146L;
	/**
	 * Indexed as data.get(col).get(row); all columns must grow together, because the row count
	 * comes from column 0 only.
	 */
	private Vector<Vector<Object>> data;
	private String[] columnNames = null;
	
	/**********************************************************************************************
	 * Constructor
	 **********************************************************************************************/
	public InfoTableModel(int numOfColumns, String[] columnNames)
	{
		super();
		
		// create the data vector with empty column vectors
		this.data = new Vector<Vector<Object>>();
		// At least one column is needed, because getRowCount reads column 0.
		for(int i=0; i< numOfColumns; i++)
		{
			Vector<Object> columnData = new Vector<Object>();
			this.data.addElement(columnData);
		}
		
		// Stored as given; getColumnName indexes it directly, so it needs at least one entry per
		// column.
		this.columnNames = columnNames;
	}
	
	/**********************************************************************************************
	 * Constructor
	 **********************************************************************************************/
	public InfoTableModel(String attrString, String[] columnNames)
	{
		super();
		this.data = new Vector<Vector<Object>>();
		
		Vector<Object> vectorAttr = new Vector<Object>();
		Vector<Object> vectorVals = new Vector<Object>();
		String[] pairStrings;
		String[] keyVal;
		
		if(attrString != null)
		{
			// Example: "CKA_LABEL=abc,CKA_TOKEN" gives the rows (CKA_LABEL, abc) and (CKA_TOKEN,
			// ""). "a=" splits to ["a"] and becomes key-only. "a=b=c" splits into three parts and
			// is skipped. An empty string gives one row with an empty key and value.
			pairStrings = attrString.split(",");
			for(int i=0; i<pairStrings.length; i++)
			{
				keyVal = pairStrings[i].split("=");
				if(keyVal.length == 2)
				{
					vectorAttr.addElement(keyVal[0]);
					vectorVals.addElement(keyVal[1]);
				}
				else if(keyVal.length == 1)
				{
					vectorAttr.addElement(keyVal[0]);
					vectorVals.addElement(""); // key without value
				}
			}
		}
		
		// Column 0 holds the keys and column 1 the values, so this constructor always yields two
		// columns whatever columnNames holds.
		this.data.addElement(vectorAttr);
		this.data.addElement(vectorVals);
		
		this.columnNames = columnNames;
	}
	
	/**********************************************************************************************
	 * Returns the number of columns.
	 **********************************************************************************************/
	public int getColumnCount() 
	{
		return data.size();
	}

	/**********************************************************************************************
	 * Returns the number of rows.
	 **********************************************************************************************/
	public int getRowCount() 
	{
		// With data assigned, the row count is the length of the first column.
		return (this.data == null) ? 0 : this.data.get(0).size();
	}
	

	/**********************************************************************************************
	 * Returns the name of a column.
	 **********************************************************************************************/
	public String getColumnName(int col) 
	{
		return (this.columnNames == null) ? null: columnNames[col];
	}

	/**********************************************************************************************
	 * Returns true if the cell is editable.
	 **********************************************************************************************/
	public boolean isCellEditable(int row, int col) 
	{
		return false;
	}

	/**********************************************************************************************
	 * Returns the value of a cell.
	 **********************************************************************************************/
	public Object getValueAt(int row, int col) 
	{
		Vector<Object> columnData;
		// An out-of-range column or row returns null instead of throwing, so a shorter column
		// shows blanks in its lower rows.
		if(col < this.data.size())
		{
			columnData = this.data.get(col);
			if(row < columnData.size())
				return columnData.get(row);
		}
		
		return null;
	}

	/**********************************************************************************************
	 * Adds a row to the table.
	 **********************************************************************************************/
	public void addRow(Object[] columnData)
	{
		// One element per column: an array longer than the column count throws from data.get, and
		// a shorter one leaves the remaining columns a row behind.
		for(int i=0; i<columnData.length; i++)
		{
			this.data.get(i).addElement(columnData[i]);
		}
		// Signals a full data change rather than a single inserted row.
		this.fireTableDataChanged();
	}
	
	/**********************************************************************************************
	 * Re-initialize the table.
	 **********************************************************************************************/
	public void clear()
	{
		// Empties each column but keeps the column vectors, so the column count is unchanged and
		// the row count drops to 0.
		for(int i=0; i<this.data.size(); i++)
			this.data.get(i).clear();
		this.fireTableDataChanged();
	}

}
