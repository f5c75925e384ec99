/*
 * Sensor feature that reads a float value from a firmware register of the ADRD_C_Module reader.
 * onInit and fromXMap both rebuild the exposed SensorImpl from the sensor type, calculation chip
 * and id, so getSensor reflects whichever ran last. toXMap and fromXMap carry the type, chip and
 * id.
 */
package com.welmevio.mcu.impl.adrdc20;

import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.SensorFeature;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class ADRD_C4_20SensorFeature extends ADRD_C4_20FeatureSupport
		implements SensorFeature {

	protected Sensor sensor;
	protected String id;
	protected Sensor.SENSOR_TYPE sensorType;
	protected SensorCalculation sensorChip;
	protected int registerAddress;

	public ADRD_C4_20SensorFeature() {
		super(MCUFeature.Type.SENSOR);
	}

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		sensorType = EnumUtil.getEnumForString(
				Sensor.SENSOR_TYPE.class, ch.getString("sensorType"));
		sensorChip = (SensorCalculation) ch.getObject("chip");
		// When "registerAddress" is not configured, this built-in default register is used.
		registerAddress = ch.getInt("registerAddress", 0xb0a);
		id = ch.getString("id");
		// With no configured id, the sensor type string becomes the id, so an unnamed sensor is
		// still identified by its type.
		if (ObjectHelper.isVoid(id))
			id = ch.getString("sensorType");
		sensor = new SensorImpl(id, sensorType, sensorChip);
	}

	public Object execute(Map<String, Object> parameters) throws MCUException {
		// Reads the reader field directly and ignores the parameters, so setReader must run first.
		// Any failure, including a missing reader, is reported as MCUException code 5 without the
		// cause.
		try {
			return new Float(reader.getIndy().readFWRegister(
					registerAddress));
		} catch (Exception e) {
			throw new MCUException(5);
		}
	}

	public void stop() throws MCUException {
	}

	public String[] getParameters() {
		return new String[0];
	}

	public Object[] getOptions(String parameter) {
		return new Object[0];
	}

	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setEnum(m, "sensorType", sensorType);
		XMLMarshallableUtil.setObject(m, "chip", sensorChip);
		XMLMarshallableUtil.setString(m, "id", id);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		sensorType = XMLMarshallableUtil
				.getEnum(m, "sensorType", Sensor.SENSOR_TYPE.class);
		sensorChip = (SensorCalculation) XMLMarshallableUtil
				.getObject(m, "chip");
		id = XMLMarshallableUtil.getString(m, "id");
		// The sensor object is replaced, so a reference taken earlier from getSensor stays on the
		// old values.
		sensor = new SensorImpl(id, sensorType, sensorChip);
	}

	/**
	 * @see com.welmevio.spec.mcu.SensorFeature#getSensor()
	 */
	public Sensor getSensor() {
		return sensor;
	}

}
