package com.welmevio.spec.device;

import java.util.HashMap;
import java.util.Map;

import com.welmevio.device.impl.DefaultDeviceCache;
import com.welmevio.device.impl.DefaultDeviceManagement;
import com.welmevio.impl.device.CronBasedDeviceMonitor;
import com.welmevio.impl.device.MacBasedDeviceSerialMgm;
import com.welmevio.impl.device.runtime.DefaultDeviceRuntimeMgm;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.scheduler.DeviceRuntimeManagement;
import com.welmevio.spec.device.scheduler.DeviceScheduler;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.cache.SoftHardLRUCacheX;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;

/**
 * Holds the device subsystem of the agent. The single instance is built by the class factory from
 * the DEVICE_MANAGER alias (connectors.xml), whose entries configure its parts: management,
 * initializer, discoverer, resolver, runtime, scheduler, cache (one per device), monitor (run by
 * the cron monitorCron), peopleCounterMgm and serialMgm. Without an entry, management, monitor,
 * runtime, cache and serialMgm get the default implementations; the others stay unset.
 */
public class DeviceManager extends InitializableBase {

	private static final ClassLog log = ClassLog.getClassLog("[DEVICE_MANAGER]");

	private static DeviceManager global;

	private DeviceManagement management;
	private DeviceMonitor monitor;
	private DeviceDiscoverer deviceDiscoverer;
	private DeviceResolver deviceResolver;
	private DeviceRuntimeManagement deviceRuntime;
	private DeviceScheduler deviceScheduler;
	private final Map<String, ObjectCache> deviceCaches = new HashMap<String, ObjectCache>();
	private PeopleCounterMgm peopleCounterMgm;
	private DeviceSerialMgm serialMgm;
	private boolean started;

	/** The instance configured by the DEVICE_MANAGER alias, built on first use. */
	public static synchronized DeviceManager getGlobal() {
		if (global == null) {
			global = (DeviceManager) ClassFactoryManager.getGlobal().getInstance("DEVICE_MANAGER");
		}
		return global;
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		management = (DeviceManagement) ch.getObject("management");
		if (management == null) {
			DefaultDeviceManagement dm = new DefaultDeviceManagement();
			dm.init(new HashMap<String, Object>());
			management = dm;
		}
		monitor = (DeviceMonitor) ch.getObject("monitor");
		if (monitor == null) {
			CronBasedDeviceMonitor m = new CronBasedDeviceMonitor();
			m.init(new HashMap<String, Object>());
			monitor = m;
		}
		deviceDiscoverer = (DeviceDiscoverer) ch.getObject("discoverer");
		deviceResolver = (DeviceResolver) ch.getObject("resolver");
		deviceRuntime = (DeviceRuntimeManagement) ch.getObject("runtime");
		if (deviceRuntime == null) {
			DefaultDeviceRuntimeMgm rm = new DefaultDeviceRuntimeMgm();
			rm.init(new HashMap<String, Object>());
			deviceRuntime = rm;
		}
		deviceScheduler = (DeviceScheduler) ch.getObject("scheduler");
		peopleCounterMgm = (PeopleCounterMgm) ch.getObject("peopleCounterMgm");
		serialMgm = (DeviceSerialMgm) ch.getObject("serialMgm");
		if (serialMgm == null) serialMgm = new MacBasedDeviceSerialMgm();
	}

	/**
	 * Runs the initializer (it registers the configured devices when built), starts the
	 * discovery, whose events go to the management, and schedules the monitor.
	 */
	public synchronized void start() {
		if (started) {
			// a restarted agent registers again the devices that its controller's stop removed
			if (management.getDevicesSize() == 0) getConfigurationHelper().getObject("initializer");
			return;
		}
		started = true;
		getConfigurationHelper().getObject("initializer");
		if (deviceDiscoverer != null) {
			if (management instanceof DeviceDiscoveryListener) {
				deviceDiscoverer.addListener((DeviceDiscoveryListener) management);
			}
			deviceDiscoverer.start();
		}
		if (monitor instanceof CronCallback) {
			String cron = getConfigurationHelper().getString("monitorCron", "* * * * *");
			CronManager.getGlobal().addSpecification(cron, (CronCallback) monitor);
		}
		log.info("DeviceManager started with " + management.getDevicesSize() + " devices.");
	}

	public DeviceManagement getManagement() {
		return management;
	}

	public DeviceMonitor getMonitor() {
		return monitor;
	}

	public DeviceDiscoverer getDeviceDiscoverer() {
		return deviceDiscoverer;
	}

	public DeviceResolver getDeviceResolver() {
		return deviceResolver;
	}

	public DeviceRuntimeManagement getDeviceRuntime() {
		return deviceRuntime;
	}

	public DeviceScheduler getDeviceScheduler() {
		return deviceScheduler;
	}

	/**
	 * The cache of one device, built on first use from the cache entry (a DeviceCache, usually a
	 * prototype, that is told its device).
	 */
	public synchronized ObjectCache getDeviceCache(Device d) {
		ObjectCache c = deviceCaches.get(d.getID());
		if (c == null) {
			c = (ObjectCache) getConfigurationHelper().getObject("cache");
			if (c == null) {
				// default: the device cache over a soft/hard LRU cache
				Map<String, Object> slave = new HashMap<String, Object>();
				slave.put("class", SoftHardLRUCacheX.class.getName());
				Map<String, Object> conf = new HashMap<String, Object>();
				conf.put("slave", slave);
				DefaultDeviceCache dc = new DefaultDeviceCache();
				dc.init(conf);
				c = dc;
			}
			if (c instanceof DeviceCacheSetter) ((DeviceCacheSetter) c).setDevice(d);
			deviceCaches.put(d.getID(), c);
		}
		return c;
	}

	public PeopleCounterMgm getPeopleCounterMgm() {
		return peopleCounterMgm;
	}

	public DeviceSerialMgm getSerialMgm() {
		return serialMgm;
	}
}
