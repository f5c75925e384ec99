/*
 * Base of the conditions that pair an attribute name with a text value; Equals and NotEquals add
 * nothing but their type. key and value come from the settings in onInit or from a map in
 * fromXMap. toXMap writes them back under the same names, together with the concrete class name.
 */
package net.ihg.framework.condition;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Compares the attribute named key of an object with value.
 */
public abstract class KeyCondition extends InitializableBase implements Condition, XMLMarshallable {

	protected String key;
	protected String value;

	public void onInit() {
		key = getConfigurationHelper().getString("key");
		value = getConfigurationHelper().getString("value");
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		// Stored under "key" and "value", the same names that fromXMap and onInit read.
		XMLMarshallableUtil.setString(m, "key", key);
		XMLMarshallableUtil.setString(m, "value", value);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		key = XMLMarshallableUtil.getString(m, "key");
		value = XMLMarshallableUtil.getString(m, "value");
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + key + "," + value + "]";
	}
}
