package com.welmevio.utils.epc.bc;

/**
 * What a BC EPC carries: the code (EAN or any text of the code dictionary), the serial (text of the
 * serial dictionary), an optional payload that the EPC itself does not hold, and the EAS flag.
 */
public class BcApiData {

	private String ean;
	private String serial;
	private String payload;
	private boolean easActive;

	public BcApiData(String ean, String serial, String payload, boolean easActive) {
		this.ean = ean;
		this.serial = serial;
		this.payload = payload;
		this.easActive = easActive;
	}

	public String getEan() {
		return ean;
	}

	public String getSerial() {
		return serial;
	}

	public String getPayload() {
		return payload;
	}

	public boolean getEasActive() {
		return easActive;
	}

	public String toString() {
		return "BcApiData[ean=" + ean + ", serial=" + serial + ", payload=" + payload + ", eas=" + easActive + "]";
	}
}
