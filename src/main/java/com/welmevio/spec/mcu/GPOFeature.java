package com.welmevio.spec.mcu;

import java.util.Map;

import com.welmevio.spec.op.GPOOp;

/**
 * A GPO line of an MCU.
 */
public interface GPOFeature extends GPIOFeature {

	public Object execute(GPOOp gop, Map<String, Object> parameters) throws MCUException;

	/** Stops the running operation on the line. */
	public void stop() throws MCUException;
}
