package com.welmevio.spec.event;

/** An event about one EPC. */
public interface EPCEvent {

	byte[] getEPCBytes();
}
