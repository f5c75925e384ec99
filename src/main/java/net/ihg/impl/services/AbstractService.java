/*
 * Keeps the settings every configured service shares, filled from its configuration map by onInit,
 * and a running flag that start and stop set and isRunning reads. Subclasses that override onInit,
 * start or stop call the super method so these fields stay set. toXMap and fromXMap carry only the
 * enabled flag.
 */
package net.ihg.impl.services;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.framework.service.Service;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Base of the configured services. Configuration keys: "name" (default: the simple class name),
 * "enabled" (default true), and the logging switches "debug", "verbose", "silent" and
 * "debugPerf" (default false).
 */
public abstract class AbstractService extends InitializableBase implements Service, XMLMarshallable {

	protected static final ClassLog log = ClassLogFactory.getLog("welmevio.services");

	protected String serviceName;
	protected boolean enabled = true;
	protected boolean debug;
	protected boolean verbose;
	protected boolean silent;
	protected boolean debugPerf;
	/**
	 * Volatile so a thread other than the one calling start or stop sees the current state through
	 * isRunning.
	 */
	protected volatile boolean running;

	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		// A name given through setServiceName before onInit is kept; the configured "name" is read
		// only when none was set.
		if (serviceName == null) {
			serviceName = ch.getString("name", getClass().getSimpleName());
		}
		// Read again on every onInit, so a value fromXMap set before onInit is replaced by the
		// configuration or the default true.
		enabled = ch.getBoolean("enabled", true);
		debug = ch.getBoolean("debug", false);
		verbose = ch.getBoolean("verbose", false);
		silent = ch.getBoolean("silent", false);
		debugPerf = ch.getBoolean("debugPerf", false);
	}

	public String getServiceName() {
		// Lets log lines in start and stop carry a name even before onInit has run.
		return serviceName != null ? serviceName : getClass().getSimpleName();
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isDisabled() {
		return !enabled;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		running = true;
		log.info("Service " + getServiceName() + " started");
	}

	public void stop() {
		running = false;
		log.info("Service " + getServiceName() + " stopped");
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setBoolean(m, "enabled", enabled);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		// The current value is passed as the default, so a map without "enabled" leaves the flag
		// unchanged.
		enabled = XMLMarshallableUtil.getBoolean(m, "enabled", enabled);
	}
}
