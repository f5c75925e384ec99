/*
 * A fix given as latitude and longitude in degrees plus height in metres. It can only be built
 * through createLocation, because the constructor is private; coords supplies the text that
 * GPSLocation.toString prints.
 */
package com.welmevio.spec.gps;

/**
 * Latitude, longitude (degrees) and height (m).
 */
public class GPSLLHLocation extends GPSLocation {
	private final double lat;
	private final double lon;
	private final double height;

	private GPSLLHLocation(LocType type, int sats, GPSTime time, double lat, double lon, double height, int flags) {
		super(type, sats, time, flags);
		this.lat = lat;
		this.lon = lon;
		this.height = height;
	}

	public static GPSLLHLocation createLocation(LocType type, int sats, GPSTime time, double lat, double lon, double height, int flags) {
		return new GPSLLHLocation(type, sats, time, lat, lon, height, flags);
	}

	@Override
	protected String coords() {
		// Latitude 45.5, longitude 9.2 and height 120 print as "lat=45.5 lon=9.2 height=120.0".
		return "lat=" + lat + " lon=" + lon + " height=" + height;
	}
}
