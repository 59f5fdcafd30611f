/*
 * Looks up user-visible texts in the p11cat.messages bundle, always for the US locale, and can
 * fill MessageFormat placeholders in them.
 */
package p11cat;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The loader for the language specific messages
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "p11cat.messages"; //$NON-NLS-1$

	private static final Locale LOCALE = Locale.US;
	
	private static final ResourceBundle RESOURCE_BUNDLE = 
		ResourceBundle.getBundle(BUNDLE_NAME, LOCALE);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, for example !Foo.Bar!,
			// instead of throwing.
			return '!' + key + '!';
		}
	}
	
	public static String getString(String key, Object[] replacementArray) {
		try {
			// The formatter uses the bundle's own locale, so numbers in the replacements are
			// formatted to match the loaded texts.
			MessageFormat formatter = 
				new MessageFormat("", RESOURCE_BUNDLE.getLocale());
			formatter.applyPattern(RESOURCE_BUNDLE.getString(key));
			
			return formatter.format(replacementArray);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static Locale getLocale() {
		return LOCALE;
	}
	
}
