/*
 * Declares a versioned snapshot of runtime objects as raw maps. There is one map for the
 * controller, one per service name and one per class name for other objects.
 */
package com.welmevio.spec.conf;

import java.util.Collection;
import java.util.Map;

import net.ihg.util.GenericVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Snapshot of the controller, services and other runtime objects, as maps.
 */
public interface SystemRuntimeConfig extends XMLMarshallable {
	public Map getControllerXMap();

	public Map getServiceXMap(String serviceName);

	public Map getOtherXMap(String classname);

	/**
	 * These two name collections list the keys that getServiceXMap and getOtherXMap take.
	 */
	public Collection<String> getServiceNames();

	public Collection<String> getOthersNames();

	public GenericVersion getVersion();

	public void setVersion(GenericVersion version);
}
