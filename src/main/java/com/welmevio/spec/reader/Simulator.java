package com.welmevio.spec.reader;

/**
 * A simulated reader, standing in for the hardware.
 */
public interface Simulator {

	public void setGPO(int line, boolean high);
}
