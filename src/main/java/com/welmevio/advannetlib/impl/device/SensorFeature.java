/*
 * Reads a numeric sensor value from the device with a READ request and builds a Sensor object for
 * the feature from its configuration. getValue passes the feature number under NUMBER, and
 * transform converts the reply's result entry to a Double. fromXMap runs the common feature
 * parsing and then creates the Sensor.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.HashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Used to read sensor values from the device.
 */
public class SensorFeature extends FeatureSupport {

	/**
	 * The sensor owner of this feature and which will return an associated value
	 * to the feature.
	 */
	private Sensor sensor;
	
	public SensorFeature(Device device) {
		super(device);
	}

	public Object execute() throws DeviceException {
		// Passes null parameters, so createURL appends nothing for them, and the result is still
		// the Double from transform.
		return this.execute(null);
	}
	
	public double getValue() throws DeviceException {
		Map<String, Object> _innerParams = new HashMap<String, Object>();
		_innerParams.put("NUMBER", this.getFeatureNumber());
		return (Double)super.execute(_innerParams);
	}
	
	@Override
	protected Object transform(Map result) throws DeviceException {
		try {
			// Any conversion failure becomes RESULT_OPTION_NOT_DEFINED, and the original cause is
			// dropped.
			return ObjectHelper.figureOutDouble(result.get("result"), -1D, true);
		} catch (Exception e) {
			throw new DeviceException(this.device, AdvanNetConstants.ERROR.RESULT_OPTION_NOT_DEFINED);
		}
	}

	@Override
	protected RESTService.Operation getOperationType() {
		return RESTService.Operation.READ;
	}

	public Sensor getSensor() {
		return sensor;
	}
	
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// Runs first so that id is set before it is used to create the sensor below.
		super.fromXMap(m);
		Sensor.SENSOR_TYPE sensorType = XMLMarshallableUtil.getEnum(m, "sensorType", Sensor.SENSOR_TYPE.class);
		SensorCalculation sc = (SensorCalculation) XMLMarshallableUtil.getObject(m, "chip");
		// The sensor is rebuilt and replaced on every fromXMap call.
		this.sensor = WelmevioObjectFactory.getGlobal().createSensor(id, sensorType, sc);
	}
	
}
