package com.welmevio.os.io;

/**
 * How a PWM line runs: frequency (Hz), duty cycle (%), on and off times (ms) of each cycle and
 * total duration (ms). With tOn 0 the output stays on for the whole duration.
 */
public class PWMOptions {

	private final int frequency;
	private final int dutyCycle;
	private final long tOn;
	private final long tOff;
	private final long duration;

	public PWMOptions(int frequency, int dutyCycle, long tOn, long tOff, long duration) {
		this.frequency = frequency;
		this.dutyCycle = dutyCycle;
		this.tOn = tOn;
		this.tOff = tOff;
		this.duration = duration;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getDutyCycle() {
		return dutyCycle;
	}

	public long getTOn() {
		return tOn;
	}

	public long getTOff() {
		return tOff;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return "PWM[freq: " + frequency + ", duty: " + dutyCycle + ", on: " + tOn + ", off: " + tOff + ", total: " + duration + "]";
	}
}
