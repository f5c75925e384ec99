package net.ihg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Exception helpers. */
public class ExceptionUtil {

	/** The first throwable in the cause chain (the throwable included) of the given class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> T getCause(Throwable t, Class<T> clazz) {
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (clazz.isInstance(c)) return (T) c;
		}
		return null;
	}

	public static boolean containsCause(Throwable t, Class<? extends Throwable> clazz) {
		return getCause(t, clazz) != null;
	}

	/** The stack trace as text; null for no throwable. */
	public static String stack2string(Throwable t) {
		if (t == null) return null;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String stackToString(Throwable t) {
		return stack2string(t);
	}
}
