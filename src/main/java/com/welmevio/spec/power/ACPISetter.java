package com.welmevio.spec.power;

import com.welmevio.spec.mcu.MCU;

/**
 * Tells the power management which MCU it goes through.
 */
public interface ACPISetter {

	public void setMCU(MCU mcu);
}
