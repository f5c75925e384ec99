/*
 * Shared base for NXP read modes that poll the reader directly instead of reacting to reader
 * callbacks. isCompatible() checks for a ThingMagicOEM reader with no multiplexers and only then
 * stores the reader. start() then initializes that reader before setting running. onInit and
 * fromXMap fill the chip, onTime and offTime settings that subclasses use.
 */
package com.welmevio.device.impl;

import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.tree.TreeNode;

import java.io.IOException;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Implementation of NXP types RF operation modes. 
 * It reads asynchronously with times ON and OFF time set with onTime and offTime.
 * 
 *
 */
public abstract class NXPReadMode extends AsynchReadMode {

	protected RFIDReader reader;

	protected String chip;

	/**
	 * Pause flag read by subclass worker threads.
	 */
	protected boolean stop=false; 
	
	public NXPReadMode(RFIDOperationMode mode) {
		super(mode);
	}

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch=getConfigurationHelper();
		chip=ch.getString("chip","g2il");
		// onTime is bounded by 50 and 500 and offTime by 0 and 100 through MathUtil.limit;
		// onTime's default of 600 lies above its upper bound.
		onTime=MathUtil.limit(ch.getInt("onTime",600),50,500);
		offTime=MathUtil.limit(ch.getInt("offTime",30),0,100);
	}

	@Override
	public void isCompatible() throws DeviceException {
		if (!(device.getReader() instanceof ThingMagicOEM)) {
			String msg="Invalid RFID reader. This read mode requires AdvanReader-m-x based reader. Please use an alternate reading mode.";
			log.warn(msg);
			throw new DeviceException(9,msg);
		}
		// The antenna tree is read from the device cache; any mux level rejects the mode with the
		// same code 9 as a wrong reader.
		int muxLevels=AntennaStructureUtil.getMuxLevels((TreeNode)DeviceUtil.getCache(device).get("ANTENNA_TREE"));
		if (muxLevels > 0) {
			String msg="Invalid RFID reader. This read mode does not work when muxs are connected.";
			log.warn(msg);
			throw new DeviceException(9,msg);			
		}
		// Assigned only after both checks pass; start() uses this field, so isCompatible() has to
		// run first.
		reader=device.getReader();
	}
	
	@Override
	public void callback(RFIDDeviceCallback.Event event) {
		// These modes drive ops themselves, so any reader event is only logged.
		log.warn("NXP Read nodes should never receive reader notifications. Received event: " + event);
	}
		
	/**
	 * Does nothing here; subclasses that run a worker thread override it to pause that thread.
	 */
	@Override
	public void stopReader(RFIDReader reader) throws Exception {
		
	}
	
	@Override
	public void start() throws DeviceException  {
		try {
			if ("0.0.0.0".equals(reader.getIP())) {
				reader.setIP(device.getRFReaderIP());
			}
			initReader(reader);
			// The device is reported as seen only when init() returns true; a false result still
			// leads to running being set below.
			if (reader.init()) {
				DeviceManager.getGlobal().getMonitor().reportSeen(device);
				log.info("Device[" + device.getID() + "] RF operation started with mode: " + toString());
			}
		} catch (IOException e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID() + "] error starting device: " + msg);
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			AdvanNetUtil.getStatus()
					.addMessage(
							AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, device,
									"IO Error (" + msg + ") accessing device: " + device.getID(), e),
							true, 0);
			// Both failure paths post a status message and rethrow unchecked, so running is left
			// unchanged.
			throw new RuntimeException(e);
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID() + "] error starting device: " + msg, e);
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
					device, "Unknown error (" + msg + ") at device: " + device.getID(), e), true, 0);
			throw new RuntimeException(e);
		}
		running=true;
	}
	
	@Override
	public Map toXMap() {
		Map m=super.toXMap();
		XMLMarshallableUtil.setString(m, "chip", chip);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		chip=XMLMarshallableUtil.getString(m, "chip");
		// init() runs only after the parent's values and the chip have been read from the map.
		init();
	}	

}
