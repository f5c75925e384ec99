package com.welmevio.kernel.util;

import java.io.File;
import java.io.IOException;

/**
 * The kernel's properties: the JVM's system properties.
 */
public class KernelUtil {

	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	/** The canonical file the property names, or null when it is not set. */
	public static File getPropertyAsFile(String name) throws IOException {
		String s = getProperty(name);
		return s == null || s.trim().isEmpty() ? null : new File(s.trim()).getCanonicalFile();
	}
}
