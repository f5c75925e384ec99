package com.welmevio.spec.device;

/**
 * Write access to a controller mode.
 */
public interface ControllerModeSetter {

	public void setStartOnBoot(boolean b);

	public void setKeepRunning(boolean b);
}
