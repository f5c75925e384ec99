package com.welmevio.spec.model;

/** A decoded EPC that carries a GTIN. */
public interface GTINinEPC {

	String getGTIN14();
}
