/*
 * Validates a buzzer request and passes it to the board's MCU, which runs the on/off pattern on
 * the reader. execute takes the BuzzerOp and the reader from the parameter map, rejects negative
 * timings, and then calls the MCU's executeOp with the reader's buzzer line. stop cannot interrupt
 * a pattern that is already running, so it only logs.
 */
package com.welmevio.mcu.impl.adrdm250;

import com.welmevio.reader.impl.welmevio.ADRD50Support;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class ADRD_M2_50BuzzerFeature extends ADRD_M2_50FeatureSupport implements BuzzerFeature {
   public ADRD_M2_50BuzzerFeature() {
      super(Type.BUZZER);
      featureClass = BuzzerFeature.class;
      featureType = Type.BUZZER;
      number = 1;
   }

   @Override
   public void onInit() {
      super.onInit();
      getConfigurationHelper();
   }

   @Override
   public Object execute(Map<String, Object> parameters) throws MCUException {
      BuzzerOp bop = getBuzzerParam(parameters);
      ADRD50Support reader = getReaderParam(parameters);

      // Each negative value is refused with code 2 and the offending number as its message. These
      // checks sit outside the try, so they are never rewrapped as code 5.
      if (bop.getTotal() < 0) {
         throw new MCUException(2, bop.getTotal() + "");
      }
      if (bop.getTon() < 0) {
         throw new MCUException(2, bop.getTon() + "");
      }
      if (bop.getToff() < 0) {
         throw new MCUException(2, bop.getToff() + "");
      }

      try {
         // The MCU receives a fresh BuzzerOp built from the three checked values.
         bop = new BuzzerOp(bop.getTon(), bop.getToff(), bop.getTotal());

         Map params = new HashMap();
         // The line comes from whichever reader getReaderParam chose, so a PARAM_READER entry in
         // the map overrides the reader this feature was given.
         params.put(MCUParam.MCU_BUZZER_OP_LINE, reader.getBuzzerLine());

         mcu.executeOp(bop, params);
      } catch (Exception e) {
         log.error("buzz() Error: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("", e);
         }

         throw new MCUException(5, e);
      }

      return null;
   }

   public void stop() throws MCUException {
      // Only logs a notice, rate-limited under a key built from the class name. The MCU's buzzer
      // loop always runs until its total has elapsed.
      LogUtil.logWithTimeFrequency(
            this.getClass().getName() + "BUZZER_OP_STOP",
            10000,
            log,
            "Buzzer operation cannot be stopped",
            2);
   }

   @Override
   public String[] getParameters() {
      return new String[]{"PARAM_TON", "PARAM_TOFF", "PARAM_TOTAL"};
   }

   @Override
   public Object[] getOptions(String parameter) {
      if ("PARAM_TON".equals(parameter)) {
         return ON_VALUES;
      } else if("PARAM_TOFF".equals(parameter)) {
         return OFF_VALUES;
      } else if("PARAM_TOTAL".equals(parameter)) {
         return TOTAL_VALUES;
      } else {
         // Any name other than the three from getParameters is logged and gets an empty array.
         log.info("Unknown parameter: " + parameter);
         return new Object[0];
      }
   }

}
