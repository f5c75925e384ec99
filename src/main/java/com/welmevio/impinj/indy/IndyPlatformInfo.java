package com.welmevio.impinj.indy;

/**
 * What the chip reports of itself: its model number (e.g. 2000 for an R2000).
 */
public class IndyPlatformInfo {

	private final int model;

	public IndyPlatformInfo(int model) {
		this.model = model;
	}

	public String getChip() {
		return "Indy R" + model;
	}
}
