package net.ihg.framework.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized descriptions, from the resource bundle "LD" (LD.properties and its locale variants on
 * the classpath). A key without a text is returned as is.
 */
public class LDUtil {

	public static String getLD(String key) {
		try {
			return ResourceBundle.getBundle("LD").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
