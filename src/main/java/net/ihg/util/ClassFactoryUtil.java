package net.ihg.util;

import java.util.Map;

/** Shortcuts on the global class factory. */
public class ClassFactoryUtil {

	/** An object for an alias or class name. */
	public static Object getObject(String name) {
		return ClassFactoryManager.getGlobal().getInstance(name);
	}

	/** An object for a configuration map, from the given factory. */
	@SuppressWarnings("rawtypes")
	public static Object getObject(ClassFactoryManager factory, Map m) {
		return factory.getInstance(m);
	}

	/** The running instance registered under the id (an alias or instance.unique-id), or null. */
	public static Object getRunningInstanceById(String id) {
		return ClassFactoryManager.getGlobal().getRunningInstance(id);
	}

	/** The running instance of an alias, or null. */
	public static Object getRunningInstance(String alias) {
		return ClassFactoryManager.getGlobal().getRunningInstance(alias);
	}

	/** The alias that names the class, or the class name itself. */
	public static String getJavaClassnameAlias(String className) {
		return ClassFactoryManager.getGlobal().getAliasFor(className);
	}

	public static String getJavaClassnameAlias(Object obj) {
		return getJavaClassnameAlias(obj.getClass().getName());
	}
}
