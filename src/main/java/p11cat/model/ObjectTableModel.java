package p11cat.model;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import p11cat.Messages;
import p11cat.StatusInfo;

/*******************************************************************************************************************************
 * ObjectTableModel is a data model for the ObjectTablePanel. The table of P11Objects displays basics data of
 * the handles objects in a HSM partition. A selected object is displayed in more detail in the AttributeTable. 
 ******************************************************************************************************************************/
public class ObjectTableModel extends AbstractTableModel 
{
    private static final long serialVersionUID = 5883794216175064535L;
    private String[] columnNames =
		{Messages.getString("P11CAT.ObjectTablePanel.Col.Class"), 
		 Messages.getString("P11CAT.ObjectTablePanel.Col.Type"),
		 Messages.getString("P11CAT.ObjectTablePanel.Col.Label"),
		 Messages.getString("P11CAT.ObjectTablePanel.Col.Id")};

	private Vector<P11Object> objects;
    
    public final static int COLUMN_CLASS = 0;
    public final static int COLUMN_TYPE = 1;
    public final static int COLUMN_LABEL = 2;
    public final static int COLUMN_ID = 3;

    public ObjectTableModel()
    {
    	this.objects = new Vector<P11Object>();
    }
    
    /*******************************************************************************************************
     * Returns the number of columns.
     ******************************************************************************************************/
    public int getColumnCount() 
    {
    	return columnNames.length;
    }

    /*******************************************************************************************************
     * Returns the number of rows.
     ******************************************************************************************************/
    public int getRowCount() 
    {
    	return objects.size();
    }

    /*******************************************************************************************************
     * Get the value of a cell in that ObjectTableModel.
     ******************************************************************************************************/
    public Object getValueAt(int row, int col) 
    {
    	Object value;
    	P11Object object = objects.elementAt(row);
    	
    	switch (col)
    	{
    	case COLUMN_CLASS:
    		value =  object.getObjectClass();
    		break;
    	case COLUMN_TYPE:
    		value =  object.getObjectType(); 
    		break;
    	case COLUMN_LABEL:
    		value =  object.getLabel(); 
    		break;
    	case COLUMN_ID:
    		value =  object.getID();
    		break;
    	default:
    		value = null;
    	}
    	
    	return value;
    }

    /*******************************************************************************************************
     * Returns the name of a column.
     ******************************************************************************************************/
    public String getColumnName(int col) 
    {
    	return columnNames[col];
    }

    /*******************************************************************************************************
     * Returns true if the cell is editable.
     ******************************************************************************************************/
    public boolean isCellEditable(int row, int col) 
    {
    	// The object list is read-only; changes are made through the attribute table.
    	return false;
    }
    
	/*******************************************************************************************************
	* Add an object and return the index of its row.
	******************************************************************************************************/
    public int addObject(P11Object object)
    {
    	// The size is read before adding, so it equals the index of the new row. For example, 3
    	// existing rows give index 3.
    	int rows = objects.size();
    	objects.addElement(object);
    	this.fireTableRowsInserted(rows, rows);
    	return rows; // the index of the new inserted row is "rows"
    }
    
	/*******************************************************************************************************
	* Remove all objects.
	******************************************************************************************************/
    public void clear()
    {
    	objects.removeAllElements();
   		this.fireTableDataChanged();
    }
    
	/*******************************************************************************************************
	* Update the P11Object of an object in the ObjectTableModel (e.g. when the attributes of a selected
	* object are changed, then it's data in the ObjectTableModel should also be changed).
	******************************************************************************************************/
    public void updateObject(int row, StatusInfo statusInfo)
    {
    	P11Object object = objects.elementAt(row);
    	try
    	{
    		// On failure the object keeps its old fields, but the row is still refreshed below.
    		object.update();
    	}
    	catch(Exception ex)
    	{
    		statusInfo.printException(ex, statusInfo.getActiveSlotId());
    	}
    	
    	// update the class, type, label and/or id entries of the object in the object list table
    	this.fireTableRowsUpdated(row, row);		
    	
    }
    
	/*******************************************************************************************************
	* Retrieve the handle of an object.
	******************************************************************************************************/
    public long getObjectHandle(int row)
    {
    	P11Object object = objects.elementAt(row);
    	return object.getObjectHandle();
    }
    
	/*******************************************************************************************************
	* Check if an object was marked for deletion.
	******************************************************************************************************/
    public boolean isObjectMarked(int row)
    {
    	P11Object object = objects.elementAt(row);
    	return object.isMarked();
    }
    
	/*******************************************************************************************************
	* Mark or unmark an object, i.e. mark it for deletion.
	******************************************************************************************************/
    public void setObjectMarked(int row, boolean isMarked)
    {
    	P11Object object = objects.elementAt(row);
    	object.setMarked(isMarked);
    }    
    
	/*******************************************************************************************************
	* Mark or unmark all objects, i.e. mark them for deletion.
	******************************************************************************************************/
    public void setObjectMarkedAll(boolean isMarked)
    {
    	// No table event is fired here, because marking does not change any displayed column.
    	for(int i=0; i< objects.size(); i++)
    		objects.elementAt(i).setMarked(isMarked);
    }
    
    
	/*******************************************************************************************************
	* Remove objects marked for deletion.
	******************************************************************************************************/
    public void removeMarkedObjects()
    {
    	P11Object nextObject;
    	
    	// The iterator's remove is used so marked objects can be deleted while looping without a
    	// ConcurrentModificationException.
    	Iterator<P11Object> iterator = objects.iterator();
    	while(iterator.hasNext())
    	{
    		nextObject = iterator.next();
    		if(nextObject.isMarked())
    			iterator.remove();
    	}
    	
    	this.fireTableDataChanged();
    }    
			
	
	
}
