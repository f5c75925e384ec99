package com.welmevio.spec.gps;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

/**
 * Starts the GPS receiver of this system, if any: the class-factory alias or class named by the
 * global property com.welmevio.gps.Instance (e.g. a GPSPsiki configuration).
 */
public class GPSManager {
	private static final ClassLog log = ClassLog.getClassLog("[GPS]");

	private static GPSManager global;

	private GPSInstance instance;

	public static synchronized GPSManager getGlobal() {
		if (global == null) {
			global = new GPSManager();
		}
		return global;
	}

	public synchronized void start() {
		if (instance != null) {
			return;
		}
		String alias = ConfigurationHelper.getGlobal().getStringX("com.welmevio.gps.Instance", null);
		if (ObjectHelper.isVoid(alias)) {
			log.info("No GPS configured.");
			return;
		}
		instance = (GPSInstance) ClassFactoryManager.getGlobal().getInstance(alias);
		instance.start();
		log.info("GPS " + alias + " started.");
	}
}
