/*
 * Exposes one sensor reading as an MCU feature for an MSP430-based board. onInit reads the sensor
 * type, calculation chip and id from configuration and builds a SensorImpl, and fromXMap rebuilds
 * the same fields from a map that toXMap writes. execute refuses to run while RF is active unless
 * stopRFIfNeeded is set. It then runs the read through EnsureRFOff, which is given the device's
 * RFID semaphore, asks the reader for a raw value and converts it with the device spec.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.device.impl.DeviceSupport;
import com.welmevio.device.impl.EnsureRFOff;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.SensorUtil;

import java.util.Map;

import net.ihg.mutil.ObjectHelper;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class MSP430SensorFeature extends MSP430FeatureSupport implements SensorFeature {

	public MSP430SensorFeature() {
		super(MCUFeature.Type.SENSOR);
	}

	protected Sensor sensor;
	protected String id;
	protected Sensor.SENSOR_TYPE sensorType;
	protected SensorCalculation sensorChip;
	protected boolean stopRFIfNeeded;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		sensorType = EnumUtil.getEnumForString(
				Sensor.SENSOR_TYPE.class, ch.getString("sensorType"));

		sensorChip = (SensorCalculation) ch.getObject("chip");
		// Defaults to true when the key is absent; false makes execute fail with code 6 rather
		// than proceed while RF is on.
		stopRFIfNeeded = ch.getBoolean("stopRFIfNeeded", true);

		id = ch.getString("id");
		// When no id is configured, the raw sensorType string becomes the id, so a type configured
		// as X yields a sensor with id X.
		if (ObjectHelper.isVoid(id))
			id = ch.getString("sensorType");

		sensor = new SensorImpl(id, sensorType, sensorChip);
	}

	public void stop() throws MCUException {
	}

	public Object execute(final Map<String, Object> parameters)
			throws MCUException {

		if (!stopRFIfNeeded && DeviceUtil.isRFOn(mcu.getDevice()))
			throw new MCUException(6,
					"Device[" + mcu.getDevice().getID()
							+ "] has active RF operations.");

		try {

			return new EnsureRFOff(mcu.getDevice(),
					((DeviceSupport) mcu.getDevice()).getRFIDSemaphore()) {

				public Object run() throws Exception {

					ADRD100Support reader = getReaderParam(parameters);
					
					// The sensor is looked up by type among the device's supported sensors, so the
					// reader is asked for that sensor's id rather than the configured id field.
					Sensor s = SensorUtil.sensorByType(sensorType, mcu.getDevice().getSupportedSensors());
					
										
					if (s == null) {
						log.warn("Cannot find sensor with type: "+sensorType);
						throw new MCUException(0);
					
					}
					float f = reader.sensor(s.getId());
					
					return SensorUtil.convert(s, f, mcu.getDevice().getSpec());
				}
			}.start();
		} catch (MCUException me) {
			// Rethrown as is, so codes raised inside run(), such as 0 for an unknown sensor type,
			// are not rewrapped as code 5.
			throw me;
		} catch (RFIDReaderException e) {
			throw new MCUException(5, e);
		} catch (Exception e) {
			throw new MCUException(5, e);
		}

	}

	public String[] getParameters() {
		return new String[] {};
	}

	public Object[] getOptions(String param) {
		return new Object[] {};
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
		sensorType = XMLMarshallableUtil.getEnum(m,
				"sensorType", Sensor.SENSOR_TYPE.class);
		sensorChip = (SensorCalculation) XMLMarshallableUtil
				.getObject(m, "chip");
		// Unlike onInit, a missing id is not replaced by the type name here.
		id = XMLMarshallableUtil.getString(m, "id");
		
		sensor = new SensorImpl(id, sensorType, sensorChip);

	}

	public Sensor getSensor() {
		return sensor;
	}
}
