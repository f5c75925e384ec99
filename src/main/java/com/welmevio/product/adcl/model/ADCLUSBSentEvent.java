/*
 * Plain data holder pairing an EPC string with a device id.
 */
package com.welmevio.product.adcl.model;

public class ADCLUSBSentEvent {
	public String epc;
	public String devid;
	
	public ADCLUSBSentEvent(String epc, String devid) {
		this.epc = epc;
		this.devid = devid;
	}
}
