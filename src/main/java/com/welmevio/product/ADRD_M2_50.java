package com.welmevio.product;

import com.welmevio.adrd_m4_100.ADRD_M4_100_Ethernet;
import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.device.impl.EnsureRFOff;
import com.welmevio.os.io.Sensor;
import com.welmevio.reader.impl.welmevio.ADRD_M2_50_Module;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;

public class ADRD_M2_50 extends ADRD_DeviceSupport {
    
   /**
    * Shared by the module setup, the buzzer op parameters and the guard in setGPOSynch.
    */
   public static final int BUZZER_LINE = 2;
   /**
    * Substituted by getSpec when the spec reports no firmware.
    */
   public static final DeviceSpec.FirmwareVersion FAKE_FIRMWARE_2_0 = new DefaultDeviceSpec.DefaultFirmwareVersion("2", "0");
   /**
    * Config useBuzzer, default true; it only matters for product revision 01 (see setBuzzerUse).
    */
   protected boolean useBuzzer;
   protected boolean disableBuzzer;
   
   @Override
   public void onInit(){
      super.onInit();   
      ConfigurationHelper ch = getConfigurationHelper();
      this.useBuzzer = ch.getBoolean("useBuzzer", true);
      this.disableBuzzer = ch.getBoolean("disableBuzzer", false);
      // Only an ADRD_M2_50_Module reader gets the buzzer line and disable flag; other readers are
      // left untouched.
      if(this.reader instanceof ADRD_M2_50_Module){
         ((ADRD_M2_50_Module)this.reader).setBuzzerLine(BUZZER_LINE);
         ((ADRD_M2_50_Module)this.reader).setBuzzerDisabled(this.disableBuzzer);   
      }
   }
   
   @Override
   protected ReadTrigger getGPITrigger(String id, int[] lines){
      // Line-based GPI triggers are not supported and fail at call time.
      throw new RuntimeException("NOT_IMPLEMENTED");
   }
   
   @Override
   protected ReadTrigger getGPITrigger(String id, ReadTriggerConf conf){
      // No trigger is built from a ReadTriggerConf; callers get null.
      return null;
   }
   
   @Override
   public void loadComplete(){
      super.loadComplete();
      // Runs after the base load because it reads the product revision through getSpec.
      setBuzzerUse();
   }
   
   public boolean useBuzzer(){
      return useBuzzer;
   }
   
   public boolean disableBuzzer(){
      return disableBuzzer;
   }
   
   private void setBuzzerUse(){
      // All three conditions must hold. Otherwise nothing is changed, so this never switches the
      // revision-01 mode off.
      if(this.reader instanceof ADRD_M2_50_Module 
            && REVISION_01.equals(getSpec().getCode().getProductRevision())
            && useBuzzer){
         ((ADRD_M2_50_Module)this.reader).setUseBuzzerHW_REV01(true);
      }
   }
   
   @Override
   public DeviceSpec getSpec() {
      // Patches the spec in place, so the fake 2.0 firmware stays for later callers. A spec that
      // is not a DeviceSpecSetter is returned with null firmware.
      if(this.spec.getFirmware() == null && spec instanceof DeviceSpecSetter){
         ((DeviceSpecSetter)spec).setFirmware(FAKE_FIRMWARE_2_0);   
      }
      return spec;
   }
   
   public void buzz(int ton, int toff, int total) throws DeviceException {
      // Runs the synchronous path and discards its boolean result, so callers cannot tell a
      // skipped buzz from a played one.
      this.buzzSynch(ton, toff, total);
   }
   
   public void buzzAsynch(int ton, int toff, int total) throws DeviceException {
      // Asynchronous buzzing is unsupported; the message is the spec's text.
      throw new DeviceException(18, "" + getSpec());
  }
  
  public boolean buzzSynch(int ton, int toff, int total) throws DeviceException {
     if(disableBuzzer){
        // Logged through LogUtil.logWithTimeFrequency, keyed by the class name plus BUZZER_OFF
        // with a 60000 period. No hardware access happens.
        LogUtil.logWithTimeFrequency(this.getClass().getName() + "BUZZER_OFF", 60000, log, "Buzzer is disabled. Adjust AdvanNet configuration to enable it.", 2);
        return false;
     }
     makeSureIsConnected();
      try {
         ADRD_M2_50_Module reader = (ADRD_M2_50_Module) this.getReader();
         
         // check that the buzzer line is an output, otherwise warn and return
         if(!reader.isOutput(BUZZER_LINE)){
            log.warn("Trying to play the buzzer when gpo line " + BUZZER_LINE + " is not configured as an output");
            return false;
         }
         
         // start() runs run() under the EnsureRFOff wrapper, which is given this device and
         // rfidSemaphore. A DeviceException from run reaches the outer catch.
         new EnsureRFOff(this, this.rfidSemaphore) {

            @Override
            public Object run() throws IOException, DeviceException {
               try {
                  BuzzerOp op = new BuzzerOp(ton, toff, total);
                  Map params = new HashMap();
                  // The op itself carries only timing; the output line travels in the params map
                  // under MCU_BUZZER_OP_LINE.
                  params.put(MCUParam.MCU_BUZZER_OP_LINE, BUZZER_LINE);
                  ADRD_M2_50.this.executeOp(op, params);
                  return Boolean.TRUE;
               }catch (Exception e) {
                  log.error("buzz() Error: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("", e);
                  }
                  // Any failure of the op, including a DeviceException, is rewrapped as code 17.
                  throw new com.welmevio.spec.device.DeviceException(17, e);
               }
            }
         }.start();
         // True means the op was issued; the false returns above mean it was skipped.
         return true;
      } catch (com.welmevio.spec.device.DeviceException e) {
         // Device errors pass through with their own code. Anything else, such as a failed cast to
         // ADRD_M2_50_Module, becomes code 17.
         throw e;
      } catch (Exception e) {
         throw new com.welmevio.spec.device.DeviceException(17, e);
      }
  }
  
  public void speak(int freq, int volume, int ton, int toff, int total) throws com.welmevio.spec.device.DeviceException {
      // This and the speaker and sensor methods below always throw code 18 with the spec text.
      throw new com.welmevio.spec.device.DeviceException(18, "" + getSpec());
   }
  
  public void speaker(int freq, int volume, int ton, int toff, int total) throws com.welmevio.spec.device.DeviceException {
      throw new com.welmevio.spec.device.DeviceException(18, "" + getSpec());
   }
  
  public void speakerAsynch(int freq, int volume, int ton, int toff, int total) throws com.welmevio.spec.device.DeviceException {
      throw new com.welmevio.spec.device.DeviceException(18, "" + getSpec());
   }
  
  public boolean speakerSynch(int freq, int volume, int ton, int toff, int total) throws com.welmevio.spec.device.DeviceException {
      throw new com.welmevio.spec.device.DeviceException(18, "" + getSpec());
   }
  
  public float sensor(int sensorID) throws com.welmevio.spec.device.DeviceException {
      throw new com.welmevio.spec.device.DeviceException(18, "" + getSpec());
   }
  
  public float[] sensorAll() throws com.welmevio.spec.device.DeviceException {
      throw new com.welmevio.spec.device.DeviceException(18, "" + getSpec());
   }
  
  public Map<String, Object> gpioAll() throws com.welmevio.spec.device.DeviceException {
     makeSureIsConnected();
      try {
         Object ret = new EnsureRFOff(this, this.rfidSemaphore) {

            @Override
            public Object run() throws IOException, DeviceException {
               ADRD_M2_50_Module reader = (ADRD_M2_50_Module) ADRD_M2_50.this.getReader();
               try {
                  // Insertion order fixes the key order: four sensor entries, then GPI1 onward,
                  // then GPO1 onward. With two inputs and three outputs, the keys end GPI1, GPI2,
                  // GPO1, GPO2, GPO3.
                  Map<String, Object> tmp = new LinkedHashMap<String, Object>();

                  // sensors
                  tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_LIGHT.toString(), "Not available");
                  // Sensor slots hold the text Not available rather than readings, under the
                  // ADRD_M4_100_Ethernet sensor names.
                  tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_HUMIDITY.toString(), "Not available");
                  tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_POE_TEMPERATURE.toString(), "Not available");
                  tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_AUX_TEMPERATURE.toString(), "Not available");
                  
                  //GPI
                  String name = "GPI";
                  int index = 1;
                  // Passes false because this code already runs inside EnsureRFOff, so no second
                  // wrapper is started.
                  for(boolean b : getGPIAllInternal(false)){
                     tmp.put(name + (index++), b);
                  }
                  
                  //GPO
                  name = "GPO";
                  index = 1;
                  for(boolean b : reader.getGPO()){
                     tmp.put(name + (index++), b);
                  }
                  
                  return tmp;
               } catch (RFIDReaderException e) {
                  throw new com.welmevio.spec.device.DeviceException(17, e);
               }
            }
         }.start();
         
         // The result of start() is the map returned by run().
         return (Map<String, Object>) ret;
      } catch (com.welmevio.spec.device.DeviceException e) {
         throw e;
      } catch (Exception e) {
         throw new com.welmevio.spec.device.DeviceException(17, e);
      }
   }
  
  @Override
  public void setGPO(int line, boolean high) throws com.welmevio.spec.device.DeviceException {
      // setGPO, GPO and setGPOSynch all end in the same synchronous write.
      this.GPO(line, high);
  }
  
  public void GPO(int line, boolean high) throws com.welmevio.spec.device.DeviceException {
      this.setGPOSynch(line, high);
  }
  
  public void setGPOSynch(final int line, final boolean high) throws com.welmevio.spec.device.DeviceException {
     if(line == BUZZER_LINE && disableBuzzer){
        LogUtil.logWithTimeFrequency(this.getClass().getName() + "BUZZER_OFF", 60000, log, "GPIO line is disabled because buzzer is disabled. Adjust AdvanNet configuration to enable it.", 2);
        return;
     }
     makeSureIsConnected();
      try {
         new EnsureRFOff(this, this.rfidSemaphore) {
            
            
            @Override
            public Object run() throws IOException, DeviceException {
               RFIDReader reader = ADRD_M2_50.this.getReader();
               try {
                  // Goes through the generic RFIDReader, so writes need no cast to the module
                  // type.
                  reader.setGPO(line, high);
               } catch (RFIDReaderException e) {
                  throw new com.welmevio.spec.device.DeviceException(17, e);
               }
               return null;
            }
         }.start();
      } catch (com.welmevio.spec.device.DeviceException e) {
         throw e;
      } catch (Exception e) {
         throw new com.welmevio.spec.device.DeviceException(17, e);
      }
  }
  
  public boolean[] getGPO() throws com.welmevio.spec.device.DeviceException {
     // Unlike the other calls, this connects via connect() directly and reads the outputs without
     // EnsureRFOff. An IOException from connect becomes code 17.
     if(!isConnected()){
        try {
           this.connect();
        } catch (IOException e) {
           throw new com.welmevio.spec.device.DeviceException(17, e);
        }
     }
      try {
         return this.getReader().getGPO();
      } catch (RFIDReaderException e) {
         throw new com.welmevio.spec.device.DeviceException(17, e);
      }
  }
  
  public boolean GPI(int line) throws com.welmevio.spec.device.DeviceException {
      return this.getGPI(line);
  }
  
  public boolean getGPI(final int line) throws com.welmevio.spec.device.DeviceException {
     makeSureIsConnected();
      try {
         Object ret = new EnsureRFOff(this, this.rfidSemaphore) {

            @Override
            public Object run() throws IOException, DeviceException {
               ADRD_M2_50_Module reader = (ADRD_M2_50_Module) ADRD_M2_50.this.getReader();
               try{
                  return reader.getGPI(line);   
               }catch(RFIDReaderException e){
                  throw new com.welmevio.spec.device.DeviceException(17, e);
               }
            }
         }.start();
         
         // A null result from run is reported as false.
         return ret == null ? false : ((Boolean)ret).booleanValue();
      } catch (com.welmevio.spec.device.DeviceException e) {
         throw e;
      } catch (Exception e) {
         throw new com.welmevio.spec.device.DeviceException(17, e);
      }
  }
  
  public boolean[] getGPIAll() throws com.welmevio.spec.device.DeviceException {
     return this.getGPIAllInternal(true);
  }
  
  private boolean[] getGPIAllInternal(boolean ensureRFOff) throws com.welmevio.spec.device.DeviceException {
     makeSureIsConnected();
      try {
         // True wraps the read in EnsureRFOff. False reads directly, for callers that already run
         // inside it, such as gpioAll.
         if (ensureRFOff) {
            return (boolean[]) new EnsureRFOff(this, this.rfidSemaphore) {
               
               @Override
               public Object run() throws IOException, DeviceException {
                  ADRD_M2_50_Module reader = (ADRD_M2_50_Module) ADRD_M2_50.this.getReader();
                  try {
                     return reader.getGPIAll();
                  } catch (RFIDReaderException e) {
                     throw new com.welmevio.spec.device.DeviceException(17, e);
                  }
               }
            }.start();
         } else {
            ADRD_M2_50_Module reader = (ADRD_M2_50_Module) this.getReader();
            return reader.getGPIAll();
         }
      } catch (com.welmevio.spec.device.DeviceException e) {
         throw e;
      } catch (Exception e) {
         throw new com.welmevio.spec.device.DeviceException(17, e);
      }
  }
  
  @Override
  public Set<Sensor> getSupportedSensors() {
     // Always empty, whatever the inherited sensors map holds.
     return Collections.EMPTY_SET;
  }
  
}
