/*
 * Configures an M6e-Nano based module on the ADRD100Support base. After the parent init and its
 * own logger, it sets the sensitivity and power limits as privileged parameters. It then registers
 * ranges for read power, write power and sensitivity built from those limits, and finally applies
 * optional readPower and sensitivity values from configuration. Any ParamException along the way
 * aborts initialisation as a RuntimeException.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;

public class ADRD_Nano4_100_Module extends ADRD100Support implements
    XMLMarshallable {

  @Override
  public void onInit() {

    super.onInit();

    ConfigurationHelper ch = getConfigurationHelper();

    log = ClassLogFactory.getLog("[ADRD_NANO4_100]");

    this.rfEngine = ch.getString("rfEngine", "M6e-Nano");
    
    try {
      setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.M6E_NANO_MAX_SENSITIVITY, true);
      setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.M6E_NANO_MIN_SENSITIVITY, true);
      
      // The upper power limit comes from ThingMagicUtil.getMaxAllowedPower(), while the lower
      // limit comes from a fixed Nano constant.
      setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.getMaxAllowedPower() , true);
      setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.M6E_NANO_POWER_MIN, true);
      
      // Each range reads its bounds back from the parameters set just above, so these calls must
      // stay after those setParameter calls.
      addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal) getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal) getParameter(ReaderParam.RF_POWER_MAX), false, null));
      addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal) getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal) getParameter(ReaderParam.RF_POWER_MAX), false, null));
      addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null));
      BigDecimal readPower = ch.getBigDecimal("readPower", null);
      if (readPower != null) {
        setParameter(ReaderParam.RF_READ_POWER, readPower);
      }
      // This is assigned even when readPower is absent, so currentPower ends up null in that case.
      this.currentPower = readPower;

      BigDecimal sensitivity = ch.getBigDecimal("sensitivity", null);
      if (sensitivity != null) {
        setParameter(ReaderParam.RF_SENSITIVITY, sensitivity);
      }

    } catch (ParamException e) {
      throw new RuntimeException(e);
    }

  }

  @Override
  public String getModel() {
    return "ADRD-NANO4-100-RF-MODULE";
  }

}
