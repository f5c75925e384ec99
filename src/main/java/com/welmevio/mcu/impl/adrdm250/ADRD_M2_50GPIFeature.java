/*
 * Reads one general-purpose input line through the MCU and refuses while the device has RF active.
 * The line number comes from setLine and is 0 until that is called. execute wraps it in a GPIOp
 * and returns what the MCU reports, which for this board is the Boolean line state.
 */
package com.welmevio.mcu.impl.adrdm250;

import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.op.GPIOp;
import com.welmevio.util.DeviceUtil;

import java.util.Map;

public class ADRD_M2_50GPIFeature extends ADRD_M2_50FeatureSupport implements GPIFeature, GPOLineSetter {
   protected int line;

   public ADRD_M2_50GPIFeature() {
      super(Type.GPI);
   }

   @Override
   public void onInit() {
      super.onInit();
   }


   @Override
   public Object execute(Map<String, Object> parameters) throws MCUException {
      // Active RF is refused up front with code 6 and the device ID. The parameter map is not
      // used.
      if (DeviceUtil.isRFOn(mcu.getDevice())) {
         throw new MCUException(6, "Device[" + mcu.getDevice().getID() + "] has active RF operations.");
      }
      return mcu.executeOp(new GPIOp(line), null);
   }

   public void stop() throws MCUException {

   }

   @Override
   public String[] getParameters() {
      return new String[] {"PARAM_LINE"};
   }

   @Override
   public Object[] getOptions(String parameter) {
      if ("PARAM_LINE".equals(parameter)) {
         // The only option offered is the configured line, as a one-element string array.
         return new String[]{Integer.toString(line)};
      } else {
         return new Object[0];
      }
   }

   @Override
   public void setLine(int line) {
      this.line = line;
   }
}
