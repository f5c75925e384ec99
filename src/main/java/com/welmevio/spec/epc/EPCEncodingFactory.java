package com.welmevio.spec.epc;

/** Decodes the EPCs of one encoding. */
public interface EPCEncodingFactory {

	EPCDecoded decode(String epc) throws EncodingException;

	void decode(byte[] epc, EPCDecodedX decoded) throws EncodingException;

	boolean conforms(String epc);

	boolean conforms(byte[] epc);

	EPCDecodedX buildx();
}
