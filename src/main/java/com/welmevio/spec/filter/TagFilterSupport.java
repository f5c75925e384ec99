package com.welmevio.spec.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/** Base of the configurable tag filters: stores the class alias, subclasses add their settings. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class TagFilterSupport extends AbstractXMLMarshallable implements TagFilter {

	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
	}
}
