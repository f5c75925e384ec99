package com.welmevio.util;

import java.util.Map;

/**
 * An object that carries the definition of its parameters.
 */
public interface Specifiable {

	Spec getParamSpec();

	void setParamSpec(Spec spec);

	Map getParamSpecMap();

	void setParamSpecMap(Map specMap);
}
