/*
 * Gives Java code static access to the native p11cat library. The static block runs once, when the
 * class is initialized. It loads the file named by the P11CAT_DLL environment variable if that is
 * set, and otherwise lets LibLoader extract the bundled library from the jar and load it. All
 * other members are native methods, so each one can only be called after that load has succeeded.
 */
package p11cat;

public class P11 {
	
	// Static initializer which make sure that the static libraries are
	// loaded. Only one instance to loading gets done.
	
	static {

		// Native methods are linked when they are first called, so loading here, before any of
		// them runs, lets every call find its implementation.
		try {
			String dll = System.getenv("P11CAT_DLL");
			
			// System.load needs an absolute path, so P11CAT_DLL must name the library file itself,
			// not a directory or a bare library name.
			if (dll == null) {
			    new LibLoader().loadLibrary("p11cat");
			} else {
			    System.load(dll);
			}
		} catch (Exception e) {
			// Only Exceptions, such as an IOException while extracting, are printed and swallowed.
			// An UnsatisfiedLinkError from System.load is an Error, so it escapes and makes class
			// initialization fail.
			e.printStackTrace();
		}
	}
	
	// static native methods
	
    // informational methods
    
    public native static String getLibVersions();

    // only essential PKCS#11 methods

    public native static void initialize() throws Exception;

    /**
     * A parameterless method named finalize here would clash with the inherited instance method
     * Object.finalize, which Java does not allow a static method to hide.
     */
    public native static void finalizeP11();
    
    // session operations (one session only)
    
    public native static void openSession(long slotid) throws Exception;
    
    public native static void closeSession();
    
    // token management
    
    public native static long[] getSlotList() throws Exception;
    
    public native static boolean[] getTokenAndPinInitStatus(long slotid) throws Exception;
    
    public native static String getInfo() throws Exception;
    
    public native static String getSlotInfo(long slotid) throws Exception;
    
    public native static String getTokenInfo(long slotid) throws Exception;
    
    public native static long getAuthState() throws Exception;
    
    public native static long loginSO(String pin) throws Exception;
    
    public native static long loginUser(String pin) throws Exception;
    
    public native static long loginGeneric(String pin) throws Exception;
    
    public native static void logout();
    
    public native static void initToken(long slotid, String pin, String label) throws Exception;
    
    public native static void initPin(String pin) throws Exception;
    
    public native static void setPin(String oldpin, String newpin) throws Exception;
    
    public native static void deleteSO() throws Exception;
    
    public native static void deleteUser() throws Exception;
    
	// object management
    
    public native static long[] getObjectHandles() throws Exception;
    
    public native static String getObjectBasicInfo(long handle) throws Exception;
    
    public native static String getAttributeValueList(long handle) throws Exception;
    
    public native static String getAttributeValue(long handle, String attrName) throws Exception;
    
    public native static void setAttributeValue(long handle, String attrName, String value) throws Exception;
    
    public native static void destroyObject(long handle) throws Exception;

    // key and key-pair generation
    
    public native static long generateKeyFromFile(String filename) throws Exception;
    
    public native static long generateKey(long mech, String keyAttr) throws Exception;

    public native static long[] generateKeyPairFromFile(String filename) throws Exception;

    public native static long[] generateKeyPair(long mech, String pubKeyAttr, String prvKeyAttr) throws Exception;
    
    // import/export of objects
    
    public native static long[] importP12(String filename, String password, String certAttr, String pubKeyAttr, String prvKeyAttr) throws Exception;
    
    public native static long[] importCert(String filename, String certAttr, String pubKeyAttr) throws Exception;

    public native static void exportCert(long handle, String path) throws Exception;

    // backup and restore methods
    
    public native static String getBackupInfo(String filename);

    public native static int backupKeys(String filename, int newKtpVal, String ppfPass) throws Exception;
    
    public native static void backupConfig(String filename) throws Exception;
    
    public native static int[] restoreKeys(String filename, int newKtpVal) throws Exception;
    
    public native static void restoreConfig(String filename) throws Exception;

    // configuration methods

    public native static long getLocalConfigHandle();

    public native static long getGlobalConfigHandle();

    public native static long getSlotConfigHandle();
}
