/*
 * Declares setters for an antenna's controller, either as an Identifiable or by ID.
 */
package com.welmevio.spec.model;

import com.welmevio.framework.spec.Identifiable;

public interface AntennaSetter {

	void setController(Identifiable controller);

	void setControllerId(String controllerId);
}
