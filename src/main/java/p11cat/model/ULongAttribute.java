/*
 * Attribute holding an integer value kept as text, compared and checked through Long.decode.
 */
package p11cat.model;

import p11cat.Constants;

class ULongAttribute extends Attribute
{
	public ULongAttribute(Constants.Attr attr)
	{
		super(attr);
	}
	public void setDefaultValue()
	{
		setValue("0");
	}
	/**
	 * Long.decode accepts decimal and 0x or # hex, so "0x10" equals "16"; if either side fails to
	 * parse the values count as unequal.
	 */
	public boolean isValueEqual(String value)
	{
		try
		{
			long l1 = Long.decode(value);
			long l2 = Long.decode(getValue());
			
			return (l1 == l2);
		}
		catch (NumberFormatException e) 
		{
			return false;
		}
	}
	public boolean checkValue(String value)
	{
		try
		{
			Long.decode(value);
			
			return true;
		}
		catch (NumberFormatException e) 
		{
			return false;
		}
	}
}
