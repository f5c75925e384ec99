package com.welmevio.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import net.ihg.util.ObjectHelper;

/**
 * Calls methods and sets fields by name.
 */
public class ReflectionUtil {

	/** The result of a call: its value, or the error it raised. */
	public static class ReturnObject {
		public Object obj;
		public Throwable th;

		public boolean isInError() {
			return th != null;
		}

		public String getErrorMsg() {
			return th == null ? null : th.getClass().getSimpleName() + ": " + th.getMessage();
		}
	}

	private ReflectionUtil() {
	}

	/** Calls the public method of target named methodName that takes the parameters. */
	public static ReturnObject execute(Object target, String methodName, List<Object> parameters) {
		ReturnObject ro = new ReturnObject();
		Object[] args = parameters == null ? new Object[0] : parameters.toArray();
		try {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			Object on = target instanceof Class ? null : target;
			for (Method m : c.getMethods()) {
				if (!m.getName().equals(methodName) || m.getParameterCount() != args.length)
					continue;
				if (on == null && !Modifier.isStatic(m.getModifiers()))
					continue;
				try {
					ro.obj = m.invoke(on, args);
					return ro;
				} catch (IllegalArgumentException e) {
					// parameter types differ: try the next overload
				}
			}
			throw new NoSuchMethodException(c.getName() + "." + methodName + " with " + args.length + " parameters");
		} catch (InvocationTargetException e) {
			ro.th = e.getCause();
		} catch (Exception e) {
			ro.th = e;
		}
		return ro;
	}

	/**
	 * Sets the field named name of target (in its class or a superclass) from the text, converted
	 * to the field's type. Only public fields unless force. Returns false when it cannot.
	 */
	public static boolean updateFieldValue(Object target, String name, String value, boolean force) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					return false;
				if (!Modifier.isPublic(f.getModifiers())) {
					if (!force)
						return false;
					f.setAccessible(true);
				}
				f.set(target, ObjectHelper.figureOutObject(f.getType(), value));
				return true;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
}
