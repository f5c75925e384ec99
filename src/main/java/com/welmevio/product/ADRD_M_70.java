/*
 * Device class on ADRD_200Support with six sensors keyed "1" and "3" to "7", where sensor "7" is
 * read as the reader parameter RF_CHIP_TEMP instead of through sensor(id). gpioAll and sensorAll
 * both walk getSupportedSensors and key each value as type_id. gpioAll also appends input and
 * output flags numbered from 1 and checks the connection first.
 */
package com.welmevio.product;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.reader.ReaderParam;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ADRD_M_70 extends ADRD_200Support
{
	@Override
	public void onInit() 
	{
		super.onInit();
		getConfigurationHelper();
		
		if ( !disableSensors ) {
			// Key "2" is not registered on this model.
			sensors.clear();
			sensors.put("1", new SensorImpl("1", Sensor.SENSOR_TYPE.SENSOR_CONSUMPTION, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___1_8V)));
			sensors.put("3", new SensorImpl("3", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
			sensors.put("4", new SensorImpl("4", Sensor.SENSOR_TYPE.SENSOR_POE_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_POE_BAS40_04___1_8V)));
			sensors.put("5", new SensorImpl("5", Sensor.SENSOR_TYPE.SENSOR_5VCC_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_VCC_BAS40_04___1_8V)));
			sensors.put("6", new SensorImpl("6", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
			sensors.put("7", new SensorImpl("7", Sensor.SENSOR_TYPE.SENSOR_IC_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.RFID_CHIP)));
		}
	}
	
	@Override
	protected String getGPIOType() {
		return "ADRD_M_70_GPIO";
	}
	
	@Override
	public Map<String, Object> gpioAll() throws DeviceException {
		// Runs before the try block, so anything it throws reaches the caller unwrapped rather
		// than as DeviceException 17.
		makeSureIsConnected();
		try {
			// Insertion order is kept: sensors first, then inputs, then outputs; for example,
			// inputs true, false, true give GPI1=true, GPI2=false, GPI3=true.
			Map<String, Object> tmp = new LinkedHashMap<String,Object>();

			for(Sensor s : getSupportedSensors()) {
				if( s.getId().equals("7") ) {
					// sensor 7 is the RFID chip's own temperature, read from the reader
					tmp.put( s.getType().toString() + "_" + s.getId(), (Integer)getParameter(ReaderParam.RF_CHIP_TEMP) );

				}
				else {
					tmp.put(s.getType().toString() + "_" + s.getId(), sensor(s.getId()));
				}
			}

			String name = "GPI";
			int index = 1;
			for(boolean b : getGPIAll()) {
				// Post-increment, so the first flag is stored under index 1 and the next call uses
				// 2.
				tmp.put(name + index++, b);
			}

			// The index is reset so outputs number from GPO1 whatever the input count was.
			name = "GPO";
			index = 1;
			for(boolean b : lastGPO) {
				tmp.put(name + index++, b);
			}

			return tmp;
		}
		catch(DeviceException e) {
			// DeviceException passes through unchanged; any other failure, such as a failed
			// Integer cast of the chip temperature, becomes DeviceException 17.
			throw e;
		}
		catch(Exception e) {
			throw new DeviceException(17, e);
		}
	}
	
	/**
	 * Same keys as the sensor part of gpioAll, but as Float values in an unordered HashMap and
	 * without the connection check.
	 */
	public Map<String, Float> sensorAll() throws DeviceException {
		try {
			Map<String, Float> tmp = new HashMap<String, Float>();

			for(Sensor s : getSupportedSensors()) {
				if( s.getId().equals("7") ) {

					Integer temp = (Integer)getParameter(ReaderParam.RF_CHIP_TEMP);
					// A null chip temperature is stored as NaN, which avoids unboxing null;
					// gpioAll stores the null Integer as is.
					if( temp == null ) {
						tmp.put(s.getType().toString() + "_" + s.getId(), Float.NaN);
					}
					else {
						tmp.put(s.getType().toString() + "_" + s.getId(), temp.floatValue());
					}
				}

				else {
					tmp.put(s.getType().toString() + "_" + s.getId(), sensor(s.getId()));	
				}
			}
			return tmp;
		}
		catch(Exception e) {
			// Every failure, DeviceException included, is rewrapped as code 17 with the original
			// as cause.
			throw new DeviceException(17, e);
		}
	}
}
