package com.welmevio.spec.device.calibrator;

/**
 * Settings handed to a calibration run.
 */
public interface CalibrationContext {
}
