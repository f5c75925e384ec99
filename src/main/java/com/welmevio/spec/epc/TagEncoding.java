package com.welmevio.spec.epc;

/** How the EPCs of a device are encoded; AUTO leaves it to each EPC. */
public enum TagEncoding {
	AUTO, GTIN96, BC
}
