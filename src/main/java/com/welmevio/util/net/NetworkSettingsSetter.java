package com.welmevio.util.net;

/**
 * Network settings whose name can be changed.
 */
public interface NetworkSettingsSetter {

	void setName(String name);
}
