package com.welmevio.spec.device.calibrator;

public class CalibrationResult {
}
