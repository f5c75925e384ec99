/*
 * Drives a single output line by passing a GPOOp to the MCU, which pulses it under the RFID
 * semaphore. execute(Map) pulls the op from the parameters and defers to execute(GPOOp, Map). That
 * method refuses multi-line ops and negative totals before the MCU sees them. Any other failure is
 * logged and turned into code 5.
 */
package com.welmevio.mcu.impl.adrdm250;

import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.util.LogUtil;

import java.util.Map;

public class ADRD_M2_50GPOFeature extends ADRD_M2_50FeatureSupport implements GPOFeature, GPOLineSetter {
   protected int line;

   public ADRD_M2_50GPOFeature() {
      super(Type.GPO);
   }

   @Override
   public void onInit() {
      super.onInit();
   }

   @Override
   public Object execute(Map<String, Object> parameters) throws MCUException {
      GPOOp gop = getGPOParam(parameters);

      return execute(gop, parameters);
   }

   @Override
   public Object execute(GPOOp gop, Map<String, Object> parameters) throws MCUException {
      try {
         // Multi-line ops are refused with code 4 and a negative total with code 3. The op carries
         // its own line, so the line field set by setLine is not used here.
         if (gop instanceof GPOMultipleOp) {
            throw new MCUException(4);
         }
         if (gop.getTotal() < 0) {
            throw new MCUException(3);
         }

         // No parameter map is passed, because the MCU's GPOOp branch reads nothing from it.
         mcu.executeOp(gop, null);
      } catch (MCUException me) {
         // A refusal keeps its own code; anything else becomes code 5.
         throw me;
      } catch (Exception e) {
         log.error("gpo() Error: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("", e);
         }

         throw new MCUException(5, e);
      }

      return null;
   }

   @Override
   public String[] getParameters() {
      return new String[] {"PARAM_LINE", "PARAM_VALUE"};
   }

   @Override
   public Object[] getOptions(String parameter) {
      if ("PARAM_LINE".equals(parameter)) {
         return new String[]{Integer.toString(line)};
      } else if ("PARAM_VALUE".equals(parameter)) {
         // The two values offered stand for the true and false levels the MCU writes to a line.
         return new String[]{"1", "0"};
      } else {
         return new Object[0];
      }
   }

   @Override
   public void setLine(int line) {
      this.line = line;
   }

   @Override
   public void stop() throws MCUException {
      // Only logs a rate-limited notice. A pulse already handed to the MCU keeps looping until its
      // total has elapsed.
      LogUtil.logWithTimeFrequency(
            this.getClass().getName() + "GPO_OP_STOP",
            10000,
            log,
            "GPO operation cannot be stopped",
            2);
   }
}
