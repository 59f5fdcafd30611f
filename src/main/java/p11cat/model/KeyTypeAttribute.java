/*
 * Limits the value to the names of the Constants.KeyType constants, defaulting to CKK_RSA; checks
 * are exact string comparisons.
 */
package p11cat.model;

import p11cat.Constants;

/*******************************************************************************************************************************
 * KeyTypeAttribute is an Attribute that holds values of enum type KeyType
 ******************************************************************************************************************************/
public class KeyTypeAttribute extends Attribute
{

	KeyTypeAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	
	public void setDefaultValue() 
	{
		this.setValue(Constants.KeyType.CKK_RSA.toString());
	}
	
	public boolean isValueEqual(String value) 
	{
		return this.getValue().equals(value);
	}
	
	/**
	 * Linear scan over the enum constants; an empty or unknown name returns false.
	 */
	public boolean checkValue(String value) 
	{
		for(Constants.KeyType keyType: Constants.KeyType.values())
			if(value.equals(keyType.toString()))
				return true;

		return false;
	}
	
	

}
