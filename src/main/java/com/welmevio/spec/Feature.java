package com.welmevio.spec;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A feature of a device part (GPI, GPO, buzzer, sensor...): its parameters and the options each
 * one accepts.
 */
public interface Feature extends XMLMarshallable {
	public String getId();

	public Class getFeatureClass();

	public String[] getParameters();

	public Object[] getOptions(String parameter);
}
