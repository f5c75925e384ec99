package com.welmevio.spec.device.discovery;

import com.welmevio.spec.code.WelmevioCode;

/**
 * Configures a network device for the product it serves.
 */
public interface NetworkDeviceSetter {

	public void applyParams(WelmevioCode code) throws Exception;
}
