package net.ihg.util.xmap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;

/** Base marshallable: its XMap starts with the class (alias) of the object. */
public abstract class AbstractXMLMarshallable implements XMLMarshallable {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", ClassFactoryUtil.getJavaClassnameAlias(this));
		return m;
	}

	@SuppressWarnings("rawtypes")
	public void fromXMap(Map m) throws InvalidFormatException {
	}
}
