/*
 * Limits the value to the names of the Constants.ObjClass constants, defaulting to CKO_SECRET_KEY;
 * checks are exact string comparisons.
 */
package p11cat.model;

import p11cat.Constants;

/*******************************************************************************************************************************
 * ObjClassAttribute is an Attribute that holds values of enum type ObjClass 
 ******************************************************************************************************************************/
public class ObjClassAttribute extends Attribute
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Member methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	ObjClassAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	
	public void setDefaultValue() 
	{
		this.setValue(Constants.ObjClass.CKO_SECRET_KEY.toString());
	}
	
	public boolean isValueEqual(String value) 
	{
		// Needs a value already set, since the stored value starts as null.
		return this.getValue().equals(value);
	}
	
	public boolean checkValue(String value) 
	{
		// Exact match against each constant's toString; an empty or unknown string returns false.
		for(Constants.ObjClass objClass: Constants.ObjClass.values())
			if(value.equals(objClass.toString()))
				return true;

		return false;
	}
}
