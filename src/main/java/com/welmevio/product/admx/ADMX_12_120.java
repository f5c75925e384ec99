/*
 * Passes its model and version strings and a port count of twelve outputs and one input to
 * ADMXSupport; it has no other behavior.
 */
package com.welmevio.product.admx;

import com.welmevio.product.ADMXSupport;

public class ADMX_12_120 extends ADMXSupport {
	private static final int OUT_PORTS = 12;
	private static final int IN_PORTS = 1;
	
	private static final String MODEL = "AdvanMux-12";
	private static final String VERSION = "120"; 
	
	public ADMX_12_120() {
		super(MODEL, VERSION, OUT_PORTS, IN_PORTS);
	}
}
