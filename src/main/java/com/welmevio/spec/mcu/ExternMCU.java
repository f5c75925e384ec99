package com.welmevio.spec.mcu;

import java.io.IOException;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * An external MCU attached to a device (on a UART).
 */
public interface ExternMCU extends XMLMarshallable {

	public String getID();

	public void initEMCU() throws IOException;
}
