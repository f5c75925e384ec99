package com.welmevio.spec.event;

/** An EPC whose alarm is disabled, with the time it was disabled. */
public class DisabledTag {

	private final String epc;
	private final long initTs;

	public DisabledTag(String epc, long initTs) {
		this.epc = epc;
		this.initTs = initTs;
	}

	public String getEpc() {
		return epc;
	}

	public long getInitTs() {
		return initTs;
	}
}
