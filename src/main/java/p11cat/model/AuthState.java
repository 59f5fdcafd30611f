package p11cat.model;

/*******************************************************************************************************************************
 * The current authentication state is kept in a long variable. AuthState interprets the 
 * authentication state.
 ******************************************************************************************************************************/
public class AuthState 
{
	/**
	 * Bit layout used below: bits 0-3 user, 4-7 key manager, 8-11 SO, 28 and up admin.
	 */
	private long authState = 0L;
	
	/********************************************************************************************
	 * Returns a hex string representing the authentication state.
	 *******************************************************************************************/
	public String getHexString()
	{
		String hexString = Long.toHexString(authState);
		
		// pad the hex string with zeros in front to 8 characters
		String fillZeros = "00000000"; 
		// Left pads to at least 8 hex digits. For example 0x201 becomes "00000201"; longer values
		// keep their full length.
		String paddedString = fillZeros + hexString;
		hexString = paddedString.substring(hexString.length());
		
		return hexString;
	}
	
	/********************************************************************************************
	 * Constructor
	 *******************************************************************************************/
	public AuthState(long status)
	{
		this.authState = status;
	}
	
	/********************************************************************************************
	 * Is User logged in?
	 *******************************************************************************************/
	public boolean isUser()
	{
		// True when the low nibble is 2 or higher, so a value of 1 in that nibble does not count
		// as a user login.
		return (this.authState & 0xfL) >= 2L;
	}

	/********************************************************************************************
	 * Is KeyManager logged in?
	 *******************************************************************************************/
	public boolean isKeyManager()
	{
		// The key manager nibble is 2 or higher.
		return (this.authState & 0xf0L) >= 0x20L;
	}
	
	/********************************************************************************************
	 * Is SO logged in?
	 *******************************************************************************************/
	public boolean isSO()
	{
		// The SO nibble is 2 or higher.
		return (this.authState & 0xf00L) >= 0x200L;
	}
	
	/********************************************************************************************
	 * Is AdminGeneric logged in?
	 *******************************************************************************************/
	public boolean isAdmin()
	{
		// Masks off the low 28 bits. A negative status fails this test.
		return (this.authState & ~0xfffffffL) >= 0x20000000L;
	}
	
	/********************************************************************************************
	 * Is nobody logged in?
	 *******************************************************************************************/
	public boolean isZero()
	{
		return this.authState == 0;
	}
}
