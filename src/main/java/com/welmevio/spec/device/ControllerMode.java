package com.welmevio.spec.device;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * How the controller runs a device: asynchronous, synchronous (polled) or transparent. It is
 * saved with the device's runtime configuration, so it writes and reads itself as an XMap.
 */
public interface ControllerMode extends XMLMarshallable {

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
