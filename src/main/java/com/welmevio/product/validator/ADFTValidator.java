package com.welmevio.product.validator;

import com.welmevio.device.impl.validator.ControlTagsValidator;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.SimpleDeviceStatus;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.util.ReadEventUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ihg.util.log.ClassLog;

/**
 * Checks that the device reads the expected control tags: the inherited master tags, slaveTags for
 * every antenna except reader port 1, and optionally one tag per antenna.
 */
public class ADFTValidator extends ControlTagsValidator {
	private static final ClassLog log = ClassLog.getClassLog("ADFTValidator");
	
	private List<String> slaveTags = new ArrayList<String>();
	private List<String> allTags = new ArrayList<String>();

	/**
	 * Reads slaveTags (comma-separated EPCs) besides the inherited settings; allTags holds the
	 * master and slave tags.
	 */
	@Override
	public void onInit() {
		super.onInit();
		for (String epc : getConfigurationHelper().getString("slaveTags", "").split(",")) {
			if (epc.trim().length() > 0) {
				slaveTags.add(epc.trim());
			}
		}
		allTags.addAll(tags);
		allTags.addAll(slaveTags);
	}
	
	public DeviceStatus validate(Device device) throws IOException, DeviceException {
		boolean started = true;
		
		try {
			// Check that at least one antenna was configured
			List<Antenna> antennas = device.getAntennas();
			if (antennas.size() == 0) {
				log.warn("validate() no antennas found. Skipping validation");
				return new SimpleDeviceStatus(DeviceStatus.Status.NOT_EXECUTED, "NO_ANTENNAS_CONFIGURED");
			}

			// Records whether the device was already running, so the finally block leaves a
			// running device running.
			started = device.isStarted();
			if (!started) {
				device.start();
			}
			
			// All checks below use this one inventory snapshot.
			List<ReadEvent> l = new ArrayList(device.rawInventory().getItems().values());
			
			List<String> errors = new ArrayList<String>();
			boolean hasErrors = false;
			
			// Verify the control tags expected on the master antenna
			List<String> missing = ReadEventUtil.missingEpcs(l, tags);
			if (missing.size() > 0) {
				errors.add("[MASTER ANTENNA] MISSING_CONTROL_TAGS: " + missing);
				hasErrors = true;
			}
			
			// Check control tags for every antenna other than reader port 1 (slave antennas)
			if (antennas.size() > 1) {
				for (Antenna ac : antennas) {
					if (ac.getReaderPort() == 1) {
						continue;
					}
					
					// Verify Control tags with slave antenna: a tag counts only when this antenna read it
					missing = new ArrayList<String>();
					for (String epc : slaveTags) {
						if (!ReadEventUtil.hasOneReading(ac, l, Collections.singletonList(epc))) {
							missing.add(epc);
						}
					}
					if (missing.size() > 0) {
						errors.add("[SLAVE ANTENNA " + ac.getReaderPort() + "] MISSING_CONTROL_TAGS: " + missing);
						hasErrors = true;
					}
				}
			}
			
			if (oneTagPerAntenna) {
				for (Antenna ac : antennas) {
					if (!ReadEventUtil.hasOneReading(ac, l, allTags)) {
						errors.add("ANTENNA_MISSING_TAG: " + ac.getControllerId() + "-" + ac.getReaderPort());
						hasErrors = true;
					}
				}
			}

			// All errors are gathered before returning, so one status reports every problem.
			if (hasErrors) {
				return new SimpleDeviceStatus(DeviceStatus.Status.ERROR, errors, null);
			} else {
				return DeviceStatus.OK;
			}
		} finally {
			if (!started) {
				device.stop();
			}
		}
	}
}
