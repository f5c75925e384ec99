/*
 * Carries one ADC reading: the handler it came from, kept as the event source, and its measure;
 * getType always reports ADC.
 */
package com.welmevio.os.io;

/**
 * A measure of an ADC pin.
 */
public class IOADCEvent extends IOEvent {

	private float measure;

	public IOADCEvent(ADCHandler source, float measure) {
		super(source);
		this.measure = measure;
	}

	public float getMeasure() {
		return measure;
	}

	@Override
	public Type getType() {
		return Type.ADC;
	}

	@Override
	public String toString() {
		return "ADC[" + source + ": " + measure + "]";
	}
}
