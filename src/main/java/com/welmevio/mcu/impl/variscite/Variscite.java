/*
 * Linux-based MCU type whose initialization simply runs the Linux base initialization.
 */
package com.welmevio.mcu.impl.variscite;

import com.welmevio.mcu.impl.linux.LinuxBasedMCU;

public class Variscite extends LinuxBasedMCU {

    @Override
    public void onInit() {
        super.onInit();
        getConfigurationHelper();
    }
}
