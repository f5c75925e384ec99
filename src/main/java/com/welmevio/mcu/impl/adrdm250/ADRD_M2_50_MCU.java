/*
 * Controls the inputs, outputs and buzzer of an ADRD_M2_50 device through its ADRD50Support
 * reader. setDevice either detects a simulator or wires in the real reader. The reader's GPI and
 * GPO counts become MCU parameters, and updateGPIOs turns them into numbered features plus an
 * optional buzzer feature. notifyParamChange keeps the two counts summing to PORT_NUMBER and
 * mirrors them to the reader. executeOp runs buzzer, GPO and GPI ops inside EnsureRFOff on the
 * device's RFID semaphore, timed pulses end in a finally that switches the output back, and in
 * simulation every op is only logged.
 */
package com.welmevio.mcu.impl.adrdm250;

import com.welmevio.device.impl.DeviceSupport;
import com.welmevio.device.impl.EnsureRFOff;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.product.ADRD_M2_50;
import com.welmevio.reader.impl.welmevio.ADRD50Support;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPIOp;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.Simulator;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.ihg.util.ObjectHelper;

public class ADRD_M2_50_MCU extends MCUSupport {

   /**
    * Total of the GPI and GPO counts: setting one count to n drives the other toward 2 - n.
    */
   protected static final int PORT_NUMBER = 2;

   private ADRD50Support reader;
   /**
    * Set by setDevice when the device's reader is a Simulator. While it is set, ops are only
    * logged and count changes are not pushed to a reader.
    */
   private boolean inSimulation;
   private String deviceRev;

   @Override
   public void onInit() {
      try {
         // These flags are set before super.onInit runs. The board reports bidirectional GPIO and
         // no DHCP, NTP, date/time, sensor notification or GPI notification support. Any
         // ParamException is rethrown unchecked.
         setParameter(MCUParam.MCU_GPIO_BIDIRECTIONAL, true, true);
         setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, false, true);
         setParameter(MCUParam.MCU_NET_NTP_SUPPORT, false, true);
         setParameter(MCUParam.MCU_DATETIME_SUPPORT, false, true);
         setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_SUPPORTED, false, true);
         setParameter(MCUParam.MCU_GPI_NOTIFICATION_SUPPORTED, false, true);
      } catch (ParamException e) {
         throw new RuntimeException(e);
      }

      super.onInit();

      getConfigurationHelper();
   }

   @Override
   protected void notifyParamChange(MCUParam param, Object value) {
      try {
         // Only GPO and GPI count changes are handled here; every other parameter falls through
         // untouched.
         if (MCUParam.MCU_GPO_NUMBER.equals(param)) {
            try {
               // Skipped in simulation, where setDevice never stores a reader.
               if (!inSimulation) { //for now for simulation we do not handle this
                  reader.setParameter(ReaderParam.DATA_GPO_NUMBER, getParameter(param));
               }
            } catch (ParamException e) {
               throw new RuntimeException(e);
            }
            Integer gpiNumber = (Integer) getParameter(MCUParam.MCU_GPI_NUMBER);
            // A missing GPI count is treated as 0.
            gpiNumber = gpiNumber == null ? 0 : gpiNumber;
            // The complement is written only when it differs from the current GPI count. For
            // example, a GPO count of 2 gives 0 GPIs and a GPO count of 1 gives 1 GPI.
            Integer number = PORT_NUMBER - (Integer) getParameter(param);
            if (number != null && !number.equals(gpiNumber)) {
               try {
                  setParameter(MCUParam.MCU_GPI_NUMBER, number);
               } catch (ParamException e) {
                  throw new RuntimeException(e);
               }
            }

            // Features are rebuilt from both counts as they stand after the complement was
            // written.
            updateGPIOs((Integer) getParameter(MCUParam.MCU_GPO_NUMBER), (Integer) getParameter(MCUParam.MCU_GPI_NUMBER));
         } else if (MCUParam.MCU_GPI_NUMBER.equals(param)) {
            try {
               if (!inSimulation) { //for now for simulation we do not handle this
                  reader.setParameter(ReaderParam.DATA_GPI_NUMBER, getParameter(param));
               }
            } catch (ParamException e) {
               throw new RuntimeException(e);
            }
            Integer gpoNumber = (Integer) getParameter(MCUParam.MCU_GPO_NUMBER);
            gpoNumber = gpoNumber == null ? 0 : gpoNumber;
            // The same rule mirrored: a GPI count of 0 makes the GPO count 2.
            Integer number = PORT_NUMBER - (Integer) getParameter(param);
            if (number != null && !number.equals(gpoNumber)) {
               try {
                  setParameter(MCUParam.MCU_GPO_NUMBER, number);
               } catch (ParamException e) {
                  throw new RuntimeException(e);
               }
            }

            updateGPIOs((Integer) getParameter(MCUParam.MCU_GPO_NUMBER), (Integer) getParameter(MCUParam.MCU_GPI_NUMBER));
         }
      } catch (ParamException e) {
         // A failed getParameter is only logged. Counts and features stay as they were when the
         // failure happened.
         log.error("", e);
      }
   }

   private void updateGPIOs(int gpos, int gpis) {
      // Rebuilds every GPO and GPI feature from scratch. The old lists and map entries are removed
      // first, then each kind is numbered from 1, so 1 GPO and 1 GPI give GPO feature 1 and GPI
      // feature 1.
      this.gpos.clear();
      this.gpis.clear();

      clearFeatures(GPOFeature.class);
      clearFeatures(GPIFeature.class);

      for (int i = 0; i < gpos; i++) {
         MCUFeature f = getGPIOFeature(i + 1, gpoFeatureImplClass);
         addFeature(f, i + 1);
      }
      for (int i = 0; i < gpis; i++) {
         MCUFeature f = getGPIOFeature(i + 1, gpiFeatureImplClass);
         addFeature(f, i + 1);
      }

      // Number ranges follow the counts: 2 GPOs give 1 to 2, and a count of 0 sets both ends to 0.
      if (gpos > 0) {
         minGPONo = 1;
         maxGPONo = gpos;
      } else {
         minGPONo = 0;
         maxGPONo = 0;
      }
      if (gpis > 0) {
         minGPINo = 1;
         maxGPINo = gpis;
      } else {
         minGPINo = 0;
         maxGPINo = 0;
      }

      // A buzzer feature is added only when the device reports that it uses one. This MCU and the
      // current reader are set on it directly.
      if (((ADRD_M2_50) device).useBuzzer()) {
         ADRD_M2_50BuzzerFeature bf = new ADRD_M2_50BuzzerFeature();
         bf.setMCU(this);
         bf.setReader(reader);
         addFeature(bf, bf.getFeatureNumber());
      }

   }

   private void clearFeatures(Class fClass) {
      // Removing through the iterator lets entries be dropped while the key set is being walked.
      // isAssignableFrom also removes subclasses of the given feature class.
      for (Iterator<String> it = featuresMap.keySet().iterator(); it.hasNext();) {
         String key = it.next();
         Class classname = featuresMap.get(key).getClass();
         if (fClass.isAssignableFrom(classname)) {
            it.remove();
         }
      }
   }

   @Override
   public void setDevice(Device d) {
      super.setDevice(d);
      // In simulation no reader is stored, and the GPIO features are not built here.
      if (device.getReader() instanceof Simulator) {
         inSimulation = true;
      } else {
         // setReader copies the reader's counts into MCU parameters, then updateGPIOs builds the
         // features from the same reader counts.
         setReader((ADRD50Support) device.getReader());
         try {
            updateGPIOs((Integer) reader.getParameter(ReaderParam.DATA_GPO_NUMBER), (Integer) reader.getParameter(ReaderParam.DATA_GPI_NUMBER));
         } catch (ParamException e) {
            throw new RuntimeException(e);
         }
      }

      // Read for every device, simulated or not.
      deviceRev = d.getSpec().getCode().getProductRevision();
   }

   public void setReader(ADRD50Support reader) {
      this.reader = reader;
      try {
         // Both counts come from the reader. The GPIO total is their sum, so 1 GPI and 1 GPO give
         // 2.
         int gpiNumber = (Integer) reader.getParameter(ReaderParam.DATA_GPI_NUMBER);
         int gpoNumber = (Integer) reader.getParameter(ReaderParam.DATA_GPO_NUMBER);

         setParameter(MCUParam.MCU_GPI_NUMBER, gpiNumber, true, false);
         setParameter(MCUParam.MCU_GPO_NUMBER, gpoNumber, true, false);
         setParameter(MCUParam.MCU_GPIO_NUMBER, gpiNumber + gpoNumber, true, false);
      } catch (ParamException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public Object executeOp(Op op, Map<? extends Param, Object> params) throws MCUException {
      // In simulation every op is short-circuited with a log line and a null result.
      if (inSimulation) {
         log.info("Simulation. Executing: " + op);
         return null;
      }

      if (op instanceof BuzzerOp) {
         final BuzzerOp bop = (BuzzerOp) op;
         int gpoBuzzer = 0;
         if (params != null && params.size() != 0) {
            Integer line = (Integer) params.get(MCUParam.MCU_BUZZER_OP_LINE);
            gpoBuzzer = line == null ? 1 : line;
         } else {
            LogUtil.logWithFrequency(
                  device.getID() + ".No buzzer number specified",
                  120,
                  log,
                  "Device[" + device.getID() + "] No buzzer number specfied. Using first one",
                  2);
            gpoBuzzer = 1;
         }
         // Each branch needs a DeviceSupport device for its RFID semaphore. Without one, the op is
         // only logged as an error and null is returned.
         if (device instanceof DeviceSupport) {
            try {
               log.info("Entering EnsureRFOff...");
               // The run body executes through EnsureRFOff with the device's RFID semaphore.
               new EnsureRFOff(device, ((DeviceSupport) device).getRFIDSemaphore()) {
                  @Override
                  public Object run() throws Exception {
                     log.info("Inside EnsureRFOff...");
                     try {
                        long ts = System.currentTimeMillis();
                        log.info("enabling buzzer...");
                        reader.enableBuzzer();
                        // The first on phase always runs; after that, phases alternate until total
                        // ms have passed since ts. The check runs only after each sleep. Example:
                        // with ton 100, toff 50 and total 300, the buzzer goes off at 100, on at
                        // 150 and off at 250, and the loop exits at 300. A total of 0 still gives
                        // one ton pulse.
                        Thread.sleep(bop.getTon());

                        boolean on = true;
                        while (System.currentTimeMillis() - ts < bop.getTotal()) {
                           if (on) {
                              reader.disableBuzzer();
                              Thread.sleep(bop.getToff());
                              on = false;
                           } else {
                              reader.enableBuzzer();
                              Thread.sleep(bop.getTon());
                              on = true;
                           }
                        }
                     } finally {
                        // The finally disables the buzzer even when a sleep is interrupted or a
                        // reader call fails.
                        reader.disableBuzzer();
                     }
                     return null;
                  }
               }.start();
            } catch (Exception e) {
               log.error("buzzer() Error: " + e.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("", e);
               }

               throw new MCUException(5, e);
            }
         } else {
            log.error("buzzer() Device does not allow using the RFID semaphore.");
         }
      } else if (op instanceof GPOMultipleOp) {
         final GPOMultipleOp gop = (GPOMultipleOp) op;

         int[] lines = gop.getLines();
         boolean[] highs = gop.getHighs();
         // Levels are adjusted before the pulse starts, so every phase below uses the adjusted
         // values.
         if ("01".equals(deviceRev)) {
            for (int i = 0; i < lines.length && i < highs.length; i++) {
               if (lines[i] == 2) {
                  highs[i] = !highs[i]; //invert the second GPO value on revision 01 boards
               }
            }
         }

         if (device instanceof DeviceSupport) {
            try {
               new EnsureRFOff(device, ((DeviceSupport) device).getRFIDSemaphore()) {
                  @Override
                  public Object run() throws Exception {
                     try {
                        long ts = System.currentTimeMillis();
                        // Entry i drives the GPO named by lines[i].
                        for (int i = 0; i < lines.length; i++) {
                           // Each on phase writes highs[i], and each off phase writes its
                           // negation. A line given false is therefore driven false while on and
                           // true while off.
                           reader.setGPO(lines[i], highs[i]);
                        }
                        Thread.sleep(gop.getTon());

                        boolean on = true;
                        while (System.currentTimeMillis() - ts < gop.getTotal()) {
                           if (on) {
                              for (int i = 0; i < lines.length; i++) {
                                 reader.setGPO(lines[i], !highs[i]);
                              }
                              Thread.sleep(gop.getToff());
                              on = false;
                           } else {
                              for (int i = 0; i < lines.length; i++) {
                                 reader.setGPO(lines[i], highs[i]);
                              }
                              Thread.sleep(gop.getTon());
                              on = true;
                           }
                        }
                     } finally {
                        // The finally leaves every line at its off level, which is the negation of
                        // its highs entry.
                        for (int i = 0; i < lines.length; i++) {
                           reader.setGPO(lines[i], !highs[i]);
                        }
                     }

                     return null;
                  }
               }.start();
         } catch (Exception e) {
            log.error("gpo() Error: " + e.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("", e);
            }

            throw new MCUException(5, e);
         }
      } else {
         log.error("gpo() Device does not allow using the RFID semaphore.");
      }
      } else if (op instanceof GPOOp) {
         final GPOOp gop = (GPOOp) op;

         if (device instanceof DeviceSupport) {
            try {
               new EnsureRFOff(device, ((DeviceSupport) device).getRFIDSemaphore()) {
                  @Override
                  public Object run() throws Exception {
                     try {
                        long ts = System.currentTimeMillis();
                        // A single line is driven true for ton and false for toff, with the same
                        // timing as the buzzer loop, and the finally sets it false at the end.
                        reader.setGPO(gop.getLine(), true);
                        Thread.sleep(gop.getTon());

                        boolean on = true;
                        while (System.currentTimeMillis() - ts < gop.getTotal()) {
                           if (on) {
                              reader.setGPO(gop.getLine(), false);
                              Thread.sleep(gop.getToff());
                              on = false;
                           } else {
                              reader.setGPO(gop.getLine(), true);
                              Thread.sleep(gop.getTon());
                              on = true;
                           }
                        }
                     } finally {
                        reader.setGPO(gop.getLine(), false);
                     }

                     return null;
                  }
               }.start();
         } catch (Exception e) {
            log.error("gpo() Error executing GPO action. Error msg: " + e.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("", e);
            }

            throw new MCUException(5, e);
         }
      } else {
         log.error("gpo() Device does not allow using the RFID semaphore.");
      }

      } else if (op instanceof GPIOp) {
         final GPIOp gpi = (GPIOp) op;
         if (device instanceof DeviceSupport) {
            try {
               // Unlike the output ops, the read result is returned: the value start passes back
               // is the Boolean from reader.getGPI.
               Boolean status = (Boolean) new EnsureRFOff(device, ((DeviceSupport) device).getRFIDSemaphore()) {
                  @Override
                  public Object run() throws Exception {
                     return reader.getGPI(gpi.getLine());
                  }
               }.start();
               return status;
            } catch (Exception e) {
               log.error("gpi() Error: " + e.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("", e);
               }

               throw new MCUException(5, e);
            }
         } else {
            log.error("gpi() Device does not allow using the RFID semaphore.");
         }
      } else {
         // Unrecognised ops are logged and yield null, as do all buzzer and GPO ops.
         log.warn("Unsupported operation: " + op);
      }

      return null;
   }

   @Override
   public void shutdown() {
      super.shutdown();
   }

   @Override
   public NetworkDevice getNetworkDevice() {
      return null;
   }

   @Override
   protected void initFeature(MCUFeature feature) {
      //do nothing
   }

   @Override
   protected void validateParam(MCUParam param, Object value) throws ParamException {
      try {
         // Refuses enabling sensor notifications, any sensor notification period and enabling GPI
         // notifications. Everything thrown inside, those refusals included, leaves wrapped in a
         // new ParamException.
         if (MCUParam.MCU_SENSOR_NOTIFICATION_ENABLE.equals(param) && ObjectHelper.figureOutBoolean(value, true)) {
            throw new ParamException("PARAM_NOT_SUPPORTED");
         } else if (MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD.equals(param)) {
            throw new ParamException("PARAM_VALUE_NOT_SUPPORTED");
         } else if (MCUParam.MCU_GPI_NOTIFICATION_ENABLE.equals(param) && ObjectHelper.figureOutBoolean(value, true)) {
            throw new ParamException("PARAM_VALUE_NOT_SUPPORTED");
         }
      } catch (Exception e) {
         throw new ParamException(e);
      }
   }

   @Override
   public String getDescription() {
      return null;
   }

   public void reboot() throws IOException {
      // Reboots through the global OS manager only when rebootAllowed is set and the host is
      // Linux; otherwise it just logs.
      if (rebootAllowed && OSUtil.IS_LINUX) {
         OSManager.getGlobal().getOSManagement().reboot();
      } else {
         log.info("Reboot is not allowed.");
      }
   }

}
