/*
 * Passes its model and version strings and a port count of four outputs and one input to
 * ADMXSupport; it adds no behavior of its own.
 */
package com.welmevio.product.admx;

import com.welmevio.product.ADMXSupport;

public class ADPH_2_4_110 extends ADMXSupport {
	private static final int OUT_PORTS = 4;
	private static final int IN_PORTS = 1;
	
	private static final String MODEL = "AdvanPhaser-2-4";
	private static final String VERSION = "110"; 
	
	public ADPH_2_4_110() {
		super(MODEL, VERSION, OUT_PORTS, IN_PORTS);
	}
}
