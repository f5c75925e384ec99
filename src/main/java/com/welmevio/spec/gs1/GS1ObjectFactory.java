/*
 * Converts SGTIN-96 EPCs, given as hex or bytes, into GTIN96 objects, and builds EPC bytes from an
 * EAN, company prefix length, serial and filter.
 */
package com.welmevio.spec.gs1;

import com.welmevio.spec.epc.EncodingException;

/** Converts between SGTIN-96 EPCs and GTINs. */
public interface GS1ObjectFactory {

	GTIN96 gtin96FromEPCGen2(String hexEPC) throws EncodingException;

	GTIN96 gtin96FromEPCGen2(byte[] epc) throws EncodingException;

	byte[] epcGen2FromGtin96(String ean, int companyLength, long serial, int filter) throws EncodingException;
}
