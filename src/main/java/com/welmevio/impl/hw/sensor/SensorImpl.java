/*
 * Holds a sensor's id, its type and the SensorCalculation that converts its readings, and maps
 * them to and from an XMap. toXMap writes the class alias, id, sensor type, chip type and the
 * type's unit and unit symbol. fromXMap rebuilds the calculation as a script-less
 * BeanShellSensorCalculation of the stored chip type, so it passes readings through unchanged.
 */
package com.welmevio.impl.hw.sensor;

import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.os.io.SensorSetter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class SensorImpl implements Sensor, SensorSetter, XMLMarshallable {

	static {
		ClassFactoryManager.getGlobal().getInstance("SENSOR");
	}

	protected static ClassLog log = ClassLogFactory.getLog("[SENSOR]");

	private String id;
	/**
	 * Must be non-null before toXMap, which reads its chip type.
	 */
	private SensorCalculation chip;
	/**
	 * Must be non-null before toXMap and toString, which both read its unit.
	 */
	private SENSOR_TYPE type;
	
	public SensorImpl() {
	}

	public SensorImpl(String id, SENSOR_TYPE type, SensorCalculation chip) {
		this.id = id;
		this.type = type;
		this.chip = chip;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public SENSOR_TYPE getType() {
		return type;
	}

	@Override
	public SensorCalculation getSensorCalculator() {
		return this.chip;
	}

	@Override
	public Map toXMap() {
		Map m = new LinkedHashMap();
		// The alias is taken from the runtime class name, so a subclass is written under its own
		// alias.
		XMLMarshallableUtil.setString(m, "class",
				ClassFactoryUtil.getJavaClassnameAlias(this.getClass().getName()));
		XMLMarshallableUtil.setString(m, "sensorId", id);
		XMLMarshallableUtil.setEnum(m, "sensorType", type);
		XMLMarshallableUtil.setEnum(m, "sensorChip", chip.getType());

		// The unit and symbol are written for readers only; fromXMap does not read them back.
		XMLMarshallableUtil.setString(m, "unit", type.getUnit().toString());
		XMLMarshallableUtil.setString(m, "unit-symbol", type.getUnit().getSymbol());

		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		this.id = XMLMarshallableUtil.getString(m, "sensorId");
		SensorCalculation.CHIP_TYPE chipType = XMLMarshallableUtil.getEnum(m, "sensorChip",
				SensorCalculation.CHIP_TYPE.class);
		// The one-argument constructor loads no script, so any script the sensor had before is not
		// restored.
		this.chip = new BeanShellSensorCalculation(chipType);
		this.type = XMLMarshallableUtil.getEnum(m, "sensorType", SENSOR_TYPE.class);
	}

	public void addHiddenAttribute(String att) {
	}

	public void addHiddenAttributes(Collection<String> atts) {
	}

	@Override
	public String toString() {
		// Yields "id: " followed by the id and, in brackets, the type and its unit joined by "::".
		return "id: " + id + "[" + type + "::" + type.getUnit() + "]";
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(SENSOR_TYPE type) {
		this.type = type;
	}

	public void setChip(SensorCalculation chip) {
		this.chip = chip;
	}
}
