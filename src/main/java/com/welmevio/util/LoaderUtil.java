package com.welmevio.util;

import java.net.URL;

/**
 * Resource lookups.
 */
public class LoaderUtil {

	private LoaderUtil() {
	}

	/**
	 * The resource at path, looked up with the class loader of the caller object, then the
	 * thread's context class loader; null when not found.
	 */
	public static URL loadURL(String path, Object caller) {
		URL url = null;
		if (caller != null)
			url = caller.getClass().getClassLoader() == null ? null : caller.getClass().getClassLoader().getResource(path);
		if (url == null && Thread.currentThread().getContextClassLoader() != null)
			url = Thread.currentThread().getContextClassLoader().getResource(path);
		if (url == null)
			url = ClassLoader.getSystemResource(path);
		return url;
	}
}
