package com.welmevio.advannetlib.impl.product;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.impl.device.DefaultDevice;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.spec.device.DeviceSpec;

import java.util.Map;

/**
 * Client side of an ADRD-M4-150 reader, revision 03; it adds nothing to the default device.
 */
public class AdvanReader_M4_150_03Impl extends DefaultDevice {
	public AdvanReader_M4_150_03Impl(DefaultAdvanNetServerInstance instance, Map deviceMap, DeviceSpec spec) throws AdvanNetLibException {
		super(instance, deviceMap, spec);
	}
}
