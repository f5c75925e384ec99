package com.welmevio.util;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.device.DeviceSpec;

import java.util.Collection;

/**
 * Set of helping functions that assists to work with internal Welmevio 
 * sensors implementation
 *
 */
public class SensorUtil {

	/**
	 * Retrieves a {@link Sensor} object from a list by his id given 
	 * as parameter
	 * 
	 * @param sensorId
	 * @param sensors
	 * @return
	 */
	public static Sensor sensorById(String sensorId, Collection<Sensor> sensors) {
		// Returns the first sensor whose id matches, or null if none does. A null sensorId throws
		// NullPointerException.
		for (Sensor s : sensors) {
			if (sensorId.equals(s.getId())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Retrieves a {@link Sensor} object from a list by his sensor type
	 * given as parameter
	 * 
	 * @param sensorType
	 * @param sensors
	 * @return
	 */
	public static Sensor sensorByType(String sensorType, Collection<Sensor> sensors) {
		// Compares against the string form of each sensor's type, so the text must match it
		// exactly, including case.
		for (Sensor s : sensors) {
			if (sensorType.equals(s.getType().toString())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Retrieves a {@link Sensor} object from a list by his sensor type
	 * given as parameter
	 * 
	 * @param sensorType
	 * @param sensors
	 * @return
	 */
	public static Sensor sensorByType(Sensor.SENSOR_TYPE sensorType, Collection<Sensor> sensors) {
		for (Sensor s : sensors) {
			if (sensorType.equals(s.getType())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Return a String representation for a sensor error code.
	 * 
	 * @param errorCode
	 * @return 
	 */
	public static String getStringErrorCode(Sensor sensor, int errorCode) {
		String ret = "";
		if (errorCode == 0) {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_OK";
		}
		else if ((errorCode & (1 << 0)) > 0) {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_ERROR_RECOVERED";
		}
		else if ((errorCode & (1 << 5)) > 0) {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_ERROR_INVALID_DATA";
		}
		else if ((errorCode & (1 << 3)) > 0) {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_ERROR_IO_PORT_NOT_FOUND";
		}
		else if ((errorCode & (1 << 4)) > 0) {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_ERROR_IO_PORT_IN_USE_OR_NOT_ENOUGH_PRIVILEGES";
		}
		else if ((errorCode & (1 << 2)) > 0) {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_ERROR_IO";
		}
		else {
			ret += "SENSOR_" + sensor.getSensorCalculator().getType() + "_UNKNOWN_ERROR";
		}
		return ret;
	}

	/**
	 * A BeanShell calculation with scripting enabled converts the reading itself. Otherwise the
	 * chip type selects the conversion. A script failure returns NaN at once, before the
	 * two-decimal rounding.
	 */
	public static float convert(Sensor sensor, float measure, DeviceSpec spec) {
		float ret = Float.NaN;
		boolean useInternalCalc = false;
		if (sensor.getSensorCalculator() instanceof BeanShellSensorCalculation) {
			useInternalCalc = ((BeanShellSensorCalculation)sensor.getSensorCalculator()).useBeanShell();
		}
		if (useInternalCalc) {
			try {
				ret = (float) sensor.getSensorCalculator().getMeasure(measure);
			}
			catch (Exception e) {
				e.printStackTrace();
				return Float.NaN;
			}
		}
		else {
			//Convert volts to degrees
			if (SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___3_3V.equals(sensor.getSensorCalculator().getType()) ||
					SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___2_5V.equals(sensor.getSensorCalculator().getType()) ||
					SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___1_8V.equals(sensor.getSensorCalculator().getType())) {

				ret = ADRDUtil.volts2degrees(measure, sensor, spec);
			}
			//Convert volts to lux
			else if (SensorCalculation.CHIP_TYPE.LIGHT_APDS_9007_020__3_3V.equals(sensor.getSensorCalculator().getType()) ||
					SensorCalculation.CHIP_TYPE.LIGHT_APDS_9007_020__2_5V.equals(sensor.getSensorCalculator().getType()) ||
					SensorCalculation.CHIP_TYPE.LIGHT_APDS_9007_020__1_8V.equals(sensor.getSensorCalculator().getType())) {

				ret =  ADRDUtil.volts2lux(measure, sensor, spec);	
			}
			//Convert volts to RH
			else if (SensorCalculation.CHIP_TYPE.HUMIDITY_HIH_5030_001.equals(sensor.getSensorCalculator().getType())) {
				ret = ADRDUtil.volts2rh(measure, sensor, spec);
			}
			// Measure voltage
			else if (SensorCalculation.CHIP_TYPE.VOLTAGE_POE_BAS40_04___1_8V.equals(sensor.getSensorCalculator().getType()) ||
					SensorCalculation.CHIP_TYPE.VOLTAGE_VCC_BAS40_04___1_8V.equals(sensor.getSensorCalculator().getType()) ||
					SensorCalculation.CHIP_TYPE.VOLTAGE_BATTERY_BAS40_04___1_8V.equals(sensor.getSensorCalculator().getType())) {
				
				ret = ADRDUtil.volts2Volts(measure, sensor, spec);
			}
			// No calculation needed
			else if (SensorCalculation.CHIP_TYPE.SONAR_MB1000.equals(sensor.getSensorCalculator().getType())) {
				ret = measure;
			}
			else {
				// Chip types not listed above use the calculator's own measure.
				ret = (float) sensor.getSensorCalculator().getMeasure(measure);
			}
		}
		//Returns with 2 decimal precision
		return MathUtil.roundTwoDecimals(ret);
	}
}
