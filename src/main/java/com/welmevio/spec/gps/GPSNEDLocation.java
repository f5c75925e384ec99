/*
 * A fix given as north, east and down offsets from the base station in millimetres, held as
 * doubles. It can only be built through createLocation; coords provides the text for
 * GPSLocation.toString.
 */
package com.welmevio.spec.gps;

/**
 * North, east and down offsets from the base station (mm).
 */
public class GPSNEDLocation extends GPSLocation {
	private final double n;
	private final double e;
	private final double d;

	private GPSNEDLocation(LocType type, int sats, GPSTime time, double n, double e, double d, int flags) {
		super(type, sats, time, flags);
		this.n = n;
		this.e = e;
		this.d = d;
	}

	public static GPSNEDLocation createLocation(LocType type, int sats, GPSTime time, double n, double e, double d, int flags) {
		return new GPSNEDLocation(type, sats, time, n, e, d, flags);
	}

	@Override
	protected String coords() {
		return "n=" + n + " e=" + e + " d=" + d;
	}
}
