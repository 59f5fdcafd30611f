/*
 * Limits the value to the names of the Constants.HwFeature constants, defaulting to
 * CKH_MONOTONIC_COUNTER; validation and equality are plain string comparisons.
 */
package p11cat.model;

import p11cat.Constants;

/*******************************************************************************************************************************
 * HwFeatureAttribute is an Attribute that holds values of enum type HwFeature
 ******************************************************************************************************************************/
public class HwFeatureAttribute extends Attribute
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Member methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	HwFeatureAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	
	
	public void setDefaultValue() 
	{
		this.setValue(Constants.HwFeature.CKH_MONOTONIC_COUNTER.toString());
	}
	
	public boolean isValueEqual(String value) 
	{
		// Needs a value already set, since the stored value starts as null.
		return this.getValue().equals(value);
	}
	
	public boolean checkValue(String value) 
	{
		// Exact match against each constant's toString; an empty string or a name in a different
		// case returns false.
		for(Constants.HwFeature hwFeature: Constants.HwFeature.values())
			if(value.equals(hwFeature.toString()))
				return true;

		return false;
	}
	
	

}
