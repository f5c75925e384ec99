package com.welmevio.spec.zone;

/**
 * A zone made of antennas of a device (or of any device, without a device id).
 */
public interface VirtualZone {

	public String getId();

	public String getDeviceId();

	public boolean containsAntenna(int reader, int mux1, int mux2);

	public boolean containsAntenna(String deviceId, int reader, int mux1, int mux2);
}
