/*
 * Shared base for this board's MCU features: it holds a default reader and decides which reader an
 * operation should use.
 */
package com.welmevio.mcu.impl.adrdm250;

import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.reader.impl.welmevio.ADRD50Support;

import java.util.Map;

public abstract class ADRD_M2_50FeatureSupport extends MCUFeatureSupport {

   protected ADRD50Support reader;

   public ADRD_M2_50FeatureSupport(Type type) {
      super(type);
   }

   @Override
   public void onInit() {
      super.onInit();
   }

   public void setReader(ADRD50Support reader) {
      this.reader = reader;
   }

   protected ADRD50Support getReaderParam(Map<String, Object> parameters) {
      // A reader passed as PARAM_READER wins. A null map or a missing entry falls back to the
      // reader given through setReader, which may itself be null.
      ADRD50Support r = null;
      if (parameters != null) {
         r = (ADRD50Support) parameters.get("PARAM_READER");
      }
      if (r == null) {
         r = reader;
      }
      return r;
   }

}
