package com.welmevio.spec.device.calibrator;

public abstract class CalibratorContextExecute {
}
