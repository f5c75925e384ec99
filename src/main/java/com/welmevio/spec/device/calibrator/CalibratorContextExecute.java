package com.welmevio.spec.device.calibrator;

import com.welmevio.spec.device.Device;

/**
 * Runs a calibration of a device, marking the device as calibrating while it runs so that no
 * second calibration starts on it.
 */
public abstract class CalibratorContextExecute {

	private final Device device;

	public CalibratorContextExecute(Device device) {
		this.device = device;
	}

	protected abstract Object run(Object param);

	/** Runs the calibration; returns null without running when one is already running. */
	public Object start() {
		if (!CalibratorContextUtil.enter(device)) return null;
		try {
			return run(null);
		} finally {
			CalibratorContextUtil.leave(device);
		}
	}
}
