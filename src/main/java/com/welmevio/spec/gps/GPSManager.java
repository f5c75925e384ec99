package com.welmevio.spec.gps;

import java.util.ArrayList;
import java.util.List;

import net.ihg.framework.service.Service;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.log.ClassLog;

/**
 * Keeps the GPS receivers of this system. They are configured and run as services (e.g. a
 * GPSPsiki); start() takes the loaded services that are GPS instances.
 */
public class GPSManager {
	private static final ClassLog log = ClassLog.getClassLog("[GPS]");

	private static GPSManager global;

	private final List<GPSInstance> instances = new ArrayList<GPSInstance>();

	public static synchronized GPSManager getGlobal() {
		if (global == null) {
			global = new GPSManager();
		}
		return global;
	}

	public synchronized void start() {
		instances.clear();
		for (String name : ServiceManager.getGlobal().getServiceNames()) {
			Service s = ServiceManager.getGlobal().getService(name);
			if (s instanceof GPSInstance && !s.isDisabled()) {
				instances.add((GPSInstance) s);
				log.info("GPS receiver: " + name);
			}
		}
		if (instances.isEmpty()) {
			log.info("No GPS receiver configured.");
		}
	}
}
