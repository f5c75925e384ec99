/*
 * Base for the ADRD device classes. onInit reads the disableSensors flag from configuration.
 * getSupportedSensors exposes the values of the sensors map. GPO writes go out as GPOOp operations
 * through executeOp.
 */
package com.welmevio.product;

import com.welmevio.device.impl.DeviceSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.reader.ReaderParam;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;

public abstract class ADRD_DeviceSupport extends DeviceSupport {

   public static final String REVISION_01 = "01";

   /**
    * Nothing here adds entries. getSupportedSensors returns a live view of its values, not a copy.
    */
   protected Map<String, Sensor> sensors = new HashMap<String, Sensor>();
   protected boolean disableSensors;
   
   @Override
   public void onInit(){
      super.onInit();   
      ConfigurationHelper ch = getConfigurationHelper();
      this.disableSensors = ch.getBoolean("disableSensors", false);
   }

   @Override
   public Collection<Sensor> getSupportedSensors(){
      return sensors.values();
   }
   
   public void setGPO(int line, boolean high) throws DeviceException {
      // Only line and level vary; the other three GPOOp arguments are fixed at 0, 0 and -1.
      executeOp(new GPOOp(line, high, 0, 0, -1));
   }

   public void GPOAll(boolean high) throws com.welmevio.spec.device.DeviceException {
      try {
         // The reader's GPO count wins; the MCU count is read only when that is null.
         Integer maxGPO = (Integer) this.getParameter(ReaderParam.DATA_GPO_NUMBER);
         if (maxGPO == null) {
            maxGPO = (Integer) getParameter(MCUParam.MCU_GPO_NUMBER);
         }
         for (int i = 1; i <= maxGPO; i++) {
            executeOp(new GPOOp(i, high, 0, 0, -1));
         }
      } catch (ParamException e) {
         // Parameter lookup failures surface as DeviceException code 22.
         throw new DeviceException(22, e);
      }
   }

}
