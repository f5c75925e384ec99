/*
 * Validates a device by taking one raw inventory and checking the configured control tags against
 * it. With readAllTags, every control EPC must appear; with oneTagPerAntenna, each configured
 * antenna must pass ReadEventUtil.hasOneReading. A device that is not running is started for the
 * check and stopped again in the finally block. All failures are gathered into one ERROR status,
 * and a device without antennas yields NOT_EXECUTED.
 */
package com.welmevio.device.impl.validator;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.DeviceValidator;
import com.welmevio.spec.device.SimpleDeviceStatus;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.util.ReadEventUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;

public class ControlTagsValidator extends DeviceValidatorSupport implements DeviceValidator {

	private static final ClassLog log = ClassLog.getClassLog("ControlTagsValidator");
	
	
	/**
	 * Control EPCs are trimmed and blanks are dropped, e.g. " A, ,B " becomes [A, B].
	 */
	protected List<String> tags = new ArrayList<String>();
	
	protected boolean readAllTags;
	
	protected boolean oneTagPerAntenna;
	
	/**
	 * Never assigned here, so getFilter returns null unless a subclass sets it.
	 */
	protected EpcGen2Configuration.Filter filter;
	
	/**
	 * Reads tags (comma-separated EPCs), readAllTags and oneTagPerAntenna.
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		for (String epc : ch.getString("tags", "").split(",")) {
			if (epc.trim().length() > 0)
				tags.add(epc.trim());
		}
		readAllTags = ch.getBoolean("readAllTags", false);
		oneTagPerAntenna = ch.getBoolean("oneTagPerAntenna", false);
	}
	
	
	/* (non-Javadoc)
	 * @see com.welmevio.spec.device.DeviceValidator#validate(com.welmevio.spec.device.Device)
	 */
	@Override
	public DeviceStatus validate(Device device) throws IOException, DeviceException {
		// Starts as true so the finally block does not stop the device when the method exits
		// before isStarted is checked.
		boolean started = true;
		try {
			List<Antenna> antennas = device.getAntennas();
			if(antennas.size() == 0) {
				log.warn("validate() no antennas found. Skipping validation");
				return new SimpleDeviceStatus(DeviceStatus.Status.NOT_EXECUTED, "NO_ANTENNAS_CONFIGURED");
			}
			
			started = device.isStarted();
			
			if(!started) {
				// Started only if it was not already running; the finally block stops it again
				// even when an exception is thrown.
				device.start();
			}
			
			List<ReadEvent> l = new ArrayList<ReadEvent>(device.rawInventory().getItems().values());
			
			List<String> errors = new ArrayList<String>();
			// Both checks run even if the first fails, so every problem is reported in one status.
			boolean hasErrors = false;
			
			if(this.readAllTags) {
				List<String> missing = ReadEventUtil.missingEpcs(l, this.tags);
				if(missing.size() > 0) {
					errors.add("MISSING_CONTROL_TAGS: " + missing);
					hasErrors = true;
				}
			}
			
			if(this.oneTagPerAntenna) {
				for (Antenna ac : antennas) {
					if(!ReadEventUtil.hasOneReading(ac, l, this.tags)) {
						// Identifies the antenna by controller id, reader port, mux port and
						// second mux port, joined with dashes.
						errors.add("ANTENNA_MISSING_TAG: " + ac.getControllerId() + "-" + ac.getReaderPort() + "-" + ac.getMuxPort() + "-" + ac.getMuxPort2());
						hasErrors = true;
					}
				}
			}
			
			if(hasErrors) {
				return new SimpleDeviceStatus(DeviceStatus.Status.ERROR, errors, null);
			}
			
			// default return
			return DeviceStatus.OK;
		} finally {
			if(!started) {
				device.stop();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.welmevio.spec.device.DeviceValidator#getFilter()
	 */
	@Override
	public EpcGen2Configuration.Filter getFilter() {
		return this.filter;
	}
	
	public String getId() {
		// The id is the simple class name, so all instances of one class share it.
		return this.getClass().getSimpleName();
	}
}
