package com.welmevio.spec.reader;

/**
 * The RF module inside a reader.
 */
public interface RFEngine {

	public String getModel();
}
