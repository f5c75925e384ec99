package com.welmevio.spec.device.calibrator;

import java.util.HashSet;
import java.util.Set;

import com.welmevio.spec.device.Device;

/**
 * Tells whether a calibration is running on a device.
 */
public class CalibratorContextUtil {

	private static final Set<String> running = new HashSet<String>();

	private CalibratorContextUtil() {
	}

	public static synchronized boolean hasContext(Device d) {
		return running.contains(d.getID());
	}

	/** Marks the device as calibrating; false when it already was. */
	static synchronized boolean enter(Device d) {
		return running.add(d.getID());
	}

	static synchronized void leave(Device d) {
		running.remove(d.getID());
	}
}
