package com.welmevio.os.io;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Turns the raw reading of a sensor chip into the measured magnitude.
 */
public interface SensorCalculation extends XMLMarshallable {

	/** The sensor chips, with their supply voltage where it changes the formula. */
	public static enum CHIP_TYPE {
		OTHER,
		RFID_CHIP,
		SONAR_MB1000,
		HUMIDITY_HIH_5030_001,
		LIGHT_APDS_9007_020__1_8V,
		LIGHT_APDS_9007_020__2_5V,
		LIGHT_APDS_9007_020__3_3V,
		TMP_LM60CIM3___1_8V,
		TMP_LM60CIM3___2_5V,
		TMP_LM60CIM3___3_3V,
		VOLTAGE_BATTERY_BAS40_04___1_8V,
		VOLTAGE_POE_BAS40_04___1_8V,
		VOLTAGE_VCC_BAS40_04___1_8V,
		VOLTAGE_RESISTORS,
		VOLTAGE_STEINHART_HART
	}

	CHIP_TYPE getType();

	double getMeasure(double raw);
}
