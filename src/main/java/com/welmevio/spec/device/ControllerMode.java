package com.welmevio.spec.device;

/**
 * How the controller runs a device: asynchronous, synchronous (polled) or transparent.
 */
public interface ControllerMode {

	public enum Mode {
		ASYNCH, SYNCH, TRANSPARENT
	}

	public Mode getMode();

	public boolean startOnBoot();

	public boolean connectOnBoot();

	public boolean keepRunning();

	public int getRestartTime();

	public long getAsynchCycleWaitTime();
}
