/*
 * Replaces the sensor table built by ADRD_M_150 with eight fixed sensors keyed "1" to "8", unless
 * disableSensors is set. Each sensor pairs a sensor type with a BeanShellSensorCalculation for one
 * chip type. shutdown only hands off to the parent while holding this object's lock.
 */
package com.welmevio.product;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.device.DeviceException;

import java.io.IOException;

public abstract class ADRD_M_150_03 extends ADRD_M_150 {
	
	@Override
	public void onInit() 
	{
		// The parent runs first, so the table set up below replaces whatever the parent put into
		// sensors rather than being overwritten by it.
		super.onInit();
		getConfigurationHelper();
		
		if ( !disableSensors ) {
			// Clearing drops every key the parent added, so only these eight ids remain
			// afterwards.
			sensors.clear();
			sensors.put("1", new SensorImpl("1", Sensor.SENSOR_TYPE.SENSOR_BATTERY_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
			sensors.put("2", new SensorImpl("2", Sensor.SENSOR_TYPE.SENSOR_AUX_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___2_5V)));
			sensors.put("3", new SensorImpl("3", Sensor.SENSOR_TYPE.SENSOR_POE_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___2_5V)));
			sensors.put("4", new SensorImpl("4", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
			sensors.put("5", new SensorImpl("5", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_BATTERY_BAS40_04___1_8V)));
			sensors.put("6", new SensorImpl("6", Sensor.SENSOR_TYPE.SENSOR_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_STEINHART_HART)));
			sensors.put("7", new SensorImpl("7", Sensor.SENSOR_TYPE.SENSOR_LIGHT, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.LIGHT_APDS_9007_020__2_5V)));
			sensors.put("8", new SensorImpl("8", Sensor.SENSOR_TYPE.SENSOR_HUMIDITY, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.HUMIDITY_HIH_5030_001)));
		}
	}
	
	/**
	 * Adds only synchronized, so callers hold this object's lock while the parent's shutdown runs.
	 */
	@Override
	public synchronized void shutdown() throws IOException, DeviceException {
		super.shutdown();
	}
}
