package com.welmevio.os.io;

/**
 * A level change of a GPI line.
 */
public class IOGPIEvent extends IOEvent {

	private final boolean lowToHigh;
	private long pulseDuration;

	/**
	 * @param pulseDuration microseconds since the line last changed, -1 for its first change.
	 */
	public IOGPIEvent(GPIOHandler source, boolean lowToHigh, long pulseDuration) {
		super(source);
		this.lowToHigh = lowToHigh;
		this.pulseDuration = pulseDuration;
	}

	public boolean isLowToHigh() {
		return lowToHigh;
	}

	public long getPulseDuration() {
		return pulseDuration;
	}

	public void setPulseDuration(long pulseDuration) {
		this.pulseDuration = pulseDuration;
	}

	@Override
	public Type getType() {
		return Type.GPI;
	}

	@Override
	public String toString() {
		return "GPI[" + source + ", lowToHigh: " + lowToHigh + ", pulse: " + pulseDuration + "]";
	}
}
