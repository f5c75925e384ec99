package com.welmevio.spec.model;

import java.util.List;

import com.welmevio.util.DataSet;

/** Result of a reader calibration: RSSI samples, spurious EPCs and EPCs read with low RSSI. */
public class Calibration {

	public DataSet rssi;
	public List<String> spurious;
	public List<String> lowLevelRssi;
}
