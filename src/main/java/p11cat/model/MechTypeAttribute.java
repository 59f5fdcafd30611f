/*
 * Limits the value to the names of the Constants.Mechanism constants; checks are exact,
 * case-sensitive string comparisons.
 */
package p11cat.model;

import p11cat.Constants;

/*******************************************************************************************************************************
 * MechTypeAttribute is an Attribute that holds values of enum type Mechanism
 ******************************************************************************************************************************/
class MechTypeAttribute extends Attribute
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Member methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	MechTypeAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	
	
	public void setDefaultValue() 
	{
		// A new mechanism attribute starts as the RSA key pair generation mechanism.
		this.setValue(Constants.Mechanism.CKM_RSA_PKCS_KEY_PAIR_GEN.toString());
	}
	
	public boolean isValueEqual(String value) 
	{
		return this.getValue().equals(value);
	}
	
	public boolean checkValue(String value) 
	{
		// Linear scan over every Mechanism constant; no match, including the empty string, returns
		// false.
		for(Constants.Mechanism mechanism: Constants.Mechanism.values())
			if(value.equals(mechanism.toString()))
				return true;

		return false;
	}
	
	

}
