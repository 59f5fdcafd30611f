package p11cat.model;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;

/*******************************************************************************************************************************
 * AttributeTableModel reads the attribute data from the selected object in the ObjectTableModel and displays it
 * in the AttributeTable.
 ******************************************************************************************************************************/
public class AttributeTableModel extends AbstractTableModel
{
	/**
	 * Table model for the attributes of one object; hObject 0 means the values are kept in memory
	 * only and never read from or written to a token.
	 */
	private static final long serialVersionUID = 2364471390988524043L;
	private String[] columnNames =
		{Messages.getString("P11CAT.AttributeTable.Col.Attribute"), 
		 Messages.getString("P11CAT.AttributeTable.Col.DataType"),
		 Messages.getString("P11CAT.AttributeTable.Col.Value")};
	private Vector<Attribute> attributes;
	private long hObject = 0;
	private StatusInfo statusInfo;
	
	public final static int COLUMN_NAME = 0;
	public final static int COLUMN_TYPE = 1;
	public final static int COLUMN_VALUE = 2;
	
	/****************************************************************************************
	 * Create an single Attribute by name and value. Used for createAttributeList().
	 ***************************************************************************************/
	private Attribute createAttribute(String attrName, String attrValue)
	{
		Constants.Attr attr;
		Attribute attribute;
		
		Constants.Attr[] allAttributes = Constants.Attr.values();
			
		for(int i=0; i<allAttributes.length; i++)
		{
			attr = allAttributes[i];
			// Names are matched against the enum's toString text, so the input must use exactly
			// the same spelling.
			if(attr.toString().equals(attrName))
			{
				attribute = Attribute.attributeFactory(attr);
				if(attribute.checkValue(attrValue))
				{					
					attribute.setValue(attrValue);
					return attribute;  // successfully created one attribute
				}
				// A known name with a value that fails checkValue stops the search and returns
				// null, the same as an unknown name.
				break;
			}			
		}
		return null; // no attribute created, either because unknown attribute name or because wrong value format
	}
	
	/****************************************************************************************
	 * Parse a string and convert it to an attribute list. Used for init().
	 ***************************************************************************************/
	private Vector<Attribute> createAttributeList(String attributeString)
	{
		Vector<Attribute> attrList = new Vector<Attribute>();
		String[] attrStrings;
		String[] keyVal;	
		Attribute newAttr;
		
		if((attributeString == null) || (attributeString.equals("")))
			return attrList;
		
		// Entries are separated by ",-,". For example "CKA_TOKEN=CK_TRUE,-,CKA_LABEL" gives two
		// attributes, the second with an empty value.
		attrStrings = attributeString.split(",-,");
		
		for(int i=0; i<attrStrings.length; i++)
		{
			// A value that itself contains "=" splits into more than two parts, matches neither
			// branch, and so makes the whole list fail.
			keyVal = attrStrings[i].split("=");
			newAttr = null;
			if(keyVal.length == 2)
			{
				newAttr = this.createAttribute(keyVal[0], keyVal[1]);  // attribute with key and value
			}
			else if(keyVal.length == 1)
			{
				newAttr = this.createAttribute(keyVal[0], ""); // attribute with key only
			}
			
			// One bad entry throws away the whole list, not just that entry.
			if(newAttr == null)
			{	
				//error
				return null;
			}
			
			attrList.addElement(newAttr);
		}
		
		return attrList;
	}
	
	/********************************************************************************************
	 * Create an AttributeTableModel without an object handle.
	 * @param attrList
	 * @param statusInfo
	 *******************************************************************************************/
	public AttributeTableModel(Vector<Attribute> attrList, StatusInfo statusInfo)
	{
		super();
		
		// A null list is replaced by an empty one so the row methods never see null.
		this.attributes = (attrList == null) ? new Vector<Attribute>(): attrList;
		this.statusInfo = statusInfo;
	}
		
	/********************************************************************************************
	 * Create an AttributeTableModel for an object in a token and display the token values of
	 * the given attributes.
	 * @param hObject
	 * @param attrList
	 * @param statusInfo
	 *******************************************************************************************/
	public AttributeTableModel(long hObject, Vector<Attribute> attrList, StatusInfo statusInfo)
	{
		super();
		
		this.hObject = hObject;
		this.attributes = (attrList == null) ? new Vector<Attribute>(): attrList;
		this.statusInfo = statusInfo;
	}
		
	/********************************************************************************************
	 * Create an AttributeTableModel for an object in a token with the attribute definitions 
	 * parsed from a given attribute string.
	 * @param hObject
	 * @param attributeString
	 * @param statusInfo
	 *******************************************************************************************/
	public AttributeTableModel(long hObject, String attributeString, StatusInfo statusInfo)
	{
		super();
		this.hObject = hObject;
		this.statusInfo = statusInfo;
		this.init(attributeString);
	}
	
	/********************************************************************************************
	 * Initialize the table model with an attribute string (with or without values).
	 * @param attributeString
	 *******************************************************************************************/
	public boolean init(String attributeString)
	{
		// A parse failure leaves an empty table, so the return value is always true.
		this.attributes = this.createAttributeList(attributeString);
		if(this.attributes == null)
			this.attributes = new Vector<Attribute>();
		this.fireTableDataChanged();
		return (this.attributes != null);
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
		return attributes.size();
	}
	
	/*******************************************************************************************************
	 * Get the value of a cell in that AttributeTableModel.
	 ******************************************************************************************************/
	public Object getValueAt(int row, int col) 
	{
		Object value;
		Attribute attribute = attributes.elementAt(row);
		
		switch (col)
		{
		case COLUMN_NAME:
			value =  attribute.getName();
			break;
		case COLUMN_TYPE:
			value = attribute.getDataType();
			break;
		case COLUMN_VALUE:
			// The value is read live from the token on every render, and getValueAt overwrites the
			// cached value each time.
			if(hObject != 0)
			{
				// if a valid HSM object was chosen, then read the value of the attribute from the object
				try {
					attribute.setValue(P11.getAttributeValue(hObject, attribute.getName()));
				} catch (Exception ex) {
					// ignore CKR_ATTRIBUTE_TYPE_INVALID
					if(ex.getMessage().indexOf("CKR_ATTRIBUTE_TYPE_INVALID") < 0)
					{
						this.statusInfo.printException(ex, statusInfo.getActiveSlotId());
					}
				}
			}
			value = attribute;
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
		boolean isEditable = false;
		
		if(col == COLUMN_VALUE)
		{
			AuthState authState = new AuthState(this.statusInfo.getLoginStatus());
			
			// The global config handle is editable only by an admin. The slot config handle needs
			// an SO login and the global CKA_CFG_ALLOW_SLOTS set to CK_TRUE.
			if(this.hObject == Constants.GLOBAL_CONFIG_HANDLE)
			{
				isEditable = authState.isAdmin();
			}
			else if(this.hObject == Constants.SLOT_CONFIG_HANDLE)
			{
				if(authState.isSO())
				{
					try
					{
						String allowSlots = P11.getAttributeValue(Constants.GLOBAL_CONFIG_HANDLE, Constants.Attr.CKA_CFG_ALLOW_SLOTS.toString());
						isEditable = (allowSlots != null) && allowSlots.equals("CK_TRUE") && this.attributes.elementAt(row).isEditable();
					}
					catch(Exception ex)
					{ 
						// If reading the global flag fails, the cell stays read-only.
						this.statusInfo.printException(ex, statusInfo.getActiveSlotId());
					}
				}	
			}
			else  // attribute table of token object
			{
				isEditable = this.attributes.elementAt(row).isEditable();
			}
		}
		
		return isEditable;
	}
	
	/*******************************************************************************************************
	 * Set the value of a cell.
	 ******************************************************************************************************/
	public void setValueAt(Object value, int row, int col) 
	{
		if((col == COLUMN_VALUE) && (value instanceof String))
		{
			Attribute attr = attributes.elementAt(row);
						
			String valueString = (String) value;
			// An unchanged value causes no write to the token, but the cell is still repainted.
			if(!attr.isValueEqual(valueString))
			{
				
				// With a token object, checkValue is skipped and the token decides; the local
				// value is updated even when the write threw.
				if(this.hObject != 0)
				{
					// a HSM object was chosen
					long activeSlotId = this.statusInfo.getActiveSlotId();
					
					try
					{
						// set the value in the HSM
						P11.setAttributeValue(this.hObject, attr.getName(), valueString);					
						this.statusInfo.printInfo(Messages.getString("P11CAT.Message.SetAttribute", new Object[]{attr.getName(), valueString}), activeSlotId);
					}
					catch(Exception ex)
					{ 
						this.statusInfo.printException(ex, activeSlotId);
					}
				}
				else
				{
					// no HSM object was chosen (we just have the attribute table panel)
					// check if value valid
					if(!attr.checkValue(valueString))
						return;
				}
				
				// set the value
				attr.setValue(valueString);
			}
			
			// update the table
			fireTableCellUpdated(row, col);
		}
	}
	
	/*******************************************************************************************************
	 * Get the attribute of a row.
	 ******************************************************************************************************/
	public Attribute getAttributeByIndex(int row)
	{
		return this.attributes.elementAt(row);
	}
	
	/*******************************************************************************************************
	 * Get an attribute of the table by name.
	 ******************************************************************************************************/
	public Attribute getAttributeByName(String attrName)
	{
		Attribute attr;
		
		for(int i=0; i<this.attributes.size(); i++)
		{
			attr = attributes.elementAt(i);
			if(attr.getName().equals(attrName))
				return attr;
		}
		
		return null;
	}
	
	/*******************************************************************************************************
	 * Mark or unmark an attribute of the table as boolean flag. Marked attributes are the ones that will be removed
	 * when calling removeMarkedAttributes()
	 ******************************************************************************************************/
	public void setAttributeMarked(int row, boolean isMarked)
	{
		this.attributes.elementAt(row).setMarked(isMarked);
	}

	/*******************************************************************************************************
	 * Add an attributes to the table.
	 ******************************************************************************************************/
	public void addAttribute(Attribute attribute)
	{
		this.attributes.addElement(attribute);
		int rows = this.getRowCount();
		// The new attribute is always the last row, so its index is the size minus one.
		this.fireTableRowsInserted(rows-1, rows-1);
	}

	/*******************************************************************************************************
	 * Delete all attributes of the table that are marked as boolean flag.
	 ******************************************************************************************************/
	public void removeMarkedAttributes()
	{
		Attribute nextAttr;
		
		// The iterator's remove is used so marked items can be deleted while looping without a
		// ConcurrentModificationException.
		Iterator<Attribute> iterator = this.attributes.iterator();
		while(iterator.hasNext())
		{
			nextAttr = iterator.next();
			if(nextAttr.isMarked())
				iterator.remove();
		}		

		this.fireTableDataChanged();
	}
	
	/********************************************************************************
	 * Clear all attribute from the table.
	 *******************************************************************************/
	public void removeAllAttributes()
	{
		this.attributes.removeAllElements();
		this.fireTableDataChanged();
	}

}
