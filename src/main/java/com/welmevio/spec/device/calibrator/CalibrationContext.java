package com.welmevio.spec.device.calibrator;

public interface CalibrationContext {
}
