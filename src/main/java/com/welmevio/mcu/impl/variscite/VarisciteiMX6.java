/*
 * Variscite MCU variant that runs the parent initialization and then sets its description string.
 */
package com.welmevio.mcu.impl.variscite;

public class VarisciteiMX6 extends Variscite {


    @Override
    public void onInit() {
        super.onInit();
        getConfigurationHelper();
        desc = "VarisciteiMX6";
    }
}
