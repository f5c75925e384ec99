/*
 * Passes its model and version strings and a port count of sixteen outputs and one input to
 * ADMXSupport; it has no other behavior.
 */
package com.welmevio.product.admx;

import com.welmevio.product.ADMXSupport;

public class ADMX_16_110 extends ADMXSupport {
	private static final int OUT_PORTS = 16;
	private static final int IN_PORTS = 1;
	
	private static final String MODEL = "AdvanMux-16";
	private static final String VERSION = "110"; 
	
	public ADMX_16_110() {
		super(MODEL, VERSION, OUT_PORTS, IN_PORTS);
	}
}
