/*
 * Attribute whose value is free text, with the empty string as default.
 */
package p11cat.model;

import p11cat.Constants;

class StringAttribute extends Attribute {
	public StringAttribute(Constants.Attr attr) {
		super(attr);
	}

	public void setDefaultValue() {
		setValue("");
	}

	/**
	 * Exact, case-sensitive comparison; any string passes checkValue.
	 */
	public boolean isValueEqual(String value) {
		return getValue().equals(value);
	}

	public boolean checkValue(String value) {
		return true;
	}
}
