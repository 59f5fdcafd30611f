/*
 * Accepts only the exact, case-sensitive strings CK_TRUE and CK_FALSE, and defaults to CK_FALSE.
 */
package p11cat.model;

import p11cat.Constants;

/*******************************************************************************************************************************
 * BoolAttribute is an Attribute with only two string values: "CK_TRUE" or "CK_FALSE" 
 ******************************************************************************************************************************/
class BoolAttribute extends Attribute
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Member methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	public BoolAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	
	public void setDefaultValue() 
	{
		this.setValue("CK_FALSE");
	}
	
	public boolean isValueEqual(String value) 
	{
		// Needs a value already set, since the stored value starts as null.
		return this.getValue().equals(value);

	}
	
	public boolean checkValue(String value) 
	{
		// The empty string fails here, so a key-only entry that AttributeTableModel parses with
		// the value "" is rejected for a boolean attribute.
		return (value.equals("CK_TRUE") || value.equals("CK_FALSE"));
	}
	
	

}
