/*
 * Abstract base for a token object attribute: it pairs a Constants.Attr descriptor with a string
 * value, an editable flag and a deletion mark, and leaves the default value, equality check and
 * value validation to subclasses. The static factory picks the subclass from the descriptor's data
 * type. AttributeTableModel builds attributes through the factory, validates a parsed string with
 * checkValue and only then stores it with setValue.
 */
package p11cat.model;

import p11cat.Constants;

public abstract class Attribute
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Attribute factory
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static Attribute attributeFactory(Constants.Attr attr)
	{
		Attribute attribute;
		
		// CK_ULONG and ULONG_MASK share ULongAttribute, and any data type not listed here falls
		// through to StringAttribute, so the factory never returns null for a non-null descriptor.
		switch(attr.getDataType())
		{
		case CK_BBOOL:
			attribute = new BoolAttribute(attr);
			break;
		case CK_ULONG:
		case ULONG_MASK:
			attribute = new ULongAttribute(attr);
			break;
		case CK_OBJECT_CLASS:
			attribute = new ObjClassAttribute(attr);
			break;
		case CK_CERTIFICATE_TYPE:
			attribute = new CertTypeAttribute(attr);
			break;
		case CK_KEY_TYPE:
			attribute = new KeyTypeAttribute(attr);
			break;
		case CK_MECHANISM_TYPE:
			attribute = new MechTypeAttribute(attr);
			break;
		case CK_HW_FEATURE:
			attribute = new HwFeatureAttribute(attr);
			break;
		default:
			attribute = new StringAttribute(attr);
		}
		return attribute;	
	}
	
	public static Attribute attributeFactory(Constants.Attr attr, boolean isEditable)
	{
		Attribute attribute;
		
		attribute = Attribute.attributeFactory(attr);
		// Overrides the field default of true, so callers that need read-only rows must use this
		// overload.
		attribute.setEditable(isEditable);
		
		return attribute;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 	Member methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	private Constants.Attr attr;
	/**
	 * Stays null until setValue or setDefaultValue runs; the shown subclasses call
	 * getValue().equals in isValueEqual, so a value must be set before comparing.
	 */
	private String value = null;
	private boolean isEditable = true;
	/**
	 * AttributeTableModel.removeMarkedAttributes drops every attribute whose flag is true, so a
	 * mark has no effect until that method is called.
	 */
	private boolean isMarked = false;  //flag to allow to mark an attribute for deletion
	
	Attribute(Constants.Attr attr) {this.attr = attr;}	
	
	public abstract void setDefaultValue();
	public abstract boolean isValueEqual(String value);
	public abstract boolean checkValue(String value);
	
	public String getName() {return this.attr.toString();}	
	public Constants.DataType getDataType() {return this.attr.getDataType();}
	
	public String getValue() {return this.value;}	
	public String toString() {return this.getName();}
	public void setValue(String value) {this.value = value;}
	
	public boolean isEditable() {return isEditable;}		
	public void setEditable(boolean isEditable) {this.isEditable = isEditable;}		
	
	public boolean isMarked() {return isMarked;}
	public void setMarked(boolean isMarked) {this.isMarked = isMarked;}
	
}
