/*
 * Series-200 variant of the serial driver, which opens the module through the adrd150 URI scheme.
 * It switches antenna multiplexer lines through an attached MCU's GPIO management instead of the
 * module's own outputs. setMcu must be called before initMux drives any port.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.spec.mcu.MCU;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;

public abstract class ThingMagicOEMSerialSeries200 extends ThingMagicOEMSerial {
    
    private MCU mcu;
    
    @Override
    protected Reader getInternalReader() throws ReaderException {
        return Reader.create("adrd150://" + ip);
    }
    
    //ADRD150 Mux initialization
    @Override
    public void initMux(int muxPort, int muxPort2, boolean force) throws ReaderException {
        if (debugPerformance) {
            log.info("[PERF] start initMux()");
        }

        // Refuses to switch while a mux device is set.
        if (muxDevice != null)
            throw new RuntimeException("Cannot command active mux!!!");

        // Nothing is switched unless forced or at least one mux port is positive.
        if (force || muxPort > 0 || muxPort2 > 0) {
            Reader.GpioPin[] gpo = gpioFromMuxPort(muxPort, muxPort2);
            Reader.GpioPin[] gpo2 = getEffectiveGpio(gpo);
            // Each pin is set separately. A failure is logged and the remaining pins are still
            // attempted.
            if (gpo != null) {
                for (Reader.GpioPin pin : gpo) {
                    try {
                        mcu.getGPIOManagement().setGPO(pin.id, pin.high);
                    } catch (Exception e) {
                        log.error("Error switching mux: " + e.getMessage(), e);
                    }
                }
            }
            if (gpo2 != null) {
                for (Reader.GpioPin pin : gpo2) {
                    try {
                        mcu.getGPIOManagement().setGPO(pin.id, pin.high);
                    } catch (Exception e) {
                        log.error("Error switching mux: " + e.getMessage(), e);
                    }
                }
            }
            // Only the pins from the first mapping are recorded as the last GPO state.
            updateLastGPO(gpo);
        }

        if (debugPerformance) {
            log.info("[PERF] end initMux()");
        }
    }

    public MCU getMcu() {
        return mcu;
    }

    public void setMcu(MCU mcu) {
        this.mcu = mcu;
    }
}
