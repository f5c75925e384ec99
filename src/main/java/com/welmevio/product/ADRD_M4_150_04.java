package com.welmevio.product;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUException;

import java.io.IOException;

/**
 * Drives GPO 13 high before connecting or starting, and low after a forced shutdown.
 */
public class ADRD_M4_150_04 extends ADRD_M_150_04 {

    public void connect() throws IOException, DeviceException {
        connect(true);
    }

    public void connect(boolean forceShutdown) throws IOException, DeviceException {
        try {
            getMCU().getGPIOManagement().setGPO(13, true);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.error("", e);
            // Any failure becomes MCUException code 7, and the connection is not attempted.
            throw new MCUException(7, e.getMessage());
        };
        super.connect(forceShutdown);
    }

    public synchronized void shutdown(boolean force) throws IOException, DeviceException {
        Throwable primary = null;
        try {
            super.shutdown(force);
        } catch (Throwable t) {
            primary = t;
            throw t;
        } finally {
            // Runs even if super.shutdown throws. A failure here is added to that one as suppressed. The
            // 10 ms wait follows the line drop.
            if(force) {
                try {
                    getMCU().getGPIOManagement().setGPO(13, false);
                    Thread.sleep(10);
                } catch (Exception e) {
                    if (log.isDebugEnabled())
                        log.error("", e);
                    MCUException mcuException = new MCUException(7, e.getMessage());
                    if (primary != null) {
                        primary.addSuppressed(mcuException);
                    } else {
                        throw mcuException;
                    }
                };

            }
        }
    }

    @Override
    public synchronized void start() throws DeviceException {
        try {
            getMCU().getGPIOManagement().setGPO(13, true);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.error("", e);
            throw new MCUException(7, e.getMessage());
        };
        super.start();
    }
}
