package com.welmevio.spec.model;

import java.util.Map;

/** The reads of one device, by EPC. */
public interface Inventory {

	enum Type {
		SYNCHRONOUS, ASYNCHRONOUS, MIXED, NOT_EXECUTED, UNKNOWN
	}

	Type getType();

	Map<String, ReadEvent> getItems();

	long getEllapsedTime();

	String getDeviceId();

	int size();
}
