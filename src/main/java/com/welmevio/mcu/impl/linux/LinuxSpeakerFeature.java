/*
 * Drives a speaker from the MCU: execute sets the volume on a digital potentiometer and then
 * starts a PWM signal whose frequency and timings come from the SpeakerOp built from the
 * parameters. onInit must run first to read which PWM output and potentiometer to use, and stop
 * halts that same PWM output. A one-shot volume stored as an MCU parameter overrides the requested
 * volume for a single call and is cleared once read.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.io.PWMOptions;
import com.welmevio.spec.advannet.AdvanNetConfigurator;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SpeakerFeature;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.util.ADRDUtil;

import java.util.Map;

import net.ihg.util.ConfigurationHelper;

public class LinuxSpeakerFeature extends MCUFeatureSupport implements SpeakerFeature {
  protected static final boolean DEBUG = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.mcu.speaker.Debug", "com.welmevio.mcu.speaker.Debug", false);
  
  public LinuxSpeakerFeature() {
    super(MCUFeature.Type.SPEAKER);
  }

  /**
   * Option lists reported by getOptions: nine frequencies from 1000 to 5000 in steps of 500, and
   * volumes 1 to 10.
   */
  private static final Integer[] FREQ_VALUES = new Integer[] { 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000 };
  private static final Integer[] VOLUME_VALUES = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
  
  private int pwmNumber;
  private int potentiometerNumber;

  /* (non-Javadoc)
   * @see com.welmevio.mcu.impl.MCUFeatureSupport#onInit()
   */
  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = getConfigurationHelper();
    // Both numbers default to 0 when not configured.
    this.pwmNumber = ch.getInt("pwmNumber", 0);
    this.potentiometerNumber = ch.getInt("potentiometerNumber", 0);
  }

  @Override
  public Object execute(Map<String, Object> parameters) throws MCUException {
    
    AdvanNetConfigurator conf = AdvanNetManager.getGlobal().getConfigurator("JSON");
    // A muted JSON configurator makes execute do nothing and return null.
    if (conf != null && conf.isMutted()) {
      return null;
    }
    
    SpeakerOp sop = getSpeakerParam(parameters);
    Integer i = null;
    try {

      int realVolume;
      i = (Integer) mcu.getParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME);
      // A one-shot value of 1000, like no value, means the SpeakerOp's own volume is used; any
      // other value replaces it.
      if (i == null || i == 1000) {
        realVolume = ADRDUtil.parseVolume(sop.getVolume());
      } else {
        realVolume = ADRDUtil.parseVolume(i);
      }
      // Any stored one-shot value, 1000 included, is cleared so it affects only this call.
      if (i != null) {
        mcu.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME, null);
      }
      // A parsed volume of zero or less returns null before the potentiometer or PWM output is
      // touched.
      if (realVolume <= 0) {
        return null;
      }
      // The potentiometer is set before the PWM starts, so the sound begins at the chosen volume.
      mcu.getGPIOManagement().potientiometer(GPIOManagement.Potentiometer.MCP4013, potentiometerNumber, realVolume);
      if (DEBUG) {
        log.info("Sounder starting. Volume " + ((i == null || i == 1000) ? sop.getVolume() : i));
      }
      
      // Starts PWM with the op's frequency, on time, off time and total plus a fixed 50, and
      // returns the resulting future wrapped in FutureWrapper.
      return new FutureWrapper<>(mcu.getGPIOManagement().startPWM(pwmNumber, new PWMOptions(sop.getFreq(), 50, sop.getTon(), sop.getToff(), sop.getTotal())));

    } catch (MCUException e) {
      throw e;
    } catch (Exception e) {
      log.error("speaker() Error: " + e.getMessage(), e);
      throw new MCUException(5, e);
    }
  }
  
  /**
   * Stops the same PWM output execute started; non-MCU failures are logged and wrapped with code
   * 5.
   */
  public void stop() throws MCUException {
    try {
      mcu.getGPIOManagement().stopPWM(pwmNumber);
    } catch (MCUException e) {
      throw e;
    } catch (Exception e) {
      log.error("speaker() Error stopping operation: " + e.getMessage());
      if (log.isDebugEnabled()) {
        log.debug("", e);
      }
      throw new MCUException(5, e);
    }
  }

  @Override
  public String[] getParameters() {
    return new String[] { "PARAM_FREQUENCY", "PARAM_VOLUME" };
  }

  @Override
  public Object[] getOptions(String parameter) {
    if ("PARAM_FREQUENCY".equals(parameter)) {
      return FREQ_VALUES;
    } else if ("PARAM_VOLUME".equals(parameter)) {
      return VOLUME_VALUES;
    }
    // Unknown parameter names are only logged and answered with an empty array.
    log.info("Unknown parameter: " + parameter);
    return new Object[] {};
  }
}
