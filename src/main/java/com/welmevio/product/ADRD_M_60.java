/*
 * Device class on ADRD_200Support that swaps the sensor table for six fixed entries keyed "1" to
 * "6" after the parent's init, unless disableSensors is set. It also reports its own GPIO type
 * string.
 */
package com.welmevio.product;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;

public abstract class ADRD_M_60 extends ADRD_200Support
{
	@Override
	public void onInit() 
	{
		super.onInit();
		getConfigurationHelper();
		
		if ( !disableSensors ) {
			// Cleared after super.onInit so these six entries replace, rather than add to, what
			// the parent stored; keys are strings, so lookups must use "1", not 1.
			sensors.clear();
			sensors.put("1", new SensorImpl("1", Sensor.SENSOR_TYPE.SENSOR_CONSUMPTION, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___1_8V)));
			sensors.put("2", new SensorImpl("2", Sensor.SENSOR_TYPE.SENSOR_POE_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___1_8V)));
			sensors.put("3", new SensorImpl("3", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
			sensors.put("4", new SensorImpl("4", Sensor.SENSOR_TYPE.SENSOR_POE_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_POE_BAS40_04___1_8V)));
			sensors.put("5", new SensorImpl("5", Sensor.SENSOR_TYPE.SENSOR_5VCC_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_VCC_BAS40_04___1_8V)));
			sensors.put("6", new SensorImpl("6", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
		}
	}
	
	/**
	 * Fixed identifier for this model's GPIO type.
	 */
	@Override
	protected String getGPIOType() {
		return "ADRD_M_60_GPIO";
	}
}
