package com.welmevio.spec.track;

/**
 * Settings handed to a tag tracker, by key.
 */
public interface TagTrackerConfig {

	public enum KEY {
		CALIBRATION
	}

	public Object getParameter(KEY key);
}
