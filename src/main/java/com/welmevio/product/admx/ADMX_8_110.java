/*
 * Passes its model and version "110" and a port count of eight outputs and one input to
 * ADMXSupport; it has no other behavior.
 */
package com.welmevio.product.admx;

import com.welmevio.product.ADMXSupport;

public class ADMX_8_110 extends ADMXSupport {

	private static final int OUT_PORTS = 8;
	private static final int IN_PORTS = 1;
	
	private static final String MODEL = "AdvanMux-8";
	private static final String VERSION = "110"; 
	
	public ADMX_8_110() {
		super(MODEL, VERSION, OUT_PORTS, IN_PORTS);
	}
}
