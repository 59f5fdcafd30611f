/*
 * Limits the value to the names of the Constants.CertType constants, defaulting to CKC_X_509;
 * validation and equality are plain string comparisons.
 */
package p11cat.model;

import p11cat.Constants;

/*******************************************************************************************************************************
 * CertTypeAttribute is an Attribute that hold values of enum type CertType
 ******************************************************************************************************************************/
class CertTypeAttribute extends Attribute
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Member methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	CertTypeAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	
	public void setDefaultValue() 
	{
		this.setValue(Constants.CertType.CKC_X_509.toString());
	}
	
	public boolean isValueEqual(String value) 
	{
		// Needs a value already set, since the stored value starts as null.
		return this.getValue().equals(value);
	}
	
	public boolean checkValue(String value) 
	{
		// Linear scan over the enum constants, comparing each toString exactly; an empty or
		// unknown string returns false.
		for(Constants.CertType certType: Constants.CertType.values())
			if(value.equals(certType.toString()))
				return true;

		return false;
	}
	
	

}
