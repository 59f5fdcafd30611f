/*
 * Holds the PKCS#11 vocabulary that the rest of the program exchanges as text: enums whose
 * constant names are the PKCS#11 names, an Attr table that pairs each attribute with its numeric
 * code and the DataType its value string uses, and three configuration handles. The public
 * attribute lists are built once when the class loads. Each list is the seven common attributes
 * followed by the attributes specific to one generate or import panel. The panels that offer those
 * attributes read them in array order.
 */
package p11cat;

/**
 * Constants shared by the Java side, the native library libp11cat and the HSM stand-in: the
 * PKCS#11 names the native layer returns and parses, the attributes with their codes and data
 * types, the configuration handles and the attribute lists offered by the generate and import
 * panels. The native attribute table and the stand-in use the same codes.
 */
public class Constants
{
	/** Configuration objects of the HSM, outside the range of token object handles. */
	public static final long LOCAL_CONFIG_HANDLE = 0x7FFF0001L;
	/**
	 * The three configuration handles are consecutive values. They are read and written with the
	 * same getAttributeValue and setAttributeValue calls as token objects.
	 */
	public static final long GLOBAL_CONFIG_HANDLE = 0x7FFF0002L;
	public static final long SLOT_CONFIG_HANDLE = 0x7FFF0003L;

	/** Vendor-defined PKCS#11 user type of the generic login (user name and token). */
	public static final long CKU_GENERIC = 0x80000001L;

	/**
	 * Three states rather than a boolean, so that a failed query can be kept apart from a plain
	 * false.
	 */
	public enum InitStatus {TRUE, FALSE, ERROR}

	public enum MessageType {INFO, ERROR}

	/** How an attribute value is spelled in the strings that cross the JNI boundary. */
	public enum DataType
	{
		/**
		 * ULONG_MASK is distinct from CK_ULONG, and the model tests show that such a value may be
		 * written as "0x1f", "#1F" or "17". CK_ATTRIBUTE_PTR and CK_MECHANISM_TYPE_PTR name
		 * list-valued attributes.
		 */
		CK_BBOOL, CK_ULONG, ULONG_MASK, CK_OBJECT_CLASS, CK_CERTIFICATE_TYPE, CK_KEY_TYPE,
		CK_MECHANISM_TYPE, CK_HW_FEATURE, CK_MECHANISM_TYPE_PTR, CK_ATTRIBUTE_PTR, BYTE_PTR,
		BIG_INT, BYTE_ARRAY, CK_UTF8CHAR, CK_DATE
	}

	public enum ObjClass
	{
		CKO_DATA, CKO_CERTIFICATE, CKO_PUBLIC_KEY, CKO_PRIVATE_KEY, CKO_SECRET_KEY,
		CKO_HW_FEATURE, CKO_DOMAIN_PARAMETERS, CKO_MECHANISM, CKO_VENDOR_DEFINED
	}

	public enum CertType {CKC_X_509, CKC_X_509_ATTR_CERT, CKC_WTLS, CKC_VENDOR_DEFINED}

	public enum KeyType
	{
		CKK_RSA, CKK_DSA, CKK_DH, CKK_EC, CKK_GENERIC_SECRET, CKK_DES, CKK_DES2, CKK_DES3,
		CKK_AES, CKK_VENDOR_DEFINED
	}

	public enum Mechanism
	{
		CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_EC_KEY_PAIR_GEN, CKM_DES_KEY_GEN, CKM_DES2_KEY_GEN,
		CKM_DES3_KEY_GEN, CKM_AES_KEY_GEN, CKM_GENERIC_SECRET_KEY_GEN, CKM_VENDOR_DEFINED
	}

	public enum HwFeature {CKH_MONOTONIC_COUNTER, CKH_CLOCK, CKH_USER_INTERFACE, CKH_VENDOR_DEFINED}

	/** The attributes with their PKCS#11 codes and data types; toString() is the PKCS#11 name. */
	public enum Attr
	{
		/**
		 * The codes are the standard PKCS#11 attribute numbers. The enum declares no toString, so
		 * toString() returns the constant name, and value strings are matched on that name.
		 */
		CKA_CLASS(0x0L, DataType.CK_OBJECT_CLASS),
		CKA_TOKEN(0x1L, DataType.CK_BBOOL),
		CKA_PRIVATE(0x2L, DataType.CK_BBOOL),
		CKA_LABEL(0x3L, DataType.CK_UTF8CHAR),
		CKA_APPLICATION(0x10L, DataType.CK_UTF8CHAR),
		CKA_VALUE(0x11L, DataType.BYTE_ARRAY),
		CKA_OBJECT_ID(0x12L, DataType.BYTE_ARRAY),
		CKA_CERTIFICATE_TYPE(0x80L, DataType.CK_CERTIFICATE_TYPE),
		CKA_ISSUER(0x81L, DataType.BYTE_ARRAY),
		CKA_SERIAL_NUMBER(0x82L, DataType.BYTE_ARRAY),
		CKA_TRUSTED(0x86L, DataType.CK_BBOOL),
		CKA_CERTIFICATE_CATEGORY(0x87L, DataType.CK_ULONG),
		CKA_URL(0x89L, DataType.CK_UTF8CHAR),
		CKA_CHECK_VALUE(0x90L, DataType.BYTE_ARRAY),
		CKA_KEY_TYPE(0x100L, DataType.CK_KEY_TYPE),
		CKA_SUBJECT(0x101L, DataType.BYTE_ARRAY),
		CKA_ID(0x102L, DataType.BYTE_ARRAY),
		CKA_SENSITIVE(0x103L, DataType.CK_BBOOL),
		CKA_ENCRYPT(0x104L, DataType.CK_BBOOL),
		CKA_DECRYPT(0x105L, DataType.CK_BBOOL),
		CKA_WRAP(0x106L, DataType.CK_BBOOL),
		CKA_UNWRAP(0x107L, DataType.CK_BBOOL),
		CKA_SIGN(0x108L, DataType.CK_BBOOL),
		CKA_SIGN_RECOVER(0x109L, DataType.CK_BBOOL),
		CKA_VERIFY(0x10AL, DataType.CK_BBOOL),
		CKA_VERIFY_RECOVER(0x10BL, DataType.CK_BBOOL),
		CKA_DERIVE(0x10CL, DataType.CK_BBOOL),
		CKA_START_DATE(0x110L, DataType.CK_DATE),
		CKA_END_DATE(0x111L, DataType.CK_DATE),
		CKA_MODULUS(0x120L, DataType.BIG_INT),
		CKA_MODULUS_BITS(0x121L, DataType.CK_ULONG),
		CKA_PUBLIC_EXPONENT(0x122L, DataType.BIG_INT),
		CKA_PRIVATE_EXPONENT(0x123L, DataType.BIG_INT),
		CKA_PRIME_1(0x124L, DataType.BIG_INT),
		CKA_PRIME_2(0x125L, DataType.BIG_INT),
		CKA_EXPONENT_1(0x126L, DataType.BIG_INT),
		CKA_EXPONENT_2(0x127L, DataType.BIG_INT),
		CKA_COEFFICIENT(0x128L, DataType.BIG_INT),
		CKA_VALUE_BITS(0x160L, DataType.CK_ULONG),
		CKA_VALUE_LEN(0x161L, DataType.CK_ULONG),
		CKA_EXTRACTABLE(0x162L, DataType.CK_BBOOL),
		CKA_LOCAL(0x163L, DataType.CK_BBOOL),
		CKA_NEVER_EXTRACTABLE(0x164L, DataType.CK_BBOOL),
		CKA_ALWAYS_SENSITIVE(0x165L, DataType.CK_BBOOL),
		CKA_KEY_GEN_MECHANISM(0x166L, DataType.CK_MECHANISM_TYPE),
		CKA_MODIFIABLE(0x170L, DataType.CK_BBOOL),
		CKA_EC_PARAMS(0x180L, DataType.BYTE_ARRAY),
		CKA_EC_POINT(0x181L, DataType.BYTE_ARRAY),
		CKA_ALWAYS_AUTHENTICATE(0x202L, DataType.CK_BBOOL),
		CKA_WRAP_WITH_TRUSTED(0x210L, DataType.CK_BBOOL),
		/**
		 * The 0x40000000 bit is the PKCS#11 array-attribute flag (CKF_ARRAY_ATTRIBUTE). It is set
		 * on the two templates and on CKA_ALLOWED_MECHANISMS, which hold lists rather than single
		 * values.
		 */
		CKA_WRAP_TEMPLATE(0x40000211L, DataType.CK_ATTRIBUTE_PTR),
		CKA_UNWRAP_TEMPLATE(0x40000212L, DataType.CK_ATTRIBUTE_PTR),
		CKA_HW_FEATURE_TYPE(0x300L, DataType.CK_HW_FEATURE),
		CKA_RESET_ON_INIT(0x301L, DataType.CK_BBOOL),
		CKA_HAS_RESET(0x302L, DataType.CK_BBOOL),
		CKA_ALLOWED_MECHANISMS(0x40000600L, DataType.CK_MECHANISM_TYPE_PTR),
		// configuration attributes of the HSM (vendor-defined range)
		CKA_UTIMACO_CFG_PATH(0x80000100L, DataType.CK_UTF8CHAR),
		CKA_CFG_ALLOW_SLOTS(0x80000101L, DataType.CK_BBOOL),
		CKA_CFG_CHECK_VALIDITY_PERIOD(0x80000102L, DataType.CK_BBOOL),
		/**
		 * The three mask settings compare by number, not by text. Setting "0x10" makes the value
		 * equal to "16" and to "020", so any of those spellings matches.
		 */
		CKA_CFG_AUTH_PLAIN_MASK(0x80000103L, DataType.ULONG_MASK),
		CKA_CFG_WRAP_POLICY(0x80000104L, DataType.ULONG_MASK),
		CKA_CFG_AUTH_KEYM_MASK(0x80000105L, DataType.ULONG_MASK),
		CKA_CFG_SECURE_DERIVATION(0x80000106L, DataType.CK_BBOOL),
		CKA_CFG_SECURE_IMPORT(0x80000107L, DataType.CK_BBOOL),
		CKA_CFG_SECURE_RSA_COMPONENTS(0x80000108L, DataType.CK_BBOOL),
		CKA_CFG_P11R2_BACKWARDS_COMPATIBLE(0x80000109L, DataType.CK_BBOOL),
		CKA_CFG_ENFORCE_BLINDING(0x8000010AL, DataType.CK_BBOOL),
		CKA_CFG_SECURE_SLOT_BACKUP(0x8000010BL, DataType.CK_BBOOL),
		/**
		 * This is the only byte-array configuration setting. The configuration tests find it
		 * non-editable even where the other slot settings can be edited.
		 */
		CKA_CFG_SLOT_BACKUP_PASS_HASH(0x8000010CL, DataType.BYTE_ARRAY),
		CKA_CFG_ENFORCE_EXT_KEYS(0x8000010DL, DataType.CK_BBOOL),
		CKA_CFG_ALLOW_WEAK_DES_KEYS(0x8000010EL, DataType.CK_BBOOL);

		/**
		 * The numeric PKCS#11 code of the attribute. It is fixed per constant by the constructor.
		 */
		private final long code;
		private final DataType dataType;

		Attr(long code, DataType dataType)
		{
			this.code = code;
			this.dataType = dataType;
		}

		/**
		 * Decides how a value string is checked. For CK_BBOOL only "CK_TRUE" or "CK_FALSE" pass.
		 * The enumerated types accept only names of their own enum, so CKA_CLASS rejects
		 * "CKK_AES". Byte arrays, text and dates accept any text.
		 */
		public DataType getDataType() {return dataType;}
	}

	/**
	 * Static fields initialise in textual order, so COMMON must stay above every list(...) call
	 * below. If it were moved after them, list would read a null COMMON and class loading would
	 * fail with a NullPointerException.
	 */
	private static final Attr[] COMMON = {Attr.CKA_LABEL, Attr.CKA_ID, Attr.CKA_TOKEN,
		Attr.CKA_PRIVATE, Attr.CKA_MODIFIABLE, Attr.CKA_START_DATE, Attr.CKA_END_DATE};

	/**
	 * Builds a new array of length COMMON.length + attrs.length. For example, the DES list passes
	 * 9 attributes, giving 7 + 9 = 16 entries with CKA_LABEL first and CKA_DERIVE last.
	 */
	private static Attr[] list(Attr... attrs)
	{
		// copyOf copies the common part and pads the tail with nulls. The arraycopy below then
		// overwrites exactly that tail, so the result holds no nulls.
		Attr[] all = java.util.Arrays.copyOf(COMMON, COMMON.length + attrs.length);
		System.arraycopy(attrs, 0, all, COMMON.length, attrs.length);
		return all;
	}

	/**
	 * The symmetric key lists for DES and AES share their usage flags. AES alone adds
	 * CKA_VALUE_LEN, which fixes the key length in bytes.
	 */
	public static final Attr[] GEN_DESX_KEY_ATTR_LIST = list(Attr.CKA_SENSITIVE,
		Attr.CKA_EXTRACTABLE, Attr.CKA_ENCRYPT, Attr.CKA_DECRYPT, Attr.CKA_WRAP, Attr.CKA_UNWRAP,
		Attr.CKA_SIGN, Attr.CKA_VERIFY, Attr.CKA_DERIVE);
	public static final Attr[] GEN_AES_KEY_ATTR_LIST = list(Attr.CKA_VALUE_LEN,
		Attr.CKA_SENSITIVE, Attr.CKA_EXTRACTABLE, Attr.CKA_ENCRYPT, Attr.CKA_DECRYPT,
		Attr.CKA_WRAP, Attr.CKA_UNWRAP, Attr.CKA_SIGN, Attr.CKA_VERIFY, Attr.CKA_DERIVE);
	/**
	 * The import lists split usage flags by key half. The public half gets encrypt, verify and
	 * wrap; the private half gets decrypt, sign and unwrap, plus the sensitivity and
	 * extractability flags.
	 */
	public static final Attr[] CREATE_PUB_KEY_ATTR_LIST = list(Attr.CKA_SUBJECT,
		Attr.CKA_ENCRYPT, Attr.CKA_VERIFY, Attr.CKA_VERIFY_RECOVER, Attr.CKA_WRAP, Attr.CKA_DERIVE);
	public static final Attr[] CREATE_PRV_KEY_ATTR_LIST = list(Attr.CKA_SUBJECT,
		Attr.CKA_SENSITIVE, Attr.CKA_EXTRACTABLE, Attr.CKA_DECRYPT, Attr.CKA_SIGN,
		Attr.CKA_SIGN_RECOVER, Attr.CKA_UNWRAP, Attr.CKA_DERIVE, Attr.CKA_ALWAYS_AUTHENTICATE);
	/**
	 * The RSA public template leads its own part with CKA_MODULUS_BITS and CKA_PUBLIC_EXPONENT,
	 * the values key-pair generation needs. The private template carries no size attribute.
	 */
	public static final Attr[] GEN_RSA_PUB_KEY_ATTR_LIST = list(Attr.CKA_MODULUS_BITS,
		Attr.CKA_PUBLIC_EXPONENT, Attr.CKA_SUBJECT, Attr.CKA_ENCRYPT, Attr.CKA_VERIFY,
		Attr.CKA_VERIFY_RECOVER, Attr.CKA_WRAP);
	public static final Attr[] GEN_RSA_PRV_KEY_ATTR_LIST = list(Attr.CKA_SUBJECT,
		Attr.CKA_SENSITIVE, Attr.CKA_EXTRACTABLE, Attr.CKA_DECRYPT, Attr.CKA_SIGN,
		Attr.CKA_SIGN_RECOVER, Attr.CKA_UNWRAP);
	/**
	 * CKA_EC_PARAMS is the only curve input, and it sits in the public template. The private EC
	 * template has signing and derivation flags only.
	 */
	public static final Attr[] GEN_ECC_PUB_KEY_ATTR_LIST = list(Attr.CKA_EC_PARAMS,
		Attr.CKA_SUBJECT, Attr.CKA_VERIFY, Attr.CKA_DERIVE);
	public static final Attr[] GEN_ECC_PRV_KEY_ATTR_LIST = list(Attr.CKA_SUBJECT,
		Attr.CKA_SENSITIVE, Attr.CKA_EXTRACTABLE, Attr.CKA_SIGN, Attr.CKA_DERIVE);
	/**
	 * Certificates get just trust and category beyond the common seven, giving 9 entries in all.
	 */
	public static final Attr[] CREATE_CERT_ATTR_LIST = list(Attr.CKA_TRUSTED,
		Attr.CKA_CERTIFICATE_CATEGORY);
}
