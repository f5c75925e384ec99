package com.welmevio.spec.device.calibrator;

import java.util.HashMap;

/**
 * The values found by a calibration, by name (e.g. EPC_LIST).
 */
public class CalibrationResult extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
