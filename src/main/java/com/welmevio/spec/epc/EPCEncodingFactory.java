package com.welmevio.spec.epc;

/** Encodes and decodes the EPCs of one encoding. */
public interface EPCEncodingFactory {

	String encode(EPCDecoded encoded) throws EncodingException;

	String encode(String sku) throws EncodingException;

	EPCDecoded decode(String epc) throws EncodingException;

	void decode(byte[] epc, EPCDecodedX decoded) throws EncodingException;

	boolean conforms(String epc);

	boolean conforms(byte[] epc);

	EPCDecodedX buildx();
}
