/*
 * Declares what the agent can ask of one physical device. This covers identity and network
 * addresses, its reader, MCU and antennas, and starting, stopping and connecting. It also covers
 * read and device modes, parameters, ops, calibrators and inventories. The only body here is
 * rawInventory, which turns one inventoryX round into a SYNCHRONOUS Inventory of ReadEvents
 * through the global WelmevioObjectFactory. It needs that factory's createInventory to return an
 * InventorySetter, or the cast throws ClassCastException.
 */
package com.welmevio.spec.device;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.calibrator.DeviceCalibrator;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.FirmwareInfo;
import net.ihg.util.GenericVersion;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.InventorySetter;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.RFIDReader;

/**
 * A physical device (reader + MCU + antennas) managed by the agent.
 */
public interface Device {

	/** Where the device configuration comes from. */
	public enum DeviceConfigMode {
		/**
		 * These are the three sources getConfigMode can report; DeviceSetter.setDeviceConfig sets
		 * one of them.
		 */
		DYNAMIC, STATIC_FILE, USER_CONFIG
	}

	public String getID();

	public DeviceID getDeviceID();

	public DeviceSpec getSpec();

	public RFIDReader getReader();

	public MCU getMCU();

	public List<Antenna> getAntennas();

	public String getIP();

	public String getRFReaderIP();

	public byte[] getMac();

	public String getSerial();

	public NetworkDevice getNetworkDevice();

	public NetworkDevice getReaderNetworkDevice();

	public GenericVersion getVersion();

	public GenericVersion getConfigVersion();

	public DeviceConfigMode getConfigMode();

	public Location getLocation();

	public void start() throws IOException, DeviceException;

	public RFIDOperationMode start(RFIDOperationMode mode) throws IOException, DeviceException;

	public void stop() throws IOException, DeviceException;

	public void shutdown() throws IOException, DeviceException;

	public void shutdown(boolean force) throws IOException, DeviceException;

	public void connect() throws IOException, DeviceException;

	public boolean isStarted();

	public boolean isRunning();

	public void setID(String id);

	/**
	 * Three read-mode getters: getReadMode and getEffectiveReadMode return RFIDReadMode, while
	 * getActiveReadMode returns the RFIDOperationMode that start(mode) and
	 * DeviceSetter.setActiveReadMode also use.
	 */
	public RFIDReadMode getReadMode();

	public RFIDReadMode getEffectiveReadMode();

	public RFIDOperationMode getActiveReadMode();

	public String getActiveDeviceMode();

	public DeviceMode getDeviceMode();

	public Collection<DeviceMode> getDeviceModes();

	public Collection<Sensor> getSupportedSensors();

	public Map<String, List<Method>> getSupportedOperations();

	public Collection<String> getCalibratorsIds();

	public DeviceCalibrator getCalibrator(String calibratorId);

	public void addListener(DeviceListener listener);

	/**
	 * Both inventory methods take a set of DeviceController.ReadOptions;
	 * DeviceController.NO_CLONES is the empty set, while rawInventory passes null.
	 */
	public InventoryX inventoryX(Set<DeviceController.ReadOptions> options) throws DeviceException, IOException;

	public InventoryX inventoryCached(Set<DeviceController.ReadOptions> options) throws DeviceException, IOException;

	/** One inventory round as one ReadEvent per EPC (a stopped device gives an empty inventory). */
	public default Inventory rawInventory() throws DeviceException, IOException {
		List<ReadEvent> reads = new ArrayList<ReadEvent>();
		// Reads once with a null options set; the result may be null and is checked before use.
		InventoryX inv = inventoryX(null);
		WelmevioObjectFactory f = WelmevioObjectFactory.getGlobal();
		// When inventoryX returns null the loop is skipped and setItems gets an empty list.
		// Otherwise each TagDataX becomes tag data built from its EPC bytes, timestamp, read
		// count, RSSI, phase, frequency, antenna and two mux values, with the last two arguments
		// null. That tag data is wrapped in a ReadEvent stamped with this device's ID and IP.
		if (inv != null)
			for (TagDataX t : inv.getItems())
				reads.add(f.createReadEvent(f.createTagData(t.getEPC().createByteArray(), t.getTimestamp(), t.getReadCount(), t.getRssi(),
						t.getPhase(), t.getFreq(), t.getAntenna(), t.getMux1(), t.getMux2(), null, null), getID(), getIP()));
		// Created with an empty list and the current time, taken after the read, then filled
		// through the InventorySetter cast below.
		Inventory result = f.createInventory(getID(), new ArrayList<ReadEvent>(), Inventory.Type.SYNCHRONOUS, System.currentTimeMillis());
		try {
			// the reads of one EPC (on several antennas) become one ReadEvent
			((InventorySetter) result).setItems(reads, false);
		} catch (InventoryException e) {
			// InventoryException is not among the declared exceptions, so it is wrapped in
			// IOException with its message and cause kept.
			throw new IOException(e.getMessage(), e);
		}
		return result;
	}

	public Object executeOp(Op op) throws DeviceException;

	/**
	 * The map's key type accepts any Param subtype, such as DeviceParam, each mapped to its value.
	 */
	public Object executeOp(Op op, Map<? extends Param, Object> params) throws DeviceException;

	public Object getParameter(Param param) throws ParamException;

	public void setParameter(Param param, Object value) throws ParamException;

	/**
	 * The int and long overloads sit beside the Object form, and each declares ParamException.
	 */
	public void setParameter(Param param, int value) throws ParamException;

	public void setParameter(Param param, long value) throws ParamException;

	/**
	 * Declared to throw plain Exception, so every caller must catch or rethrow Exception.
	 */
	public Device copy() throws Exception;
}
