package com.welmevio.spec.epc;

/** An EPC decoded by an encoding factory: type, SKU, payload, serial and named values. */
public interface EPCDecoded {

	String getType();

	String getSKU();

	String getPayload();

	long getSerial();

	Object getValue(String key);
}
