package com.welmevio.spec.mcu;

import java.io.IOException;

/**
 * A hardware watchdog that resets the device unless told it is alive within a period.
 */
public interface Watchdog {

	public boolean supportsHardReset();

	public boolean isHardResetEnabled() throws MCUException, IOException;

	public void enableHardReset(boolean enable) throws IOException, MCUException;

	/** Tells the watchdog the device is alive. */
	public void alive() throws IOException;

	public int getHardResetPeriod() throws IOException, MCUException;

	public void setHardResetPeriod(int period) throws IOException, MCUException;

	public int getHardResetRebootTime() throws IOException, MCUException;
}
