package com.welmevio.spec.model;

import com.welmevio.spec.epc.EPCDecoded;

/** The reads of one EPC on one device, with its decoded and located forms. */
public interface ReadEvent {

	String getEPC();

	TagData getFirst();

	EPCDecoded getDecoded();

	LocatedTagData getLocatedData();

	String getDeviceId();

	String getDeviceIP();

	ReadEvent getPoolObject();

	boolean isActive();
}
