package com.welmevio.spec.device.calibrator;

import java.io.IOException;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;

/**
 * Measures something of a device's surroundings (e.g. the tags always in range) for its read
 * modes to use.
 */
public interface DeviceCalibrator {

	public String getId();

	/** Forgets the results of earlier calibrations. */
	public void reset();

	public CalibrationResult calibrate(Device device, CalibrationContext ctx) throws DeviceException, IOException;
}
