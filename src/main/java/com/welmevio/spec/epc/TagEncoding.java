package com.welmevio.spec.epc;

import java.nio.charset.StandardCharsets;

/** How the EPCs of a device are encoded; AUTO leaves it to each EPC. */
public enum TagEncoding {
	AUTO, GTIN96, BC, MRAYNOR, EAS;

	private final byte[] bytes = name().getBytes(StandardCharsets.US_ASCII);

	/** The name as ASCII bytes, for encoders that write it. */
	public byte[] getBytes() {
		return bytes;
	}
}
