package net.ihg.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMapManager;

/**
 * Creates objects by alias, class name or configuration map.
 * <p>
 * Aliases come from META-INF/connectors.xml on the classpath and then in the deploy directory
 * (a later definition replaces an earlier one). Each child of the root element defines the alias
 * of its name; its content is the configuration of the object, with <code>class</code> (a class
 * name or another alias) and an optional <code>scope</code> (<code>prototype</code>, the default,
 * or <code>singleton</code>):
 * 
 * <pre>
 * &lt;aliases&gt;
 *   &lt;ADVANNET_STATUS scope="singleton"&gt;&lt;class&gt;com.welmevio.impl.advannet.DefaultAdvanNetInstance&lt;/class&gt;...&lt;/ADVANNET_STATUS&gt;
 * &lt;/aliases&gt;
 * </pre>
 * 
 * An InitializableBase gets its configuration map (the alias's, overridden by the given map),
 * then onInit(). Every object built is registered as a running instance under its
 * <code>instance.unique-id</code> (the alias when created by alias).
 */
public class ClassFactoryManager {

	private static final ClassLog log = ClassLogFactory.getLog("[CLASS_FACTORY]");

	private static final String ALIASES_FILE = "META-INF/connectors.xml";

	private static final ClassFactoryManager global = new ClassFactoryManager();

	private final Map<String, Map<String, Object>> aliases = new ConcurrentHashMap<String, Map<String, Object>>();
	private final Map<String, Object> singletons = new ConcurrentHashMap<String, Object>();
	private final Map<String, Object> running = new ConcurrentHashMap<String, Object>();
	private final Set<String> loaded = new HashSet<String>();

	public static ClassFactoryManager getGlobal() {
		return global;
	}

	/** An object for an alias or a class name. */
	public Object getInstance(String name) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("class", name);
		return getInstance(m);
	}

	/** An object for a configuration map whose <code>class</code> is an alias or a class name. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object getInstance(Map m) {
		Object c = m.get("class");
		if (c == null) throw new IllegalArgumentException("No class defined in: " + m);
		String name = c.toString().trim();
		Map<String, Object> alias = getAlias(name);
		if (alias == null) return create(name, m, null);

		boolean singleton = "singleton".equalsIgnoreCase(String.valueOf(alias.get("scope")));
		if (singleton && singletons.containsKey(name)) return singletons.get(name);
		synchronized (alias) {
			if (singleton && singletons.containsKey(name)) return singletons.get(name);
			Map<String, Object> conf = new LinkedHashMap<String, Object>(alias);
			for (Object o : m.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (!"class".equals(e.getKey())) conf.put(e.getKey().toString(), e.getValue());
			}
			// the alias's own class may be another alias
			conf.put("class", alias.get("class"));
			conf.remove("scope");
			Object obj = alias.get("class") == null ? null
					: getAlias(alias.get("class").toString()) != null ? getInstance(conf)
					: create(alias.get("class").toString(), conf, name);
			if (obj == null) throw new IllegalArgumentException("Alias " + name + " defines no class");
			if (singleton) singletons.put(name, obj);
			return obj;
		}
	}

	/** Creates the class (alias or class name) with no configuration and no onInit. */
	public Object newObject(String name) {
		Map<String, Object> alias = getAlias(name);
		String className = name;
		while (alias != null && alias.get("class") != null) {
			className = alias.get("class").toString();
			alias = getAlias(className);
		}
		return instantiate(className);
	}

	/** The running instance registered under the id, or null. */
	public Object getRunningInstance(String id) {
		return running.get(id);
	}

	/** The alias that names the class (one without further configuration), or the class name. */
	public String getAliasFor(String className) {
		for (Map.Entry<String, Map<String, Object>> e : aliases.entrySet()) {
			Map<String, Object> a = e.getValue();
			if (className.equals(a.get("class")) && a.size() <= 2) return e.getKey();
		}
		return className;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object create(String className, Map conf, String aliasName) {
		Object obj = instantiate(className);
		Object id = conf.get("instance.unique-id");
		if (id == null && aliasName != null) {
			id = aliasName;
			try {
				conf.put("instance.unique-id", aliasName);
			} catch (UnsupportedOperationException e) {
				// read-only map: the id only goes to the registry
			}
		}
		if (obj instanceof InitializableBase) {
			((InitializableBase) obj).init(conf);
		}
		if (id != null) running.put(id.toString(), obj);
		return obj;
	}

	private Object instantiate(String className) {
		Class<?> clazz = null;
		for (String n : new String[] { className, "com.welmevio." + className }) {
			try {
				clazz = Class.forName(n, true, Thread.currentThread().getContextClassLoader() != null
						? Thread.currentThread().getContextClassLoader() : ClassFactoryManager.class.getClassLoader());
				break;
			} catch (ClassNotFoundException e) {
				// try the next form
			}
		}
		if (clazz == null) throw new IllegalArgumentException("Unknown alias or class: " + className);
		try {
			java.lang.reflect.Constructor<?> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			if (t instanceof Error) throw (Error) t;
			throw new IllegalStateException("Cannot create " + className + ": " + t, t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + className + ": " + e, e);
		}
	}

	private Map<String, Object> getAlias(String name) {
		loadAliases();
		return aliases.get(name);
	}

	/** Loads the classpath files once, and the deploy directory's file once per directory. */
	private synchronized void loadAliases() {
		if (loaded.add("classpath")) {
			try {
				ClassLoader cl = ClassFactoryManager.class.getClassLoader();
				Enumeration<URL> urls = cl.getResources(ALIASES_FILE);
				while (urls.hasMoreElements()) load(urls.nextElement());
			} catch (Exception e) {
				log.error("Error reading " + ALIASES_FILE + " from the classpath: " + e.getMessage(), e);
			}
		}
		String deploy = ApplicationName.getAppDeployDir();
		if (deploy != null && loaded.add(deploy)) {
			File f = new File(deploy, ALIASES_FILE);
			if (f.isFile()) {
				try {
					load(f.toURI().toURL());
				} catch (Exception e) {
					log.error("Error reading aliases from " + f + ": " + e.getMessage(), e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void load(URL url) throws Exception {
		Map<String, Object> m;
		try (InputStream in = url.openStream()) {
			m = XMapManager.getDefaultParser().loadFromInputStream(in, true);
		}
		int n = 0;
		for (Map.Entry<String, Object> e : m.entrySet()) {
			if (e.getValue() instanceof Map) {
				aliases.put(e.getKey(), (Map<String, Object>) e.getValue());
				singletons.remove(e.getKey());
				n++;
			} else {
				log.warn("Alias " + e.getKey() + " in " + url + " is not a definition; ignored.");
			}
		}
		log.info("Loaded " + n + " aliases from " + url);
	}
}
