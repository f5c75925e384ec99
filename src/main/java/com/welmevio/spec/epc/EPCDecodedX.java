package com.welmevio.spec.epc;

/** A reusable decoded EPC in bytes, filled by EPCEncodingFactory.decode. */
public interface EPCDecodedX {

	TagEncoding getType();

	byte[] getSKU();

	long getSerial();

	void setSKU(byte[] sku);

	void setSerial(long serial);

	byte[] getURI();

	void setURI(byte[] header, int filter, byte[] companyPrefix, byte[] itemReference, long serialNumber);
}
