/*
 * Builds a reader module on the ADRD100Support base. After the parent init and its own logger, it
 * applies optional readPower and sensitivity values from configuration and records the RF engine
 * name, which defaults to M6e.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;

public class ADRD_M4_100_Module extends ADRD100Support implements XMLMarshallable {
  
  @Override
  public void onInit() {
  	super.onInit();
  	ConfigurationHelper ch = getConfigurationHelper();
  	log = ClassLogFactory.getLog("[ADRD_M4_100]");
  	try {
      BigDecimal readPower = ch.getBigDecimal("readPower", null);
      if (readPower != null) {
        setParameter(ReaderParam.RF_READ_POWER, readPower);
      }
      // This is assigned even when readPower is absent, so currentPower ends up null rather than
      // keeping any value set during super.onInit.
      this.currentPower = readPower;
      
      BigDecimal sensitivity = ch.getBigDecimal("sensitivity", null);
      if (sensitivity != null) {
        setParameter(ReaderParam.RF_SENSITIVITY, sensitivity);
      }
    } catch (ParamException e) {
      // Any ParamException from the setters aborts initialisation as an unchecked exception.
      throw new RuntimeException(e);
    }
    this.rfEngine = ch.getString("rfEngine", "M6e");
  }

  @Override
  public String getModel() {
    return "ADRD-M4-100-RF-MODULE";
  }

}
