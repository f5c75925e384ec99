package com.welmevio.spec.op;

import java.util.Map;

/**
 * An operation run by a device: on the tags (RFIDOp) or on its I/O lines (GPIOOp).
 */
public interface Op {

	/** The operation as an XMap, with its class and values. */
	@SuppressWarnings("rawtypes")
	public Map toXMap();
}
