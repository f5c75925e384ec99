/*
 * Static front for the current thread's top ReaderContextItem. Each attribute call acts on the
 * most recently pushed item and throws RuntimeException when the thread has no context, which
 * callers can check first with hasContext.
 */
package com.welmevio.reader.context;

public class ReaderContextUtil  {
    private ReaderContextUtil() {
    }

	public static Object getAttribute(String attname) {
		return ReaderContext.getCurrentItem().getAttribute(attname);
	}
	
	public static void setAttribute(String attname, Object value) {
		ReaderContext.getCurrentItem().setAttribute(attname, value);
	}
	
	public static void resetAttribute(String attname) {
		ReaderContext.getCurrentItem().resetAttribute(attname);
	}

	public static boolean hasContext() {
		return ReaderContext.hasContext();
	}
}
