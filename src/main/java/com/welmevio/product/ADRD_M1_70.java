package com.welmevio.product;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUException;

import java.io.IOException;

public class ADRD_M1_70 extends ADRD_M_70 {

   @Override
   public void onInit() {
      super.onInit();
      getConfigurationHelper();
   }

   @Override
   public void connect() throws IOException, DeviceException {
      // The no-argument connect always uses forceShutdown true.
      this.connect(true);
   }

   @Override
   public void connect(boolean forceShutdown) throws IOException, DeviceException {

      // power up M1 configuration
      try {
         this.getMCU().getGPIOManagement().setGPO(10, false);
      } catch (Exception e) {
         if (log.isDebugEnabled()) {
            log.error("", e);
         }
         // The line-10 write must succeed, or the base connect never runs.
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
         primary = t;
         // Kept so the finally block can attach a power-down error to it as suppressed rather than
         // hide it.
         throw t;
      } finally {

         // Power Down M1 configuration
         if (force) {
            try {
               this.getMCU().getGPIOManagement().setGPO(10, true);
            } catch (Exception e) {
               if (log.isDebugEnabled()) {
                  log.error("", e);
               }
               MCUException mcuException = new MCUException(7, e.getMessage());
               if (primary != null) {
                  primary.addSuppressed(mcuException);
               } else {
                  // Reached only after a clean base shutdown, so this MCU error is what the caller
                  // sees.
                  throw mcuException;
               }
            }
         }

      }
   }

}
