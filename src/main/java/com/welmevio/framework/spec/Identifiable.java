package com.welmevio.framework.spec;

/**
 * An object with an identifier.
 */
public interface Identifiable {

	String getID();
}
