package com.welmevio.spec.device;

import java.io.IOException;

import com.welmevio.spec.protocol.EpcGen2Configuration;

/**
 * Checks that a device works as configured, e.g. that its control tags are read.
 */
public interface DeviceValidator {

	public DeviceStatus validate(Device device) throws IOException, DeviceException;

	/** The tag filter the validation needs on the reader, or null. */
	public EpcGen2Configuration.Filter getFilter();
}
