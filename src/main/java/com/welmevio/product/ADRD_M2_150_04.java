package com.welmevio.product;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUException;

import java.io.IOException;

public class ADRD_M2_150_04 extends ADRD_M_150_04 {

    @Override
    public void connect() throws IOException, DeviceException {
        // The no-argument connect uses forceShutdown true.
        this.connect(true);
    }

    @Override
    public void connect(boolean forceShutdown) throws IOException, DeviceException {

        // power up M2 configuration
        try {
            this.getMCU().getGPIOManagement().setGPO(13, false);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
            throw new MCUException(7, e.getMessage());
        }
        super.connect(forceShutdown);
    }

    @Override
    public synchronized void shutdown(boolean force) throws IOException, DeviceException {
        Throwable primary = null;
        try {
            super.shutdown(force);
        } catch (Throwable t) {
            // Kept so the finally block can suppress a line-13 error under it rather than mask it.
            primary = t;
            throw t;
        } finally {

            // power down M2 configuration
            if (force) {
                try {
                    this.getMCU().getGPIOManagement().setGPO(13, true);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.error("", e);
                    }
                    MCUException mcuException = new MCUException(7, e.getMessage());
                    if (primary != null) {
                        primary.addSuppressed(mcuException);
                    } else {
                        // With no earlier failure, the power-down error is thrown.
                        throw mcuException;
                    }
                }
            }

        }
    }

    @Override
    public synchronized void start() throws DeviceException {

        // power up M2 configuration
        try {
            // start repeats the power-up, so the line is low even if a shutdown drove it high. A
            // failed write stops super.start from running.
            this.getMCU().getGPIOManagement().setGPO(13, false);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
            throw new MCUException(7, e.getMessage());
        }
        super.start();
    }
}
