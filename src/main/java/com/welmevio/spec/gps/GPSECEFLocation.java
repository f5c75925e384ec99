/*
 * A fix given as x, y and z in metres. It can only be built through createLocation, because the
 * constructor is private; coords supplies the coordinate text that GPSLocation.toString prints.
 */
package com.welmevio.spec.gps;

/**
 * Earth-centred, earth-fixed coordinates (m).
 */
public class GPSECEFLocation extends GPSLocation {
	private final double x;
	private final double y;
	private final double z;

	private GPSECEFLocation(LocType type, int sats, GPSTime time, double x, double y, double z, int flags) {
		super(type, sats, time, flags);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static GPSECEFLocation createLocation(LocType type, int sats, GPSTime time, double x, double y, double z, int flags) {
		return new GPSECEFLocation(type, sats, time, x, y, z, flags);
	}

	@Override
	protected String coords() {
		// Doubles print in Java's default form, so 1 becomes "x=1.0".
		return "x=" + x + " y=" + y + " z=" + z;
	}
}
