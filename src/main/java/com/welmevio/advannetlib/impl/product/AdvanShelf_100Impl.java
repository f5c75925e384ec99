package com.welmevio.advannetlib.impl.product;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.impl.device.DefaultDevice;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.spec.device.DeviceSpec;

import java.util.Map;

/**
 * Client side of an ADSH-100 shelf; it adds nothing to the default device.
 */
public class AdvanShelf_100Impl extends DefaultDevice {
	public AdvanShelf_100Impl(DefaultAdvanNetServerInstance instance, Map deviceMap, DeviceSpec spec) throws AdvanNetLibException {
		super(instance, deviceMap, spec);
	}
}
