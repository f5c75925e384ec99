package com.welmevio.spec.gps;

/**
 * A position fix of a GPS receiver.
 */
public abstract class GPSLocation {

	/**
	 * DEV_SPS_AL: absolute, single point; DEV_BSRS_AL: absolute, corrected by a base station;
	 * DEV_BASE_RL: relative to the base station.
	 */
	public enum LocType {
		DEV_SPS_AL, DEV_BSRS_AL, DEV_BASE_RL
	}

	protected final LocType type;
	protected final int sats;
	protected final GPSTime time;
	protected final int flags;

	protected GPSLocation(LocType type, int sats, GPSTime time, int flags) {
		this.type = type;
		this.sats = sats;
		this.time = time;
		this.flags = flags;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + type + " sats=" + sats + " flags=" + flags + " " + time + " " + coords() + "]";
	}

	protected abstract String coords();
}
