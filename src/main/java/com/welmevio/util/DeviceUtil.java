/*
 * Static helpers that find devices and read their state through the global DeviceManager and
 * configuration manager. They also change a device's running status, read mode, device mode and
 * network settings, and render devices and related objects as XML maps or compact JSON. Most
 * methods fetch the global managers on every call, so they act on whatever devices and monitor
 * those managers hold at that moment. Mode and network changes stop a started device first and try
 * to start it again in a finally block, even when the change throws. The streaming JSON export
 * keeps static byte caches shared across calls; exportJSONMinDevices clears them before
 * exportMinDeviceValue reads them, whenever the device, its spec or its version string differs
 * from the last export.
 */
package com.welmevio.util;

import com.welmevio.device.impl.DefaultInventoryEvent;
import com.welmevio.device.impl.trigger.ADRD_M4_100_GPITrigger;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.framework.spec.template.TemplateUtil;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.impl.device.discovery.SerialNetworkDevice;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmCode;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmLevel;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceMonitor.AliveStatus;
import com.welmevio.spec.device.DeviceMonitor.RunningStatus;
import com.welmevio.spec.device.DeviceMonitor.RunningStatus.RunStatus;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceRootAccess;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpec.FirmwareVersion;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.SequentialRFIDReadMode;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.InventorySetter;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventSetter;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.Simulator;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.mutil.TransformList;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.IteratorUtil;
import net.ihg.util.ListUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.TransformCollection;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

/**
 * Holds no instance state: every method, field and nested class is static, so the fields below are
 * shared by every caller and thread.
 */
public class DeviceUtil {

	/**
	 * Read once when the class loads and false by default; when true, NiceDeviceMarshallable takes
	 * the MAC from device.getMac() rather than from a network device.
	 */
	private static final boolean USE_NATIVE_MAC = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.device.UseNativeMAC", "com.welmevio.device.UseNativeMAC", false);

	private static final ClassLog log = ClassLog.getClassLog("DeviceUtil");

	public static final String ANTENNA_TREE = "ANTENNA_TREE";
	
	/**
	 * Device IDs from device.ignoreUserConfigurationById, split on commas. The list stays empty
	 * when the key is void, and ignoreUserConfiguration then returns false for every device.
	 */
	private static List<String> ignoreDeviceUserConfigurationById = new ArrayList<String>();
	/**
	 * Filled the same way from device.ignoreSystemConfigurationById; NiceDeviceMarshallable checks
	 * it before listing a device's modes in extended XML.
	 */
	private static List<String> ignoreSystemConfigurationById = new ArrayList<String>();
	static {
		// Both lists are loaded once, in the class initializer, so configuration changes made
		// later are not seen until the class is loaded again.
		String s = ConfigurationHelper.getGlobal().getString("device.ignoreUserConfigurationById");
		if(!ObjectHelper.isVoid(s)) {
			ignoreDeviceUserConfigurationById = StringUtil.toList(s, ",");
		}
		 s = ConfigurationHelper.getGlobal().getString("device.ignoreSystemConfigurationById");
		if(!ObjectHelper.isVoid(s)) {
			ignoreSystemConfigurationById = StringUtil.toList(s, ",");
		}
	}

	public static Device getDeviceByID(String id) {
		return DeviceManager.getGlobal().getManagement().getDeviceForID(id);
	}

	public static Device getDeviceByID(DeviceID id) {
		return DeviceManager.getGlobal().getManagement().getDeviceForID(id);
	}

	public static Device getDeviceByIP(String ip) {
		return DeviceManager.getGlobal().getManagement().getDeviceForIP(ip);
	}

	public static Device getDeviceByMac(byte[] mac) {
		return DeviceManager.getGlobal().getManagement().getDeviceForMac(mac);
	}

	/**
	 * The hard check asks the reader's network device directly and is false when the device has
	 * none. The soft check trusts the monitor's last recorded alive status, which is what isAlive,
	 * canBeOperated and the JSON export use.
	 */
	public static boolean isReaderAlive(Device d, boolean hard) {
		if(hard) {
			return d.getReaderNetworkDevice() != null && d.getReaderNetworkDevice().isAlive();
		}
		else {
			DeviceMonitor monitor = DeviceManager.getGlobal().getMonitor();
			AliveStatus status = monitor.getStatusForDevice(d);
			return status.getStatus().equals(AliveStatus.Status.ALIVE);
		}
	}

	public static boolean isAlive(Device d) {
		return isReaderAlive(d, false);
	}
	
	/**
	 * The monitor's last-seen time for the device; NiceDeviceMarshallable prints it as a date
	 * unless it is -1, which it shows as NEVER_SEEN.
	 */
	public static long lastSeen(Device d) {
		DeviceMonitor monitor = DeviceManager.getGlobal().getMonitor();
		AliveStatus status = monitor.getStatusForDevice(d);
		return status.getLastSeen();
	}

	public static Collection<? extends Device> getAllDevices() {
		return DeviceManager.getGlobal().getManagement().getDevices();
	}

	public static Collection<String> getAllDeviceIds() {
		return DeviceManager.getGlobal().getManagement().getDevicesIDs();
	}

	/**
	 * Antennas are appended in the order of the given devices, each device's list in its own
	 * order, with no removal of repeats.
	 */
	public static List<Antenna> getAllAntennas(List<Device> devices) {
		List<Antenna> antennas = new ArrayList<Antenna>();
		for (Device d : devices) {
			antennas.addAll(d.getAntennas());
		}

		return antennas;
	}

	public static List<Antenna> getAllAntennas(Device device) {
		return device.getAntennas();
	}

	/**
	 * A HashSet collapses devices that share one reader instance into a single entry, and every
	 * device without a reader adds the same single null entry.
	 */
	public static Set<RFIDReader> getReadersFromDevices(Set<Device> devices) {
		Set<RFIDReader> readers = new HashSet<RFIDReader>();
		for (Device d : devices) {
			readers.add(d.getReader());
		}

		return readers;
	}

	

	/**
	 * Estimates one read cycle in milliseconds. For sequential read modes it sums each antenna's
	 * read time and adds 4 percent. For other modes it allows a flat 100 per antenna. A null
	 * device gives -1.
	 */
	public static long getEstimatedReadTime(Device d) {
		if (d != null) {
			if (RFIDOperationMode.SEQUENTIAL.equals(d.getEffectiveReadMode().getMode())) {

				SequentialRFIDReadMode readMode = (SequentialRFIDReadMode) d.getEffectiveReadMode();
				
				long total = 0;
				List<Antenna> antennas = d.getAntennas();
				// A sequential device with no antennas (null or empty list) returns 0, which keeps
				// it apart from the -1 of a null device.
				if (antennas == null || antennas.size() == 0) {
					return 0;
				}

				for (Antenna ac : antennas) {
					// An antenna with no configuration, or with a read time of zero or less, falls
					// back to the read mode's own read time.
					int readTime = ac.getConf() != null ? ac.getConf().getReadTime() : -1;
					if (readTime <= 0) {
						readTime = (int)readMode.getReadTime();
					}
					total += readTime;
				}
				
				// The sum grows by 4 percent and the fraction is dropped: antennas set to 300 and
				// 0, with a mode read time of 200, give 300 + 200 = 500, returned as 520.
				return (long) (total * 1.04);
			}
			else {
				// 100ms per antenna
				int antennasNo = d.getAntennas().size();
				return antennasNo * 100;
			}
		}
		
		return -1;
	}

	/**
	 * A device is operable only when it is started and the monitor reports it alive. A
	 * DeviceSetter must also not be disabled; a null device is never operable.
	 */
	public static boolean canBeOperated(Device d) {
		if (d == null) {
			return false;
		}

		if (d instanceof DeviceSetter) {
			DeviceSetter ds = (DeviceSetter)d;
			return !ds.isDisabled()
					&& d.isStarted()
					&& isAlive(d);
		}

		return d.isStarted()
				&& isAlive(d);
	}

	public static DeviceRuntime getRuntime(Device d) {
		return DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(d);
	}

	public static FirmwareVersion createFirmware(String version, String revision) {
		return DeviceManager.getGlobal().getManagement().createFirmware(version, revision);
	}

	public static FirmwareVersion createFirmware(FirmwareInfo info) {
		return DeviceManager.getGlobal().getManagement().createFirmware(info);
	}

	/**
	 * The marshallable gathers most plain values in its constructor, so its XML shows the device
	 * as it was at this call. extended adds device modes, location, parameters, reader, MCU,
	 * operations and sensors.
	 */
	public static XMLMarshallable toNiceXML(Device device, boolean extended) {
		return new NiceDeviceMarshallable(device, extended);
	}


	public static XMLMarshallable toXML(NetworkDevice device) {
		return new NetworkDeviceMarshallable(device);
	}
	
	
	public static XMLMarshallable toXML(DeviceSpec spec) {
		return new DeviceSpecMarshallable(spec);
	}
	public static XMLMarshallable toXML(Method m) {
		return new MethodMarshallable(m);
	}
	public static XMLMarshallable toXML(RFIDReadMode mode) {
		return new RFIDReadModeMarshallable(mode);
	}
	public static XMLMarshallable toXML(DeviceMode mode) {
		return new DeviceModeMarshallable(mode);
	}
	public static XMLMarshallable toXML(Device d, DeviceStatus ds) {
		return new DeviceStatusMarshallable(d, ds);
	}

	/**
	 * Applies new network settings to the device's own network device while the monitor and the
	 * discoverer are paused. A device without a network device is only logged and left unchanged.
	 * A started device is stopped first and started again afterwards.
	 */
	public static void applyNetworkSettings(Device device, NetworkSettings ns) throws IOException {
		NetworkDevice nd = device.getNetworkDevice();
		if (nd == null) {
			log.warn("applyNetworkSettings() Device does not support changing its network settings.");
			return;
		}

		boolean started = device.isStarted();
		// Pausing before the stop keeps the monitor and the discoverer from acting on the device
		// while its address changes underneath them.
		DeviceManager.getGlobal().getMonitor().pause();
		DeviceManager.getGlobal().getDeviceDiscoverer().pause();
		try {
			if(started) {
				device.stop();
			}
			nd.applySettings(ns);
			// Gives the setter its network device again once the settings are applied.
			if(device instanceof DeviceSetter) {
				((DeviceSetter)device).setNetworkDevice(nd);
			}
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}finally {
			// Runs after both success and failure. A failed restart of the device is only logged,
			// so the original exception, if any, still reaches the caller.
			if(started) {
				try {
					device.start();
				} catch (DeviceException e) {
					log.error("error", e);
				}
			}
			DeviceManager.getGlobal().getMonitor().restart();
			// Marks the device as seen as soon as the monitor resumes, before the discoverer is
			// restarted.
			DeviceManager.getGlobal().getMonitor().reportSeen(device);
			DeviceManager.getGlobal().getDeviceDiscoverer().restart();
		}
	}

	/**
	 * True when any antenna has a positive first or second mux port; no antennas gives false.
	 */
	public static boolean haveMuxs(Device device) {
		for (Antenna a : device.getAntennas()) {
			if (a.getMuxPort() > 0 || a.getMuxPort2() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A null f1 is never greater or equal; f2 must not be null. A greater version passes; the
	 * revisions are compared only when the versions are equal.
	 */
	public static boolean isFirmwareVersionGreaterEquals(FirmwareVersion f1, FirmwareVersion f2) {
		if(f1 == null) {
			return false;
		}
		String v1 = f1.getVersion();
		String r1 = f1.getMinorRevision();
		String v2 = f2.getVersion();
		String r2 = f2.getMinorRevision();
		// If f1's version is not lower, it passes when f2's version is not also greater or equal
		// (so f1 is strictly greater), or when the revisions compare greater or equal. Example:
		// "2"/"5" against "2"/"3" has equal versions, so the revisions decide, and "5" >= "3" is
		// true.
		if (isGreaterOrEquals(v1, v2)) {
			return !isGreaterOrEquals(v2, v1) || isGreaterOrEquals(r1, r2);
		}
		return false;
	}

	/**
	 * Compares as integers when both strings parse, so "10" >= "9" is true even though "10" sorts
	 * before "9" as text.
	 */
	private static boolean isGreaterOrEquals(String v1, String v2) {
		try {
			int i1 = Integer.parseInt(v1);
			int i2 = Integer.parseInt(v2);

			return (i1 >= i2);
		}
		catch (NumberFormatException e) {
			// not numeric, fall back to string comparison
		}

		// Reached when either string is not an integer, and then both are compared as text: "10"
		// against "9x" gives false, because '1' sorts before '9'.
		return (v1.compareTo(v2) >= 0);
	}

	/**
	 * Same selection as getAntennasInMuxLevel with level 0: antennas on neither mux port.
	 */
	public static List<Antenna> getAntennasWithoutMux(Device d) {
		List<Antenna> tmp = new ArrayList<Antenna>();
		List<Antenna> antennas = d.getAntennas();
		for (Antenna a : antennas) {
			if (a.getMuxPort() == 0 && a.getMuxPort2() == 0) {
				tmp.add(a);
			}
		}

		return tmp;
	}

	/**
	 * Level 0 takes antennas with no mux port, level 1 those on a first mux port only, and level 2
	 * every antenna with a second mux port, whatever its first port. Any other level returns an
	 * empty list.
	 */
	public static List<Antenna> getAntennasInMuxLevel(Device d, int level) {
		List<Antenna> tmp = new ArrayList<Antenna>();
		List<Antenna> antennas = d.getAntennas();
		for (Antenna a : antennas) {
			if (level == 0
					&& a.getMuxPort() == 0
					&& a.getMuxPort2() == 0) {
				tmp.add(a);
			}
			else if (level == 1
					&& a.getMuxPort() != 0
					&& a.getMuxPort2() == 0) {
				tmp.add(a);
			}
			else if (level == 2
					&& a.getMuxPort2() != 0) {
				tmp.add(a);
			}
		}

		return tmp;
	}

	/**
	 * Synchronized on the DeviceUtil class, so concurrent callers reach the manager's device cache
	 * one at a time.
	 */
	public synchronized static ObjectCache getCache(Device d) {
		return DeviceManager.getGlobal().getDeviceCache(d);
	}

	/**
	 * CONNECTED, RUNNING and STOPPED all count as busy; SHUTDOWN, COMM_ERROR, COMM_LOST and any
	 * other status do not.
	 */
	public static boolean isBusy(Device d) {
		RunningStatus status = DeviceManager.getGlobal().getMonitor().getRunningMode(d);
		return (RunStatus.CONNECTED.equals(status.getStatus()))
				|| (RunStatus.RUNNING.equals(status.getStatus()))
				|| (RunStatus.STOPPED.equals(status.getStatus()));
	}

	public static boolean isShutdown(Device d) {
		RunningStatus status = DeviceManager.getGlobal().getMonitor().getRunningMode(d);
		return (RunStatus.SHUTDOWN.equals(status.getStatus()));
	}

	public static boolean isRunning(Device d) {
		RunningStatus status = DeviceManager.getGlobal().getMonitor().getRunningMode(d);
		return (RunStatus.RUNNING.equals(status.getStatus()));
	}

	/**
	 * Drives the device from its current monitored status toward the status passed as oldStatus,
	 * with at most one action. It returns true when the device already holds that status or an
	 * action was taken. Pairs not listed return false with no action: for example, CONNECTED asked
	 * while the device is STOPPED.
	 */
	public static boolean changeRunningStatus(Device d, RunStatus oldStatus) throws IOException, DeviceException {
		RunningStatus status = DeviceManager.getGlobal().getMonitor().getRunningMode(d);
		if(RunStatus.CONNECTED.equals(oldStatus)) {
			if(RunStatus.RUNNING.equals(status.getStatus())) {
				d.stop();
				return true;
			}
			else if(RunStatus.SHUTDOWN.equals(status.getStatus())
					||RunStatus.COMM_ERROR.equals(status.getStatus())
					||RunStatus.COMM_LOST.equals(status.getStatus())) {
				// From shutdown or a communication failure, reaching CONNECTED takes a fresh
				// connect.
				d.connect();
				return true;
			}
			else if(RunStatus.CONNECTED.equals(status.getStatus())) {
				return true;
			}
		}
		else if(RunStatus.RUNNING.equals(oldStatus)) {
			if(RunStatus.CONNECTED.equals(status.getStatus())
                    ||RunStatus.STOPPED.equals(status.getStatus())
					||RunStatus.SHUTDOWN.equals(status.getStatus())
					||RunStatus.COMM_ERROR.equals(status.getStatus())
					||RunStatus.COMM_LOST.equals(status.getStatus())) {
				// Any non-running known status is taken to RUNNING by start alone.
				d.start();
				return true;
			}
			else if(RunStatus.RUNNING.equals(status.getStatus())) {
				return true;
			}
		}
        else if(RunStatus.STOPPED.equals(oldStatus)) {
            if(RunStatus.SHUTDOWN.equals(status.getStatus())
                    ||RunStatus.COMM_ERROR.equals(status.getStatus())
                    ||RunStatus.COMM_LOST.equals(status.getStatus())) {
                // A device that lost its link must be connected before stop can leave it STOPPED:
                // COMM_LOST goes connect, then stop.
                d.connect();
                d.stop();
                return true;
            }
            else if(RunStatus.RUNNING.equals(status.getStatus())) {
                d.stop();
                return true;
            }
            else if(RunStatus.STOPPED.equals(status.getStatus())) {
                return true;
            }
        }
		else if(RunStatus.SHUTDOWN.equals(oldStatus)) {
			if(RunStatus.CONNECTED.equals(status.getStatus())
                    ||RunStatus.RUNNING.equals(status.getStatus())
					||RunStatus.STOPPED.equals(status.getStatus())) {
				// Every live status goes through shutdown; a device already shut down or without
				// communication needs nothing.
				d.shutdown();
				return true;
			}
			else if(RunStatus.SHUTDOWN.equals(status.getStatus())
					||RunStatus.COMM_ERROR.equals(status.getStatus())
					||RunStatus.COMM_LOST.equals(status.getStatus())) {
				return true;
			}
		}

		// Also reached when oldStatus is COMM_ERROR, COMM_LOST or null, since no branch handles
		// those.
		return false;
	}
	/**
	 * Unlike changeRunningStatus, this acts without checking the current status. CONNECTED is
	 * reached by stop, STOPPED by connect then stop, and SHUTDOWN by shutdown. Any other status,
	 * null included, throws DeviceException 37.
	 */
	public static void switchRunningStatus(Device d, RunStatus status) throws IOException, DeviceException {
		if(RunStatus.CONNECTED.equals(status)) {
			d.stop();
		}
		else if(RunStatus.RUNNING.equals(status)) {
			d.start();
		}
        else if(RunStatus.STOPPED.equals(status)) {
            d.connect();
            d.stop();
        }
        else if(RunStatus.SHUTDOWN.equals(status)) {
            d.shutdown();
        }
        else {
            throw new DeviceException(37, "Cannot change running status to: "+status);
        }
	}
	/**
	 * Any RuntimeException from IteratorUtil.getTheOnlyOne is logged at debug level, with every
	 * known device ID, and rethrown.
	 */
	public static Device getTheOnlyDevice() {
		try {
			return (Device)IteratorUtil.getTheOnlyOne(getAllDevices().iterator());
		}
		catch(RuntimeException e) {
			if(log.isDebugEnabled()){
				log.debug("Found more than one device: "+getAllDeviceIds());
			}
			throw e;
		}
	}

	/**
	 * Same as getTheOnlyDevice, but a null result also fails, with a RuntimeException saying no
	 * device was found.
	 */
	public static Device getTheOnlyDeviceOrFail() {
		Device d = null;
		try {
			d = (Device)IteratorUtil.getTheOnlyOne(getAllDevices().iterator());
		}
		catch(RuntimeException e) {
			if(log.isDebugEnabled()){
				log.debug("Found more than one device: "+getAllDeviceIds());
			}
			throw e;
		}

		if(d != null){
			return d;
		}
		throw new RuntimeException("No device found");
	}

	/**
	 * Logs and swallows the RuntimeException instead of rethrowing it, so the caller gets null
	 * whenever the lookup fails.
	 */
	public static Device getTheOnlyDeviceWithoutFail() {
		Device d = null;
		try {
			d = (Device)IteratorUtil.getTheOnlyOne(getAllDevices().iterator());
		}
		catch(RuntimeException e) {
			if(log.isDebugEnabled()){
				log.debug("Found more than one device: "+getAllDeviceIds());
			}
		}

		return d;
	}

	public static DeviceMode getDeviceMode(Device device) {
		return AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(device);
	}

	public static Collection<DeviceMode> getDeviceModes(Device device) {
		SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(device.getSpec());
		// Empty, never null, when no system mode is configured for the device's spec.
		return sm != null? sm.getDeviceModes() : Collections.EMPTY_LIST;
	}

	
	/**
	 * Looks only at the device's single reader: true exactly when that reader is a Simulator.
	 */
	public static boolean containsOnlySimulators(Device device) {
		if(!(device.getReader() instanceof Simulator)) {
			return false;
		}
		return true;
	}


	/**
	 * Builds a read-mode instance from the class factory under "READMODE_" plus the mode name, for
	 * example READMODE_SEQUENTIAL. It returns that instance's parameter spec, or null for a null
	 * mode, a missing instance or one that is not Specifiable.
	 */
	public static Spec getSpecForRFIDReadMode(RFIDOperationMode mode) {
		if(mode == null) return null;
		RFIDReadMode r = (RFIDReadMode) ClassFactoryManager.getGlobal().getInstance("READMODE_"+mode.toString());
		if(r != null && (r instanceof Specifiable)) {
			return ((Specifiable)r).getParamSpec();
		}

		return null;
	}
	/**
	 * Same lookup as getSpecForRFIDReadMode, returning the parameter spec as a map.
	 */
	public static Map getSpecMapForRFIDReadMode(RFIDOperationMode mode) {
		if(mode == null) return null;
		RFIDReadMode r = (RFIDReadMode) ClassFactoryManager.getGlobal().getInstance("READMODE_"+mode.toString());
		if(r != null && (r instanceof Specifiable)) {
			return ((Specifiable)r).getParamSpecMap();
		}

		return null;
	}

	/**
	 * COMM_ERROR and COMM_LOST both count as a communication error.
	 */
	public static boolean isInCommError(Device device) {
		DeviceMonitor.RunningStatus status = DeviceManager.getGlobal().getMonitor().getRunningMode(device);
		return (RunStatus.COMM_ERROR.equals(status.getStatus())
				|| RunStatus.COMM_LOST.equals(status.getStatus()));
	}

	/**
	 * Uses the MCU buzzer feature fetched with index 1 and does nothing when there is none. An
	 * MCUException is printed and not passed on, so a failed beep never stops the caller.
	 */
	public static void beep(Device d) {
		BuzzerFeature feature = (BuzzerFeature)d.getMCU().getFeature(BuzzerFeature.class, 1);
		if(feature != null) {
			try {
				Map params = new HashMap();
				params.put("PARAM_OP", new BuzzerOp(200, 0, 200));
				params.put("PARAM_READER", d.getReader());
				feature.execute(params);
			} catch (MCUException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exact, case-sensitive match of the device ID against the configured list.
	 */
	public static boolean ignoreUserConfiguration(Device d) {
		if(ignoreDeviceUserConfigurationById.contains(d.getID())){
			return true;
		}
		return false;
	}
	public static boolean ignoreSystemConfiguration(Device d) {
		if(ignoreSystemConfigurationById.contains(d.getID())){
			return true;
		}
		return false;
	}

	/**
	 * Exact match against the spec code's family code; a device without a spec belongs to no
	 * family.
	 */
	public static boolean belongsToFamily(Device d, String family) {
		DeviceSpec spec = d.getSpec();
		if(spec != null) {
			return spec.getCode().getFamilyCode().equals(family);
		}
		return false;
	}

	public static Device getDeviceFromAddress(InetAddress address) throws DeviceConnectException {
		// Delegates with no spec and the simulator off, so the device is resolved from what
		// discovery finds at the address.
		return getDeviceFromAddress(address, null, false);
	}
	public static Device getDeviceFromAddress(InetAddress ethAddress, DeviceSpec spec, boolean simulator) throws DeviceConnectException {
		return getDeviceFromAddress(NetworkUtil.addressToString(ethAddress), spec, simulator);
	}
	/**
	 * Returns the device already registered for the address if there is one. Otherwise it builds a
	 * device from discovery, or a simulator when simulator is true, registers it with the device
	 * management and the controller manager, and returns it. It returns null when nothing
	 * resolves. IOExceptions become DeviceConnectException code 1.
	 */
	public static Device getDeviceFromAddress(String address, DeviceSpec spec, boolean simulator) throws DeviceConnectException {
		Device d = getDeviceByIP(address);
		if(d != null){
			return d;
		}

		try{
			// The simulator path needs a non-null spec, because the device is resolved from
			// firmware info made from the spec's complete code with firmware version 2 and
			// revision 2.
			if(simulator) {
				FirmwareInfo fi = new FirmwareInfo();
				fi.setWelmevioCode(spec.getCode().getCompleteCode());
				fi.setFirmwareVersion(2);
				fi.setFirmwareRevision(2);
				d = DeviceManager.getGlobal().getDeviceResolver().resolveDynamic(fi);
				if(d != null) {
					if(d instanceof DeviceSetter) {
						((DeviceSetter)d).setID("SIMULATOR@"+address);
						((DeviceSetter)d).setReaderNetworkDevice(new FakeNetworkDevice(address));
						((DeviceSetter)d).setMainReaderIP(address.toString());
						((DeviceSetter)d).setDeviceConfig(Device.DeviceConfigMode.DYNAMIC);
						((DeviceSetter)d).loadComplete();
					}
					
					// A root-access device gets a reader made by the class factory under
					// READER_EVENT_SIMULATOR, set to the same address.
					if(d instanceof DeviceRootAccess) {
						RFIDReader reader = (RFIDReader)ClassFactoryManager.getGlobal().getInstance("READER_EVENT_SIMULATOR");
						reader.setIP(address);
						((DeviceRootAccess)d).setReader(reader);
					}

					DeviceManager.getGlobal().getManagement().addDevice(d.getID(), d);
					ControllerManager.getDeviceInstance().addDevice(d, true);
				}
			}
			else {
				// The second argument is true only when a spec was given, in which case the spec
				// is also passed to the discoverer.
				NetworkDevice nd = DeviceManager.getGlobal().getDeviceDiscoverer().getNetworkDevice(address, spec != null, spec);
				if(nd != null) {
					d = DeviceManager.getGlobal().getDeviceResolver().resolveDynamic(nd.getFirmwareInfo());
	
					if(d != null) {
						if(d instanceof DeviceSetter) {
							((DeviceSetter)d).setID(getId(d, nd));
							((DeviceSetter)d).setNetworkDevice(nd);
							// For a serial device the serial port stands in for the main reader
							// IP, and only tech series "10" also gets it as the reader network
							// device.
							if(nd instanceof SerialNetworkDevice) {
								((DeviceSetter)d).setMainReaderIP(((SerialNetworkDevice)nd).getPort());
								if(CodeUtil.isTechSeries(d.getSpec(), "10")) {
									((DeviceSetter)d).setReaderNetworkDevice(nd);
								}
							}
							else {
								((DeviceSetter)d).setMainReaderIP(nd.getNetwork().getAddress().getHostAddress());
							}
							((DeviceSetter)d).setDeviceConfig(Device.DeviceConfigMode.DYNAMIC);
							((DeviceSetter)d).loadComplete();
						}
	
						DeviceManager.getGlobal().getManagement().addDevice(d.getID(), d);
						ControllerManager.getDeviceInstance().addDevice(d, true);
	
						// Devices of tech series "50", "20" and "10" are left unmarked; every
						// other device is reported seen as soon as it is registered.
						if(!CodeUtil.isTechSeries(d.getSpec(), "50") && !CodeUtil.isTechSeries(d.getSpec(), "20") && !CodeUtil.isTechSeries(d.getSpec(), "10")) {
							DeviceManager.getGlobal().getMonitor().reportSeen(d);
						}
					}
				}
			}
		}
		catch(DeviceConnectException e){
			throw e;
		}
		catch(IOException e){
			throw new DeviceConnectException(1, e.getMessage(), e);
		}

		return d;
	
	}
	
	/**
	 * Builds a unique ID from the resolved ID and the connection. A device "R1" on serial port
	 * /dev/ttyS0 gives "R1@devttyS0", because slashes are removed. A network device gives "R1@"
	 * plus its host address, "@", and its formatted MAC.
	 */
	public static String getId(Device d, NetworkDevice nd) {
		if(nd instanceof SerialNetworkDevice) {
			return d.getID()+"@"+StringUtil.replaceString(((SerialNetworkDevice)nd).getPort(), "/", "");
		}
		else {
			return d.getID()+"@"+nd.getNetwork().getAddress().getHostAddress()+"@"+NetworkUtil.toFormattedString(nd.getNetwork().getMacAddress(), true);
		}
	}

	/**
	 * Null for a null ID or an unknown device; a known device must have a reader.
	 */
	public static String getReaderIp(String deviceId) {
		if(deviceId != null){
			Device d = getDeviceByID(deviceId);
			return d != null? d.getReader().getIP() : null;
		}
		return null;
	}
	/**
	 * Counts RF as on only for an asynchronous read mode on a started device.
	 */
	public static boolean isRFOn(Device device) {
		return device.getEffectiveReadMode().isAsynch() && device.isStarted();
	}
	
	/**
	 * Decides which status to restore after a restart. Any status but RUNNING is kept as is.
	 * RUNNING is kept only when the device's controller mode is ASYNCH with start on boot and the
	 * device controller's class name contains one of the two listed names. Every other case falls
	 * back to CONNECTED.
	 */
	public static RunStatus recoverablyState(Device d, RunStatus lastRunningStatus) {
		if(!RunStatus.RUNNING.equals(lastRunningStatus)){
			log.info("Device["+d.getID()+"] old state: "+lastRunningStatus+" recoverable: "+lastRunningStatus);
			return lastRunningStatus;
		}

		DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(d);
		DeviceController instance = ControllerManager.getDeviceInstance();
		if((runtime.getControllerMode() != null)
				&&(ControllerMode.Mode.ASYNCH.equals(runtime.getControllerMode().getMode()))) {
			if(runtime.getControllerMode().startOnBoot()
					&& (instance.getClass().getName().contains("AsynchDeviceController")
					|| instance.getClass().getName().contains("AdvanPayController"))) {
				log.info("Device["+d.getID()+"] old state: "+lastRunningStatus+" recoverable: "+RunStatus.RUNNING);
				return RunStatus.RUNNING;
			}
		}
		log.info("Device["+d.getID()+"] old state: "+lastRunningStatus+" recoverable: "+RunStatus.CONNECTED);
		return RunStatus.CONNECTED;
	}


	/**
	 * Returns "<systemModeId>.<deviceMode>.<readMode>", or an empty string when no system mode
	 * matches the spec.
	 */
	public static String getOperationMode(Device device) {
		SystemMode systemMode = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(device.getSpec());
		if(systemMode != null) {
			StringBuffer sb = new StringBuffer(systemMode.getID());
			sb.append("."+device.getActiveDeviceMode());
			sb.append("."+device.getActiveReadMode());
			return sb.toString();
		}

		return "";
	}
	/**
	 * Writes one JSON object for every registered device, each followed by a comma, using the same
	 * fields as the template below. Values are written inside quotes as they are; alive and
	 * keepAllReads are written bare.
	 */
	public static String toJSONMinDevices() {
		System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Device d : DeviceUtil.getAllDevices()) {
			sb.append("{");
			sb.append("\"");sb.append("id");sb.append("\":");sb.append("\"");sb.append(d.getID());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("ip");sb.append("\":");

			String ip = DeviceUtil.getIP(d);
			String mac = getMAC(d);
			sb.append("\"");sb.append(ip);sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("mac");sb.append("\":");
			sb.append("\"");sb.append(mac);sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("serial");sb.append("\":");

			sb.append("\"");sb.append(d.getSerial());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("code");sb.append("\":");

			sb.append("\"");sb.append(d.getSpec().getCompactCodeWithoutRevision() + " ("+d.getSpec().getCode()+")");sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("techSeries");sb.append("\":");

			sb.append("\"");sb.append(d.getSpec().getTechSeries());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("family");sb.append("\":");

			sb.append("\"");sb.append(d.getSpec().getFamily());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("version");sb.append("\":");

			sb.append("\"");sb.append(d.getVersion().getVersion()+"-"+d.getVersion().getVersionRevision());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("alive");sb.append("\":");

			sb.append(Boolean.toString(DeviceUtil.isAlive(d)));sb.append(',');

			sb.append("\"");sb.append("status");sb.append("\":");

			sb.append("\"");sb.append(DeviceManager.getGlobal().getMonitor().getRunningMode(d).getStatus().toString());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("revision");sb.append("\":");

			sb.append("\"");sb.append(d.getSpec().getVersion().getMinor());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("rmode");sb.append("\":");
			sb.append("\"");sb.append(d.getActiveReadMode().toString());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("dmode");sb.append("\":");
			sb.append("\"");sb.append(d.getActiveDeviceMode());sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("modes");sb.append("\":");
			sb.append("\"");
			sb.append(new TransformCollection(d.getDeviceModes()) {
				
				@Override
				public Object transform(Object object) {
					return ((DeviceMode)object).getID();
				}
			});
			sb.append("\"");sb.append(',');
			sb.append("\"");sb.append("keepAllReads");sb.append("\":");
			boolean keepAllReads = false;
			try {
				// A failure while reading the parameter is printed and keepAllReads stays false,
				// so one bad read mode does not stop the listing.
				keepAllReads = ObjectHelper.figureOutBoolean(d.getEffectiveReadMode().getParameter("keepAllReads"), false);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			sb.append(keepAllReads);
			sb.append("}");sb.append(',');
		}
		sb.append("]");
		// Removes the comma after the last object: "[{...},]" becomes "[{...}]". With no devices
		// the text is "[]", length 2, and is left as is.
		if(sb.length() > 2){
			sb.deleteCharAt(sb.length()-2);
		}

		return sb.toString();
	}
	
	/**
	 * A serial reader takes the MAC of the separate network device, or "" when there is none. Any
	 * other reader must have a network device, since it is read directly.
	 */
	private static String getMAC(Device d) {
		if(d.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
			if(d.getNetworkDevice() != null) {
				return NetworkUtil.toFormattedString(d.getNetworkDevice().getNetwork().getMacAddress(), true);
			}
			return "";
		}
		else {
			return NetworkUtil.toFormattedString(d.getReaderNetworkDevice().getNetwork().getMacAddress(), true);
		}
	}
	/**
	 * Same choice as getMAC but returns raw bytes, with null where getMAC gives "".
	 */
	private static byte[] getMACBytes(Device d) {
		if(d.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
			if(d.getNetworkDevice() != null) {
				return d.getNetworkDevice().getNetwork().getMacAddress();
			}
			return null;
		}
		else {
			return d.getReaderNetworkDevice().getNetwork().getMacAddress();
		}
	}
	/**
	 * For a serial reader without a network device, the reader's device name is used in place of
	 * an address; a missing address gives "".
	 */
	private static String getIP(Device d) {
		if(d.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
			if(d.getNetworkDevice() != null) {
				InetAddress address = d.getNetworkDevice().getNetwork().getAddress();
				return address != null? address.getHostAddress() : "";
			}
			return ((SerialNetworkDevice)d.getReaderNetworkDevice()).getDevice();
		}
		else {
			InetAddress address = d.getReaderNetworkDevice().getNetwork().getAddress();
			return address != null? address.getHostAddress() : "";
		}
	}
	/**
	 * Same choice as getIP, but null where getIP falls back to a name or "".
	 */
	private static InetAddress getIPAddress(Device d) {
		if(d.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
			if(d.getNetworkDevice() != null) {
				return d.getNetworkDevice().getNetwork().getAddress();
			}
			return null;
		}
		else {
			return d.getReaderNetworkDevice().getNetwork().getAddress();
		}
	}
	
	/**
	 * Has 15 "$" slots, filled in order by exportMinDeviceValue indexes 0 to 14: id, ip, mac,
	 * serial, code, techSeries, family, version, alive, status, revision, rmode, dmode, modes and
	 * keepAllReads.
	 */
	private static TemplateInstance<Device> jsonMinDevicesTemplate = TemplateUtil.compile("[{\"id\":\"$\",\"ip\":\"$\",\"mac\":\"$\",\"serial\":\"$\",\"code\":\"$\",\"techSeries\":\"$\",\"family\":\"$\",\"version\":\"$\",\"alive\":$,\"status\":\"$\",\"revision\":\"$\",\"rmode\":\"$\",\"dmode\":\"$\",\"modes\":\"$\",\"keepAllReads\":$}]");

	// export caches, shared across calls
	private static byte[] codeBytes = null;
	private static byte[] techSeriesBytes = null;
	private static byte[] familyBytes = null;
	private static byte[] versionBytes = null;
	private static byte[] revisionBytes = null;
	/**
	 * Unlike the byte arrays above, these are not cleared on a device change; they are rebuilt
	 * whenever the current status or read mode differs from the one last written.
	 */
	private static RunStatus lastStatus = null;
	private static byte[] lastStatusBytes = null;
	private static RFIDOperationMode lastReadMode = null;
	private static byte[] lastReadModeBytes = null;
	private static byte[] lastDeviceModeBytes = null;
	private static byte[] modes = null;
	private static Device lastExportDevice = null;
	private static DeviceSpec lastExportSpec = null;
	private static String lastExportVersion = null;

	/**
	 * Streams the compact JSON for one device into os through the template, returning what the
	 * template export returns. Before that it clears the cached byte arrays if the device, its
	 * spec or its version string changed since the last call.
	 */
	public static int exportJSONMinDevices(Device device, OutputStream os) throws IOException {
		String version = device.getVersion().getVersion()+"-"+device.getVersion().getVersionRevision();
		// Device and spec are compared by identity and the version by text, so a new spec object
		// with equal content still clears the caches.
		if(device != lastExportDevice || device.getSpec() != lastExportSpec || !version.equals(lastExportVersion)) {
			codeBytes = null;
			techSeriesBytes = null;
			familyBytes = null;
			versionBytes = null;
			revisionBytes = null;
			modes = null;
			lastExportDevice = device;
			lastExportSpec = device.getSpec();
			lastExportVersion = version;
		}
		// The template calls back once for each slot, with its index; exportMinDeviceValue writes
		// that slot's value.
		return jsonMinDevicesTemplate.export((index, exportable, out) -> exportMinDeviceValue(index, (Device) exportable, out), device, os);
	}

	/**
	 * Writes the value for one template slot and returns the number of bytes written. Indexes 1
	 * and 2 write nothing and return 0 when no address is known.
	 */
	private static int exportMinDeviceValue(int index, Device exportable, OutputStream out) throws IOException {
		if(index == 0) {
			return exportable.getDeviceID().export(out);
		}
		else if(index == 1) {
			InetAddress ip = getIPAddress(exportable);
			if(ip != null) {
				return NetworkUtil.exportFormattedString(ip.getAddress(), false, '.', out);
			}
			return 0;
		}
		else if(index == 2) {
			byte[] mac = getMACBytes(exportable);
			if(mac != null) {
				return NetworkUtil.exportFormattedString(mac, true, out);
			}
			return 0;
		}
		else if(index == 3) {
			// getBytes uses the platform's default charset, and so do the other cached strings
			// below.
			byte[] bb = exportable.getSerial().getBytes();
			out.write(bb);
			return bb.length;
		}
		else if(index == 4) {
			if(codeBytes == null) {
				String s = exportable.getSpec().getCompactCodeWithoutRevision() + " ("+exportable.getSpec().getCode()+")";
				codeBytes = s.getBytes();
			}
			out.write(codeBytes);
			return codeBytes.length;
		}
		else if(index == 5) {
			if(techSeriesBytes == null) {
				String s = exportable.getSpec().getTechSeries();
				techSeriesBytes = s.getBytes();
			}
			out.write(techSeriesBytes);
			return techSeriesBytes.length;
		}
		else if(index == 6) {
			if(familyBytes == null) {
				String s = exportable.getSpec().getFamily();
				familyBytes = s.getBytes();
			}
			out.write(familyBytes);
			return familyBytes.length;
		}
		else if(index == 7) {
			if(versionBytes == null) {
				String s = exportable.getVersion().getVersion()+"-"+exportable.getVersion().getVersionRevision();
				versionBytes = s.getBytes();
			}
			out.write(versionBytes);
			return versionBytes.length;
		}
		else if(index == 8) {
			// Written without quotes, matching the bare $ for alive in the template.
			return ByteUtil.exportAsASCII(DeviceUtil.isAlive(exportable), out);
		}
		else if(index == 9) {
			// Compared by identity. When the status is the same as in the previous export, the
			// cached bytes are written without rebuilding the string.
			if(lastStatus != DeviceManager.getGlobal().getMonitor().getRunningMode(exportable).getStatus()) {
				lastStatus = DeviceManager.getGlobal().getMonitor().getRunningMode(exportable).getStatus();
				lastStatusBytes = lastStatus.toString().getBytes();
			}
			out.write(lastStatusBytes);
			return lastStatusBytes.length;
		}
		else if(index == 10) {
			if(revisionBytes == null) {
				String s = exportable.getSpec().getVersion().getMinor();
				revisionBytes = s.getBytes();
			}
			out.write(revisionBytes);
			return revisionBytes.length;
		}
		else if(index == 11) {
			if(lastReadMode != exportable.getActiveReadMode()) {
				lastReadMode = exportable.getActiveReadMode();
				lastReadModeBytes = lastReadMode.toString().getBytes();
			}
			out.write(lastReadModeBytes);
			return lastReadModeBytes.length;
		}
		else if(index == 12) {
			// The device mode is read and encoded on every export; it has no cache check.
			lastDeviceModeBytes = exportable.getActiveDeviceMode().getBytes();	
			out.write(lastDeviceModeBytes);
			return lastDeviceModeBytes.length;
		}
		else if(index == 13) {
			if(modes == null) {
				String s = new TransformCollection(exportable.getDeviceModes()) {
					@Override
					public Object transform(Object object) {
						return ((DeviceMode)object).getID();
					}
				}.toString();
				modes = s.getBytes();
			}
			
			out.write(modes);
			return modes.length;
		}
		else if(index == 14) {
			// Only a real Boolean counts. A missing value, or a string such as "true", exports
			// false.
			Object obj = exportable.getEffectiveReadMode().getParameter("keepAllReads");
			if(obj instanceof Boolean) {
				return ByteUtil.exportAsASCII(((Boolean)obj).booleanValue(), out);
			}
			else return ByteUtil.exportAsASCII(Boolean.FALSE.booleanValue(), out);
		}
		else {
			// An index outside 0 to 14 writes a single '?' so the slot is never left empty.
			out.write('?');
			return 1;
		}
	}

	/**
	 * Returns true only when shutdown completes. An IOException is reported as a communication
	 * problem and the monitor is told of a communication error. A DeviceException is reported as
	 * another problem only. Both end in false.
	 */
	public static boolean doShutdown(Device d) {
		try {
			log.warn("Trying to shut down device...");
			d.shutdown();
			return true;
		} catch (IOException e1) {
			// Falls back to the exception's class name when it has no message.
			String msg = (e1.getMessage() !=null)? e1.getMessage() : e1.getClass().getName();
			log.error("Device["+d.getID()+"] error shutting device. Error message: "+msg);
			if(log.isDebugEnabled()) {
				log.debug("", e1);
			}
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_COMM_PROBLEM, d, "Unknown error ("+msg+") at device: "+d.getID(), e1), 0L);
			DeviceManager.getGlobal().getMonitor().notifyComError(d);
		} catch (DeviceException e1) {
			String msg = (e1.getMessage() !=null)? e1.getMessage() : e1.getClass().getName();
			log.error("Device["+d.getID()+"] error shutting device. Error message: "+msg);
			if(log.isDebugEnabled()) {
				log.debug("", e1);
			}
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, d, "Unknown error ("+msg+") at device: "+d.getID(), e1), 0L);
		}

		return false;
	}
	
	/**
	 * Same pattern as doShutdown, with stop in place of shutdown.
	 */
	public static boolean doStop(Device d) {
		try {
			log.warn("Trying to stop device...");
			d.stop();
			return true;
		} catch (IOException e1) {
			String msg = (e1.getMessage() !=null)? e1.getMessage() : e1.getClass().getName();
			log.error("Device["+d.getID()+"] error stopping device. Error message: "+msg);
			if(log.isDebugEnabled()) {
				log.debug("", e1);
			}
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_COMM_PROBLEM, d, "Unknown error ("+msg+") at device: "+d.getID(), e1), 0L);
			DeviceManager.getGlobal().getMonitor().notifyComError(d);
		} catch (DeviceException e1) {
			String msg = (e1.getMessage() !=null)? e1.getMessage() : e1.getClass().getName();
			log.error("Device["+d.getID()+"] error stopping device. Error message: "+msg);
			if(log.isDebugEnabled()) {
				log.debug("", e1);
			}
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, d, "Unknown error ("+msg+") at device: "+d.getID(), e1), 0L);
		}

		return false;
	}
	
	
	/**
	 * A serial reader without a network device gives an empty array. A device without a reader
	 * network device gives null.
	 */
	public static byte[] getMac(Device d) {
		byte[] mac = null;
		if(d.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
			if(d.getNetworkDevice() == null) {
				return new byte[0];
			}
			mac = d.getNetworkDevice().getNetwork().getMacAddress();
		}
		else if(d.getReaderNetworkDevice() != null) {
			mac = d.getReaderNetworkDevice().getNetwork().getMacAddress();
		}

		return mac;
	}

	/**
	 * Snapshots a network device's address details in its constructor, then copies them as string
	 * entries into the XML map.
	 */
	private static class NetworkDeviceMarshallable extends AbstractXMLMarshallable {

		private NetworkDevice nd;
		private Map<String, String> parameters = new LinkedHashMap<String, String>();
		public NetworkDeviceMarshallable(NetworkDevice device) {
			this.nd = device;

			// Entries go into a LinkedHashMap, so toXMap sets them in this insertion order.
			parameters.put("candidate-only", "true");
			parameters.put("ip", NetworkUtil.toFormattedString(nd.getNetwork().getAddress().getAddress()));
			parameters.put("mac", NetworkUtil.toFormattedString(nd.getNetwork().getMacAddress(), true));
			parameters.put("type", device.getType().toString());
			parameters.put("version", device.getVersion().toString());
		}

		@Override
		public Map toXMap() {
			Map result = super.toXMap();

			for (String key : parameters.keySet()) {
				XMLMarshallableUtil.setString(result, key, parameters.get(key));
			}

			return result;
		}
	}

	/**
	 * Moves the device to the next read mode of its active device mode that appears in
	 * allowedModes; a null allowedModes accepts any mode. It stops a started device first and
	 * starts it again in finally.
	 */
	public static void switchReadMode(Device d, final List<RFIDOperationMode> allowedModes) throws IOException, DeviceException {
		boolean restart = d.isStarted();
		try {
            if(restart) {
                d.stop();
            }
			String devMode = d.getActiveDeviceMode();
			RFIDOperationMode readMode = d.getActiveReadMode();

			SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(d.getSpec());
			DeviceMode dm = sm.getDeviceModeForId(devMode);

			// Turns each configured read mode into its effective operation mode, so the list can
			// be compared with getActiveReadMode.
			List<RFIDOperationMode> readModes = new TransformList<RFIDOperationMode>(dm.getReadModes()) {
				public RFIDOperationMode transform(Object object) {
					return ((RFIDReadMode)object).getEffectiveMode();
				};
			};

			RFIDOperationMode next = null;
			int count = readModes.size();
			// Tries at most as many steps as there are modes. With modes [A, B, C], current A and
			// allowed [C], the loop skips B and stops at C. If no mode is allowed, the loop ends
			// with next equal to readMode, so nothing changes.
			while(count-- > 0) {
				next = ListUtil.getNextWithOverflow(readModes, readMode);
				
				if(allowedModes == null || allowedModes.contains(next)) {
					break;
				}
				else {
					readMode = next;
				}
			}

			// No configured read modes leaves next null; the error is logged, and the finally
			// block still restarts the device.
			if(next == null) {
				log.error("Unable to find next read mode from: "+readMode);
				return;	
			}
			
			// readMode has been moved past every skipped mode by now, so this compares with the
			// last mode tried, not with the device's original mode.
			if(!next.equals(readMode)) {

				if(d instanceof DeviceSetter) {
					((DeviceSetter)d).setActiveReadMode(next);
				}
			}
		} finally {
			if(restart) {
				d.start();;
			}
		}	
	}
	


	/**
	 * Activates newMode if the active device mode lists it, and throws DeviceException 3
	 * otherwise. A started device is stopped first and started again in finally, even after that
	 * exception.
	 */
	public static void switchReadMode(Device d, RFIDOperationMode newMode) throws IOException, DeviceException {
		boolean restart = d.isStarted();
		try {
            if(restart) {
                d.stop();
            }
			String devMode = d.getActiveDeviceMode();

			SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(d.getSpec());
			DeviceMode dm = sm.getDeviceModeForId(devMode);

			List<RFIDOperationMode> readModes = new TransformList<RFIDOperationMode>(dm.getReadModes()) {
				public RFIDOperationMode transform(Object object) {
					return ((RFIDReadMode)object).getEffectiveMode();
				};
			};

			boolean allowed = false;
			for (RFIDOperationMode r : readModes) {
				// Compared by identity against each effective mode.
				if(r == newMode) {
					allowed = true;
					break;
				}
			}

			if(!allowed) {
				throw new DeviceException(3, "Device["+d.getID()+"] Device mode["+devMode+"] does not support read mode: "+newMode); 
			}
			
			if(!newMode.equals(d.getActiveReadMode())) {
				if(d instanceof DeviceSetter) {
					((DeviceSetter)d).setActiveReadMode(newMode);
				}
			}
		} finally {
			if(restart) {
				d.start();;
			}
		}
	}
	
	/**
	 * Activates newMode when the spec's system mode has a device mode with that ID, and throws
	 * DeviceException 11 otherwise. The device is restarted in finally whenever it was started.
	 */
	public static void switchDeviceMode(Device d, String newMode) throws IOException, DeviceException {
		boolean restart = d.isStarted();
		try {
            if(restart) {
                d.stop();
            }
			String devMode = d.getActiveDeviceMode();


			SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(d.getSpec());
			Collection<String> devModes = sm.getDeviceModeIds();

			if(!devModes.contains(newMode)) {
				throw new DeviceException(11, "Device["+d.getID()+"] Device mode["+devMode+"] does not exist in system mode: "+sm.getID()); 
			}

			if(!devMode.equals(newMode.toString())) {
				if(d instanceof DeviceSetter) {
					((DeviceSetter)d).setActiveDeviceMode(newMode);
				}
			}
		} finally {
			if(restart) {
				d.start();;
			}
		}
	}
	
	public static void switchDeviceMode(Device d, List<String> allowedModes) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	

	/**
	 * Formats the alarm text as "[deviceId][code] msg" plus the fixed notice: device R1, code 5
	 * and "Low power" give "[R1][5] Low power. This alarm will be...".
	 */
	public static void generateError(AlarmCode alarmCode, AlarmLevel warn, Device d, String msg, int code) {
		String message = "["+d.getID()+"]["+code+"] "+msg+". This alarm will be automatically disabled in 60 minutes";
		AlarmUtil.fireAlarm(alarmCode, warn, message);
	}
	
	
	/**
	 * Renders a method as its name plus one "param" child for each parameter type, in declaration
	 * order.
	 */
	private static class MethodMarshallable extends AbstractXMLMarshallable {

		private Method m;
		public MethodMarshallable(Method m) {
			this.m = m;
		}
		@Override
		public Map toXMap() {
			Map result = super.toXMap();

			result.put("name", m.getName());
			Map mm = new HashMap();
			for(Class<?> param: m.getParameterTypes()){
				if(param.isArray()) {
					Class<?> ct = param.getComponentType();
					// Arrays print their component type with "[]" appended: String[] becomes
					// "class java.lang.String[]", int[] becomes "int[]".
					XMapUtil.addMultipleChild(mm, "param", ct.toString()+"[]");
				}
				else {
					XMapUtil.addMultipleChild(mm, "param", param.toString());
				}
			}
			// A method with no parameters gets no params element at all.
			if(mm.size() > 0) {
				result.put("params", mm);
			}
			return result;
		}
	}
	/**
	 * Copies the spec's family, family code, version major and minor, and firmware version and
	 * revision into string entries.
	 */
	private static class DeviceSpecMarshallable extends AbstractXMLMarshallable {

		private DeviceSpec spec;
		public DeviceSpecMarshallable(DeviceSpec spec) {
			this.spec =  spec;
		}
		@Override
		public Map toXMap() {
			Map result = super.toXMap();
			
			XMLMarshallableUtil.setString(result, "name", spec.getFamily());
			XMLMarshallableUtil.setString(result, "code", spec.getFamilyCode());
			XMLMarshallableUtil.setString(result, "version-major", spec.getVersion().getMajor());
			XMLMarshallableUtil.setString(result, "version-minor", spec.getVersion().getMinor());
			XMLMarshallableUtil.setString(result, "firmware-version", spec.getFirmware().getVersion());
			XMLMarshallableUtil.setString(result, "firmware-revision", spec.getFirmware().getMinorRevision());

			return result;
			
		}
	}
	private static class RFIDReadModeMarshallable extends AbstractXMLMarshallable {

		private RFIDReadMode mode;
		public RFIDReadModeMarshallable(RFIDReadMode mode) {
			this.mode =  mode;
		}
		@Override
		public Map toXMap() {
			Map result = super.toXMap();
			result.put("name", mode.getMode().toString());
			return result;
		}
	}
	/**
	 * Renders a device mode by its ID and lists each of its read modes through DeviceUtil.toXML.
	 */
	private static class DeviceModeMarshallable extends AbstractXMLMarshallable {

		private DeviceMode mode;
		public DeviceModeMarshallable(DeviceMode mode) {
			this.mode =  mode;
		}
		@Override
		public Map toXMap() {
			Map result = super.toXMap();
			result.put("name", mode.getID());
			List l = new ArrayList();
			for(RFIDReadMode m : mode.getReadModes()){
				l.add(DeviceUtil.toXML(m));
			}
			XMLMarshallableUtil.setList(result, "readModes", l, "readMode", false);
			return result;
		}
	}

	/**
	 * Renders a device's ID and status. The errors and messages elements are added only when their
	 * lists are not empty.
	 */
	private static class DeviceStatusMarshallable extends AbstractXMLMarshallable {

		private DeviceStatus ds;
		private Device d;
		public DeviceStatusMarshallable(Device d, DeviceStatus m) {
			this.ds = m;
			this.d = d;
		}
		@Override
		public Map toXMap() {
			Map result = super.toXMap();
			result.put("id", d.getID());
			result.put("status", ds.getStatus().toString());
			if(ds.getErrorMessages().size() > 0) {
				Map mm = new HashMap();
				for(String s : ds.getErrorMessages()) {
					XMapUtil.addMultipleChild(mm, "error", s);
				}
				result.put("errors", mm);
			}
			if(ds.getInfoMessages().size() > 0) {
				Map mm = new HashMap();
				for(String s : ds.getInfoMessages()) {
					XMapUtil.addMultipleChild(mm, "message", s);
				}
				result.put("messages", mm);
			}
			return result;
		}
	}
	
	/**
	 * Computes the plain string fields in its constructor and the nested objects in toXMap. Those
	 * nested objects, and the extended sections, are therefore read from the device at XML time,
	 * not at construction.
	 */
	private static class NiceDeviceMarshallable extends AbstractXMLMarshallable {

		private Device device;
		private Map<String, String> parameters = new LinkedHashMap<String, String>();
		private boolean extended;
		public NiceDeviceMarshallable(Device device, boolean extended) {
			this.device = device;
			this.extended = extended;

			String ip = null;
			String mac = null;
			// A serial reader takes its address from the separate network device, or its device
			// name when there is none; with native MAC off it then uses that network device's MAC,
			// or "". Other readers use their own network device for both, and must have one.
			if(device.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
				if(USE_NATIVE_MAC) {
					mac = NetworkUtil.toFormattedString(device.getMac(), true);
					if(device.getNetworkDevice() != null) {
						ip = NetworkUtil.addressToString(device.getNetworkDevice().getNetwork().getAddress());
					}
					else{
						ip = ((SerialNetworkDevice)device.getReaderNetworkDevice()).getDevice();
					}
				}
				else {
					if(device.getNetworkDevice() != null) {
						ip = NetworkUtil.addressToString(device.getNetworkDevice().getNetwork().getAddress());
						mac = NetworkUtil.toFormattedString(device.getNetworkDevice().getNetwork().getMacAddress(), true);
					}
					else{
						ip = ((SerialNetworkDevice)device.getReaderNetworkDevice()).getDevice();
						mac = "";
					}
				}
			}
			else {
				ip = NetworkUtil.addressToString(device.getReaderNetworkDevice().getNetwork().getAddress());
				if(USE_NATIVE_MAC) {
					mac = NetworkUtil.toFormattedString(device.getMac(), true);
				}
				else {
					mac = NetworkUtil.toFormattedString(device.getReaderNetworkDevice().getNetwork().getMacAddress(), true);
				}
			}
			
			parameters.put("id", device.getID());
			parameters.put("ip", ip);
			parameters.put("mac", mac);
			parameters.put("serial", device.getSerial());
			parameters.put("family", device.getSpec().getFamily());
			parameters.put("code", device.getSpec().getCompactCodeWithoutRevision() + " ("+device.getSpec().getCode()+")");
			parameters.put("techSeries", device.getSpec().getTechSeries());
			parameters.put("revision", device.getSpec().getVersion().getMinor());
			
			DeviceMode dm = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(device);
			// A device with no device mode in the runtime configuration gets an empty string, not
			// a missing entry.
			if(dm == null) {
				parameters.put("activeDeviceMode", "");
			}
			else {
				parameters.put("activeDeviceMode", dm.getID());
			}
			RFIDReadMode rMode = device.getReadMode();
			parameters.put("activeReadMode", rMode != null? rMode.getMode().toString() : "");
			parameters.put("isAlive", Boolean.toString(AliveStatus.Status.ALIVE.equals(DeviceManager.getGlobal().getMonitor().getStatusForDevice(device).getStatus())));
			parameters.put("status", DeviceManager.getGlobal().getMonitor().getRunningMode(device).getStatus().toString());
			long lastSeen = DeviceUtil.lastSeen(device);
			// -1 is the monitor's value for a device never seen; it is shown as NEVER_SEEN instead
			// of a date.
			if(lastSeen != -1) {
				parameters.put("lastSeen", DateUtil.toNiceDateString(new Date(lastSeen), "yyyyMMdd HHmm.ss"));
			}
			else {
				parameters.put("lastSeen", "NEVER_SEEN");
			}


		}

		@Override
		public Map toXMap() {
			Map result = super.toXMap();

			for (String key : parameters.keySet()) {
				XMLMarshallableUtil.setString(result, key, parameters.get(key));
			}
			XMLMarshallableUtil.setObject(result, "spec", device.getSpec());
			XMLMarshallableUtil.setObject(result, "firmware", device.getVersion());
			XMLMarshallableUtil.setObject(result, "rf-firmware", device.getReader().getFirmware());
			// The same list is refilled for device modes, operations and sensors in turn.
			if(extended) {
                List<XMLMarshallable> l = new ArrayList<XMLMarshallable>();
                // A device on the ignore-system-configuration list gets an empty deviceModes list.
                if(!ignoreSystemConfiguration(device)) {
                    SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(device.getSpec());
                    if(sm != null) {
                        for(DeviceMode mode : sm.getDeviceModes()) {
                            l.add(DeviceUtil.toXML(mode));
                        }
                    }

                }
				XMLMarshallableUtil.setList(result, "deviceModes", l, "deviceMode", false);
				XMLMarshallableUtil.setObject(result, "location", device.getLocation());
				Map params = null;
				try {
					params = ParamUtil.toNiceXML(DeviceParam.class, device);
				} catch (ParamException e) {
					log.error("", e);
				}
				result.put("params", params);
				XMLMarshallableUtil.setObject(result, "reader", device.getReader());
				XMLMarshallableUtil.setObject(result, "MCU", device.getMCU());
				l.clear();
				for(List<Method> mm : device.getSupportedOperations().values())
				{
					for(Method m : mm){
						l.add(DeviceUtil.toXML(m));
					}
				}
				XMLMarshallableUtil.setList(result, "operations", l, "operation", false);
				l.clear();
				for(Sensor s : device.getSupportedSensors())
				{
					// Every supported sensor must be an XMLMarshallable, or this cast throws
					// ClassCastException.
					l.add((XMLMarshallable)s);
				}
				XMLMarshallableUtil.setList(result, "sensors", l, "sensor", false);
			}

			return result;
		}
	}
	/**
	 * Returns the GPI lines of an ADRD_M4_100_GPITrigger, joined by separator. It takes the lines
	 * whose status is true, or the last active lines when none is true. Other triggers give "".
	 * The device must be a DeviceSetter, or the cast throws.
	 */
	public static String getActiveGPIsForSeries100(Device device, String separator) throws Exception {
			String lines = "";
			ReadTrigger trigger = ((DeviceSetter)device).getEffectiveTrigger();
			if(trigger != null && (trigger instanceof ADRD_M4_100_GPITrigger)) {
				Map<Integer, Boolean> status = ((ADRD_M4_100_GPITrigger)trigger).getGPIStatus();
				boolean useLast = true;
				for (Integer line : status.keySet()) {
					if(status.get(line)) {
						lines += line + separator;
						useLast = false;
					}
				}
				if(useLast) {
					Collection<Integer> actives = ((ADRD_M4_100_GPITrigger)trigger).getLastActiveGPI();
					for (Integer line : actives) {
						lines += line + separator;
					}
				}
				// Drops the one trailing character left by the joining: status {1: true, 3: true}
				// with "," gives "1,3," and then "1,3".
				if(lines.length() > 1) {
					lines = lines.substring(0, lines.length()-1);
				}
			}
			return lines;
	}
	
    /**
     * Takes the first device in the management collection's iteration order, or null when none is
     * registered.
     */
    public static String getFirstDeviceID() {
        Iterator<? extends Device> it = DeviceUtil.getAllDevices().iterator();
        if(it.hasNext()) {
            return it.next().getID();
        }
            
        return null;
    }

	public static Inventory createInventory(String deviceId, List<ReadEvent> reads, Inventory.Type type, long time) {
		return WelmevioObjectFactory.getGlobal().createInventory(deviceId, reads, type, time);
	}

	/**
	 * Replaces the reads of inv with reads, in place, and returns inv. A LocatedTagData (a read
	 * placed by a resolver) stands for inv's read of its EPC, which takes its location.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Inventory updateInventory(Inventory inv, Collection reads) throws InventoryException {
		List<ReadEvent> l = new ArrayList<ReadEvent>();
		// A LocatedTagData whose EPC has no read in inv is dropped; any other element must be a
		// ReadEvent, or the cast throws.
		for (Object o : reads) {
			if (o instanceof LocatedTagData) {
				ReadEvent re = inv.getItems().get(((LocatedTagData) o).getEPC());
				if (re == null)
					continue;
				((ReadEventSetter) re).setLocatedData((LocatedTagData) o);
				o = re;
			}
			l.add((ReadEvent) o);
		}
		((InventorySetter) inv).setItems(l, true);
		return inv;
	}

	/**
	 * The device event of a reader event on inv: TAG_READ for reads, DEVICE_INFO for a parameter
	 * change and DEVICE_ERROR otherwise.
	 */
	public static InventoryEvent createEvent(String deviceId, RFIDDeviceCallback.Event.EventType type, Inventory inv) {
		DefaultInventoryEvent event = new DefaultInventoryEvent();
		event.setDeviceId(deviceId);
		event.setInventory(inv);
		// TAG_READ and PARAM_CHANGE are the only two types mapped by name; every other type, and
		// null, becomes DEVICE_ERROR.
		event.setType(type == RFIDDeviceCallback.Event.EventType.TAG_READ ? DeviceEvent.EventType.TAG_READ
				: type == RFIDDeviceCallback.Event.EventType.PARAM_CHANGE ? DeviceEvent.EventType.DEVICE_INFO : DeviceEvent.EventType.DEVICE_ERROR);
		return event;
	}
}
