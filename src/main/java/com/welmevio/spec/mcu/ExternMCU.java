package com.welmevio.spec.mcu;

import java.io.IOException;

/**
 * An external MCU attached to a device (on a UART).
 */
public interface ExternMCU {

	public String getID();

	public void initEMCU() throws IOException;
}
