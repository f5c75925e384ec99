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
 * Aliases come from META-INF/aliases.xml and META-INF/connectors.xml, on the classpath and then
 * in the deploy directory (a later definition replaces an earlier one). Each child of the root
 * element defines the alias of its name; its content is the configuration of the object, with
 * <code>class</code> (a class name or another alias) and an optional <code>scope</code>
 * (<code>prototype</code>, the default, or <code>singleton</code>):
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

	/** The aliases files, read in this order (a later definition wins). */
	private static final String[] ALIASES_FILES = { "META-INF/aliases.xml", "META-INF/connectors.xml" };

	private static final ClassFactoryManager global = new ClassFactoryManager();

	private final Map<String, Map<String, Object>> aliases = new ConcurrentHashMap<String, Map<String, Object>>();
	private final Map<String, Object> singletons = new ConcurrentHashMap<String, Object>();
	private final Map<String, Object> running = new ConcurrentHashMap<String, Object>();
	private final Set<String> loaded = new HashSet<String>();
	private volatile boolean classpathLoaded;
	private volatile String lastDeploy;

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
		if (alias == null) return create(name, m);

		boolean singleton = "singleton".equalsIgnoreCase(String.valueOf(alias.get("scope")));
		if (!singleton) return create(name, alias, m);
		Object obj = singletons.get(name);
		if (obj != null) return obj;
		synchronized (alias) {
			obj = singletons.get(name);
			if (obj == null) {
				obj = create(name, alias, m);
				singletons.put(name, obj);
			}
			return obj;
		}
	}

	/** Builds the alias's object with the alias's configuration overridden by m. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object create(String name, Map<String, Object> alias, Map m) {
		Object target = alias.get("class");
		if (target == null) throw new IllegalArgumentException("Alias " + name + " defines no class");
		Map<String, Object> conf = new LinkedHashMap<String, Object>(alias);
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (!"class".equals(e.getKey())) conf.put(e.getKey().toString(), e.getValue());
		}
		conf.remove("scope");
		if (!conf.containsKey("instance.unique-id")) conf.put("instance.unique-id", name);
		// the alias's own class may be another alias
		if (getAlias(target.toString()) != null) return getInstance(conf);
		return create(target.toString(), conf);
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

	/** Creates the class and, for an InitializableBase, configures it with conf and runs onInit(). */
	@SuppressWarnings("rawtypes")
	private Object create(String className, Map conf) {
		Object obj = instantiate(className);
		Object id = conf.get("instance.unique-id");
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

	/** Loads the classpath files once, and the deploy directory's files once per directory. */
	private void loadAliases() {
		String deploy = ApplicationName.getAppDeployDir();
		if (classpathLoaded && (deploy == null || deploy.equals(lastDeploy))) return;
		synchronized (this) {
			loadAliasesLocked();
		}
	}

	private void loadAliasesLocked() {
		if (!classpathLoaded) {
			for (String name : ALIASES_FILES) {
				try {
					Enumeration<URL> urls = ClassFactoryManager.class.getClassLoader().getResources(name);
					while (urls.hasMoreElements()) load(urls.nextElement());
				} catch (Exception e) {
					log.error("Error reading " + name + " from the classpath: " + e.getMessage(), e);
				}
			}
			classpathLoaded = true;
		}
		String deploy = ApplicationName.getAppDeployDir();
		if (deploy != null && loaded.add(deploy)) {
			for (String name : ALIASES_FILES) {
				File f = new File(deploy, name);
				if (!f.isFile()) continue;
				try {
					load(f.toURI().toURL());
				} catch (Exception e) {
					log.error("Error reading aliases from " + f + ": " + e.getMessage(), e);
				}
			}
		}
		if (deploy != null) lastDeploy = deploy;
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
