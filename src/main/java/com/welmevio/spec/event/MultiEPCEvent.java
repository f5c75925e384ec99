package com.welmevio.spec.event;

/** An event about several EPCs. */
public interface MultiEPCEvent {

	byte[][] getEPCBytes();
}
