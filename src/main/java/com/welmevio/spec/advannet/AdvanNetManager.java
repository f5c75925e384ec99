package com.welmevio.spec.advannet;

import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.framework.spec.monitor.MonitorManagement;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.advannetlib.AdvanNetLibInstance;
import com.welmevio.spec.conf.ConfManagement;
import com.welmevio.spec.conf.ConfRuntime;
import com.welmevio.spec.conf.VersionManagement;
import com.welmevio.spec.encoder.AdvanNetEncoder;
import com.welmevio.spec.model.LocationStorage;
import com.welmevio.spec.model.TagDataEngine;
import com.welmevio.util.AdvanNetUtil;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;

/**
 * Hands out the parts of the running AdvanNet. Each part is built once, on first use, by the class
 * factory from its alias (e.g. CONF_MANAGEMENT in connectors.xml); where the alias is not defined
 * the default implementation is built instead. The tag data engine and the AdvanNetLib instance
 * have no default: without their alias they are null. The status is the ADVANNET_STATUS instance
 * that AdvanNetUtil holds.
 */
public class AdvanNetManager {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");

	/** System.nanoTime() when the AdvanNet classes were loaded: the start of its uptime. */
	public static final long START_UPTIME = System.nanoTime();

	private static AdvanNetManager global;

	private final Map<String, Object> parts = new HashMap<String, Object>();

	public static synchronized AdvanNetManager getGlobal() {
		if (global == null) {
			global = new AdvanNetManager();
		}
		return global;
	}

	/**
	 * The instance of the alias, else of the default class (null: none). Built once and kept.
	 */
	private synchronized Object getPart(String alias, String defaultClass) {
		if (parts.containsKey(alias)) {
			return parts.get(alias);
		}
		Object o = null;
		try {
			o = ClassFactoryManager.getGlobal().getInstance(alias);
		} catch (RuntimeException e) {
			log.info("AdvanNet part " + alias + " not available (" + e.getMessage() + ")"
					+ (defaultClass != null ? "; using " + defaultClass : ""));
		}
		if (o == null && defaultClass != null) {
			o = ClassFactoryManager.getGlobal().getInstance(defaultClass);
		}
		parts.put(alias, o);
		return o;
	}

	public AdvanNetInstance getAdvanNetStatus() {
		return AdvanNetUtil.getStatus();
	}

	public ConfManagement getConfManagement() {
		return (ConfManagement) getPart("CONF_MANAGEMENT", "com.welmevio.conf.DefaultConfManagement");
	}

	public ConfRuntime getConfRuntime() {
		return (ConfRuntime) getPart("CONF_RUNTIME", "com.welmevio.conf.DefaultConfRuntime");
	}

	public VersionManagement getVersionManagement() {
		return (VersionManagement) getPart("VERSION_MANAGEMENT", "com.welmevio.conf.DefaultVersionManagement");
	}

	public EventManagement getEventManagement() {
		return (EventManagement) getPart("EVENT_MANAGEMENT", "com.welmevio.impl.event.AdvanNetEventManagement");
	}

	public AlarmManagement getAlarmManagement() {
		return (AlarmManagement) getPart("ALARM_MANAGEMENT", "com.welmevio.impl.alarm.AdvanNetAlarmManagement");
	}

	public AdvanNetEncoder getEncoder() {
		return (AdvanNetEncoder) getPart("ADVANNET_ENCODER", "com.welmevio.impl.encoder.DefaultAdvanNetEncoder");
	}

	public LocationStorage getLocStorage() {
		return (LocationStorage) getPart("LOCATION_STORAGE", "com.welmevio.impl.location.DefaultLocationStorage");
	}

	public MonitorManagement getMonitorManagement() {
		return (MonitorManagement) getPart("MONITOR_MANAGEMENT", "com.welmevio.impl.monitor.DefaultMonitorManagement");
	}

	/** Null when TAG_DATA_ENGINE is not configured. */
	public TagDataEngine getTagDataEngine() {
		return (TagDataEngine) getPart("TAG_DATA_ENGINE", null);
	}

	/** Null when ADVANNET_LIB is not configured. */
	public AdvanNetLibInstance getAdvanNetLib() {
		return (AdvanNetLibInstance) getPart("ADVANNET_LIB", null);
	}

	/** The configurator of a format, alias CONFIGURATOR_&lt;type&gt;; "JSON" defaults to JSONAdvanNetConfigurator. */
	public AdvanNetConfigurator getConfigurator(String type) {
		return (AdvanNetConfigurator) getPart("CONFIGURATOR_" + type.toUpperCase(),
				"JSON".equalsIgnoreCase(type) ? "com.welmevio.impl.advannet.JSONAdvanNetConfigurator" : null);
	}

	public ActuatorManager getActuatorManager() {
		return ActuatorManager.getGlobal();
	}

	/**
	 * Shuts down the status diagnostics and the event management, when they were created.
	 */
	public void shutdown() {
		log.info("Shutting down AdvanNet...");
		AdvanNetInstance status = getAdvanNetStatus();
		if (status != null) {
			status.shutdown();
		}
		Object em;
		synchronized (this) {
			em = parts.get("EVENT_MANAGEMENT");
		}
		if (em != null) {
			((EventManagement) em).shutdown();
		}
	}
}
