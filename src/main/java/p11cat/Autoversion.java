package p11cat;

/**
 * This class is to make sure that the version-string is a single source
 */
public final class Autoversion {
	
	public static final String versionString = "3.00";

	/**
	 * Get the current version as a double number
	 * @return The double number representation of the version-string
	 */
	public static double getVersionDouble() {
		// Throws NumberFormatException if the version string is ever not a plain decimal, such as
		// "3.00a".
		return Double.parseDouble(versionString);
	}
	
}
