/*
 * Checks the model classes without any HSM: how AttributeTableModel parses and edits attribute
 * strings, how Attribute checks values by DataType, how AuthState reads login bits, and how
 * InfoTableModel splits key=value text. Every case builds its model from literals, so the tests
 * are independent and run in any order.
 */
package p11cat.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import p11cat.Constants;

/** Rules of the models that the token jobs rest on: attribute lists, value checks, login bits, info pairs. */
class ModelRulesTest
{
	/**
	 * Handle 0 and a null third argument build a model from text alone, with no token behind it.
	 */
	private static AttributeTableModel parse(String s)
	{
		return new AttributeTableModel(0, s, null);
	}

	@Test
	void attributeListParsing()
	{
		// Entries are separated by ",-,". A bare name such as CKA_ID gets an empty value. "0x20"
		// later compares equal to "32", because CK_ULONG values compare by number.
		AttributeTableModel m = parse("CKA_LABEL=my key,-,CKA_TOKEN=CK_TRUE,-,CKA_VALUE_LEN=0x20,-,CKA_ID");
		assertEquals(4, m.getRowCount());
		assertEquals("my key", m.getAttributeByName("CKA_LABEL").getValue());
		// Row 1 is CKA_TOKEN, and the type column returns the DataType constant itself, not its
		// name.
		assertEquals(Constants.DataType.CK_BBOOL, m.getValueAt(1, AttributeTableModel.COLUMN_TYPE));
		assertEquals("", m.getAttributeByName("CKA_ID").getValue());
		assertTrue(m.getAttributeByName("CKA_VALUE_LEN").isValueEqual("32"));

		assertEquals(0, parse(null).getRowCount());
		assertEquals(0, parse("").getRowCount());
		// one bad entry empties the whole list: unknown name, bad value, a value holding "="
		assertEquals(0, parse("CKA_LABEL=a,-,CKA_NOPE=1").getRowCount());
		assertEquals(0, parse("CKA_LABEL=a,-,CKA_TOKEN=yes").getRowCount());
		assertEquals(0, parse("CKA_LABEL=a=b").getRowCount());
		// the old "," separator does not split entries
		assertEquals(0, parse("CKA_TOKEN=CK_TRUE,CKA_PRIVATE=CK_FALSE").getRowCount());
	}

	@Test
	void editingWithoutTokenChecksValuesAndRemovesMarkedRows()
	{
		AttributeTableModel m = new AttributeTableModel(new Vector<Attribute>(), null);
		m.addAttribute(Attribute.attributeFactory(Constants.Attr.CKA_SENSITIVE));
		m.addAttribute(Attribute.attributeFactory(Constants.Attr.CKA_MODULUS_BITS));
		m.getAttributeByIndex(0).setDefaultValue();
		m.getAttributeByIndex(1).setDefaultValue();

		// An invalid boolean is not stored, so the CK_FALSE default stays.
		m.setValueAt("maybe", 0, AttributeTableModel.COLUMN_VALUE);
		assertEquals("CK_FALSE", m.getAttributeByIndex(0).getValue());
		m.setValueAt("CK_TRUE", 0, AttributeTableModel.COLUMN_VALUE);
		assertEquals("CK_TRUE", m.getAttributeByIndex(0).getValue());
		m.setValueAt("2048", 1, AttributeTableModel.COLUMN_VALUE);
		assertEquals("2048", m.getAttributeByIndex(1).getValue());

		// Marking a row and removing marked rows deletes exactly that row. The remaining attribute
		// moves up to index 0.
		m.setAttributeMarked(0, true);
		m.removeMarkedAttributes();
		assertEquals(1, m.getRowCount());
		assertEquals("CKA_MODULUS_BITS", m.getAttributeByIndex(0).getName());
	}

	@Test
	void valueChecksByDataType()
	{
		Attribute bool = Attribute.attributeFactory(Constants.Attr.CKA_TOKEN);
		assertTrue(bool.checkValue("CK_FALSE"));
		assertFalse(bool.checkValue("true"));

		Attribute ulong = Attribute.attributeFactory(Constants.Attr.CKA_CFG_WRAP_POLICY);
		// Hex "0x", hex "#" and decimal forms are all accepted. Letters outside hex digits fail.
		assertTrue(ulong.checkValue("0x1f") && ulong.checkValue("#1F") && ulong.checkValue("17"));
		assertFalse(ulong.checkValue("0xZZ"));
		ulong.setValue("0x10");
		// 0x10, 16 and octal 020 are all sixteen. Non-numeric text never compares equal.
		assertTrue(ulong.isValueEqual("16") && ulong.isValueEqual("020"));
		assertFalse(ulong.isValueEqual("abc"));

		// Enumerated attributes accept names from their own enum only. A key type name fails for
		// CKA_CLASS and for CKA_HW_FEATURE_TYPE.
		assertTrue(Attribute.attributeFactory(Constants.Attr.CKA_CLASS).checkValue("CKO_PRIVATE_KEY"));
		assertFalse(Attribute.attributeFactory(Constants.Attr.CKA_CLASS).checkValue("CKK_AES"));
		assertTrue(Attribute.attributeFactory(Constants.Attr.CKA_KEY_TYPE).checkValue("CKK_AES"));
		assertTrue(Attribute.attributeFactory(Constants.Attr.CKA_CERTIFICATE_TYPE).checkValue("CKC_X_509"));
		assertTrue(Attribute.attributeFactory(Constants.Attr.CKA_KEY_GEN_MECHANISM).checkValue("CKM_AES_KEY_GEN"));
		assertTrue(Attribute.attributeFactory(Constants.Attr.CKA_HW_FEATURE_TYPE).checkValue("CKH_CLOCK"));
		assertFalse(Attribute.attributeFactory(Constants.Attr.CKA_HW_FEATURE_TYPE).checkValue("CKK_RSA"));
		// byte arrays, text and dates take any text
		assertTrue(Attribute.attributeFactory(Constants.Attr.CKA_ID).checkValue("anything"));
	}

	@Test
	void authStateBits()
	{
		// Each role is one bit, and 0x1 is not the user bit. 0x20000200 sets both the SO and the
		// administrator bits but not the user bit.
		assertTrue(new AuthState(0).isZero());
		AuthState user = new AuthState(0x2);
		assertTrue(user.isUser() && !user.isSO() && !user.isAdmin() && !user.isKeyManager());
		assertFalse(new AuthState(0x1).isUser());
		assertTrue(new AuthState(0x20).isKeyManager());
		AuthState soAdmin = new AuthState(0x20000200L);
		assertTrue(soAdmin.isSO() && soAdmin.isAdmin() && !soAdmin.isUser());
		// The hex string is always eight upper-case digits, zero-padded: 0x2 gives "00000002".
		assertEquals("20000200", soAdmin.getHexString());
		assertEquals("00000002", user.getHexString());
	}

	@Test
	void infoPairs()
	{
		// "a=b=c" has two "=" and is dropped, giving 3 rows. The empty serialNumber value is kept
		// as "".
		InfoTableModel m = new InfoTableModel("label=t1,serialNumber=,flags=0x40d,a=b=c", new String[] {"k", "v"});
		assertEquals(3, m.getRowCount());
		assertEquals("t1", m.getValueAt(0, 1));
		assertEquals("", m.getValueAt(1, 1));
		assertEquals("flags", m.getValueAt(2, 0));
		// A row past the end returns null instead of throwing.
		assertNull(m.getValueAt(5, 0));
		// Info cells are read-only.
		assertFalse(m.isCellEditable(0, 1));
		// Null text yields an empty table.
		assertEquals(0, new InfoTableModel(null, null).getRowCount());

		// This constructor takes a column count and starts empty; rows are added and cleared
		// directly.
		InfoTableModel rows = new InfoTableModel(2, null);
		rows.addRow(new Object[] {"x", "y"});
		assertEquals(1, rows.getRowCount());
		rows.clear();
		assertEquals(0, rows.getRowCount());
	}
}
