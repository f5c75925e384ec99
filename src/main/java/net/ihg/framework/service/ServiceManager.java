/*
 * Keeps the runtime services in a name-keyed map in insertion order, held by one global instance.
 * loadAllServices reads the declarations file, builds each entry through the class factory and
 * registers it. startServices and stopServices then walk a copy of the map forward and backward,
 * adding and removing event listeners. The built-in Scheduler is inserted first, so it starts
 * before every loaded service and stops after them. getService works at any time, and
 * servicesRunning only reflects the last start or stop call.
 */
package net.ihg.framework.service;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.EventManager;

import net.ihg.framework.service.services.SchedulerService;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMapManager;

/**
 * Loads, starts and stops the runtime services and finds them by name.
 *
 * The services are declared in KEONNDEPLOY/META-INF/services.xml:
 * services/service{name, class (alias or class name), the service's own settings}. Each one is
 * built through the class factory, which configures it and calls onInit. The "Scheduler" is
 * built in and always present, even before the services are loaded.
 */
public class ServiceManager {

	private static final ClassLog log = ClassLogFactory.getLog("welmevio.services");
	private static final ServiceManager global = new ServiceManager();

	public static final String SERVICES_FILE = "META-INF/services.xml";

	/**
	 * Synchronized because getService reads the map without the manager's lock. The linked order
	 * is the declaration order that start and stop rely on.
	 */
	private final Map<String, Service> services = Collections.synchronizedMap(new LinkedHashMap<String, Service>());
	private volatile boolean running;

	private ServiceManager() {
		SchedulerService ss = new SchedulerService();
		ss.setServiceName("Scheduler");
		services.put("Scheduler", ss);
	}

	public static ServiceManager getGlobal() {
		return global;
	}

	public synchronized void loadAllServices() {
		for (Map def : readDeclarations()) {
			String name = (String) def.get("name");
			try {
				// A failure to build or configure one service is logged, and the loop goes on with
				// the next declaration.
				Object o = ClassFactoryManager.getGlobal().getInstance(def);
				if (!(o instanceof Service)) {
					log.error("Service " + name + " is not a service: " + o);
					continue;
				}
				Service s = (Service) o;
				// A declaration without a name is registered under the service's own name.
				register(name != null ? name : s.getServiceName(), s);
			} catch (Exception | ServiceConfigurationError e) {
				log.error("Unable to load service " + name + ": " + e.getMessage(), e);
			}
		}
	}

	private void register(String name, Service s) {
		// The first registration of a name wins. Because the built-in Scheduler is registered
		// first, a declared "Scheduler" is ignored.
		if (services.containsKey(name)) {
			log.warn("Service " + name + " is already loaded; the declaration is ignored");
			return;
		}
		log.info("Service loaded: " + name + " (" + s.getClass().getName() + ")");
		services.put(name, s);
	}

	private List<Map> readDeclarations() {
		List<Map> result = new ArrayList<Map>();
		String deploy = System.getProperty("KEONNDEPLOY");
		// Without the KEONNDEPLOY property, the file is looked up under the working directory.
		File f = new File(deploy != null ? deploy : ".", SERVICES_FILE);
		if (!f.isFile()) {
			log.warn("No services declared: " + f.getAbsolutePath() + " not found");
			return result;
		}
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			Map m = XMapManager.getDefaultParser().loadFromInputStream(is, true);
			// Accepts a root holding a services element as well as a root holding the service
			// entries directly. One service parses as a Map, and several parse as a List.
			Object o = m.containsKey("services") ? m.get("services") : m;
			if (o instanceof Map) {
				o = ((Map) o).get("service");
			}
			if (o instanceof Map) {
				result.add((Map) o);
			} else if (o instanceof List) {
				for (Object e : (List) o) {
					if (e instanceof Map) {
						result.add((Map) e);
					}
				}
			}
		} catch (Exception e) {
			// A read or parse failure is logged and leaves the result empty, so no service is
			// loaded from the file.
			log.error("Unable to read " + f.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Starts every enabled service, in declaration order.
	 */
	public synchronized void startServices() {
		for (Map.Entry<String, Service> e : snapshot()) {
			Service s = e.getValue();
			if (s.isDisabled()) {
				log.info("Service " + e.getKey() + " is disabled");
				continue;
			}
			// A service whose start throws is logged and skipped, and it is not added as a
			// listener, because that step follows start.
			try {
				s.start();
				// a service that listens to events gets them all once it runs
				if (s instanceof EventListener) {
					EventManager.getGlobal().getEventManagement().addListener((EventListener) s, null);
				}
			} catch (RuntimeException ex) {
				log.error("Unable to start service " + e.getKey() + ": " + ex.getMessage(), ex);
			}
		}
		// Set even when some services failed to start.
		running = true;
	}

	/**
	 * Stops the services in reverse order.
	 */
	public synchronized void stopServices() {
		List<Map.Entry<String, Service>> l = snapshot();
		// Reverse order stops the loaded services first and the built-in Scheduler last.
		Collections.reverse(l);
		for (Map.Entry<String, Service> e : l) {
			try {
				// The listener is removed before stop, so no more events reach a service while it
				// stops.
				if (e.getValue() instanceof EventListener) {
					EventManager.getGlobal().getEventManagement().removeListener((EventListener) e.getValue());
				}
				e.getValue().stop();
			} catch (RuntimeException ex) {
				log.error("Unable to stop service " + e.getKey() + ": " + ex.getMessage(), ex);
			}
		}
		running = false;
	}

	private List<Map.Entry<String, Service>> snapshot() {
		// Iterating a synchronized map's view needs the map's own lock. The copy lets start and
		// stop call into services without holding that lock.
		synchronized (services) {
			return new ArrayList<Map.Entry<String, Service>>(services.entrySet());
		}
	}

	public boolean servicesRunning() {
		return running;
	}

	public Service getService(String name) {
		return services.get(name);
	}

	public Set<String> getServiceNames() {
		synchronized (services) {
			return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(services.keySet()));
		}
	}
}
