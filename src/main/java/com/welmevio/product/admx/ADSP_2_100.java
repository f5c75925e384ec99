/*
 * Passes its model and version strings and a port count of two outputs and one input to
 * ADMXSupport; it has no other behavior.
 */
package com.welmevio.product.admx;

import com.welmevio.product.ADMXSupport;

public class ADSP_2_100 extends ADMXSupport {

	private static final int OUT_PORTS = 2;
	private static final int IN_PORTS = 1;
	
	private static final String MODEL = "AdvanSplitter-2";
	private static final String VERSION = "100"; 
	
	public ADSP_2_100() {
		super(MODEL, VERSION, OUT_PORTS, IN_PORTS);
	}
}
