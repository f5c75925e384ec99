/*
 * Background reader thread that, while started, repeatedly applies the device parameters and
 * antenna power, polls the reader and delivers the tags to a callback. read(true/false) starts or
 * pauses the loop and shutdown ends it; both wake the thread through this object's monitor. Each
 * cycle groups tags by TID and switches the reader to session S0 and target AB while delivering
 * them. It then restores the previous session and target. Parameter errors are logged and
 * reported; any other error restarts the device, and OutOfMemoryError exits the process.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.TagDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

class EPCChanger extends Thread {
  protected static ClassLog log = ClassLogFactory.getLog("[EPC_CHANGER]");

  /**
   * Written by callers on other threads and read by run, hence volatile; threadStart is checked
   * between deliveries so a stop takes effect mid-cycle.
   */
  private volatile boolean threadStart = false;
  private volatile boolean shutdown = false;
  private RFIDReader reader;
  private RFIDDeviceCallback callbacker;
  private Device device;
  private Map<Param, Object> params;

  public EPCChanger(Device device, RFIDDeviceCallback callbacker, Map<Param, Object> params) {
    super("[Welmevio] EPC Changer");

    this.device = device;
    this.reader = device.getReader();
    this.callbacker = callbacker;
    this.params = params;
  }

  /**
   * The flag is set before notify, and run re-checks it while holding the lock, so a start between
   * run's check and its wait is not lost.
   */
  public void read(boolean start) {
    this.threadStart = start;
    
    synchronized(this) {
      notify();
    }
  }
  
  /**
   * threadStart is set as well so the wait loop exits and run reaches its shutdown check.
   */
  public void shutdown() {
    this.shutdown = true;
    this.threadStart = true;
    
    synchronized(this) {
      notify();
    }
  }

  public void run() {
    List<TagDataX> tags = new ArrayList<TagDataX>();
    boolean wait = false;
    
    while(!shutdown) {
      
      // Wait until reading is started; an interrupt resumes the operation
      while(!threadStart) {
        // Rechecking inside the lock prevents waiting after read(true) has already notified.
        synchronized (this) {
          try {
            log.info("Entering wait. Operation stopped...");
            wait = true;
            if(!threadStart)
              this.wait();
          }
          catch (InterruptedException e) {
            break;
          }
        }
      }
      
      if(wait)
        log.info("Operation started...");
      
      wait = false;
      
      if(shutdown)
        return;
      
      try {
        // Parameters are reapplied every cycle, so a map passed to setParams is used from the next
        // cycle on.
        for(Param p: params.keySet()) {
          device.setParameter(p, params.get(p));
        }
        reader.setParameter(
          ReaderParam.RF_ANTENNA_READ_POWER,
          AntennaUtil.getAntennaSpecificPower(device.getAntennas())
        );

        tags.clear();
        reader.poll(tags);

        // A stop during the poll discards the tags just read.
        if(!threadStart)
          continue;
        
        // Tags are grouped by TID; tags lacking one go to tagsWithoutTID and are delivered after
        // the TID group.
        TagDataUtil.TagsContainer container = TagDataUtil.parseByTID(tags, false);
        
        EpcGen2.SESSION s = null;
        EpcGen2.TARGET t = null;
        // s and t stay null if reading them fails, so the finally block only restores what was
        // actually read.
        try {
          s = (EpcGen2.SESSION)reader.getParameter(ReaderParam.GEN2_SESSION);
          t = (EpcGen2.TARGET)reader.getParameter(ReaderParam.GEN2_TARGET);
          
          // Delivery runs with session S0 and target AB; the previous values are put back in
          // finally even after an error.
          reader.setParameter(
            ReaderParam.GEN2_SESSION,
            EpcGen2.SESSION.S0
          );
          reader.setParameter(
            ReaderParam.GEN2_TARGET,
            EpcGen2.TARGET.AB
          );

          // The stop check follows onRead here, so at least one TID tag is delivered once this
          // loop starts.
          for (String tid : container.tagsByTID.keySet()) {
            TagDataX td = container.tagsByTID.get(tid);
            callbacker.onRead(reader, td);
            if (!threadStart)
              break;
          }

          for (TagDataX td : container.tagsWithoutTID.values()) {
            if (!threadStart)
              break;
            callbacker.onRead(reader, td);
          }
        }
        catch (ParamException e) {
          String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
          log.error("Device[" + device.getID() + "] error setting reader parameters: " + msg);
          if(log.isDebugEnabled())
            log.debug("", e);
          
          AdvanNetUtil.getStatus().addMessage(
              AdvanNetUtil.createMessage(
                  AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                  device, "Unknown error (" + msg + ") at device: " + device.getID(),
                  e),
                  false, 0);
        }
        finally {
          // Restore the original session and target
          try {
            if(s != null)
              reader.setParameter(
                ReaderParam.GEN2_SESSION,
                s
              );
            if(t != null)
              reader.setParameter(
                ReaderParam.GEN2_TARGET,
                t
              );
          }
          catch (ParamException e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            log.error("Device[" + device.getID() + "] error setting reader parameters: " + msg);
            if(log.isDebugEnabled())
              log.debug("", e);
            
            AdvanNetUtil.getStatus().addMessage(
                AdvanNetUtil.createMessage(
                    AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                    device, "Unknown error (" + msg + ") at device: " + device.getID(),
                    e),
                    false, 0);
          }
        }
      }
      catch(OutOfMemoryError e) {
        log.error(e.getMessage(), e);
        System.exit(45);
      }
      catch(Throwable e) {
        e.printStackTrace();
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        log.error( "Device[" + device.getID() + "] error starting device: " + msg, e);
        if(log.isDebugEnabled())
          log.debug("", e);
        
        // Any other failure restarts the device and reports the error, then the loop continues
        // with the next cycle.
        if(device != null) {
          try {
            device.shutdown(true);
            device.start();
          }
          catch (IOException e1) {
            e1.printStackTrace();
          }
          catch (DeviceException e1) {
            e1.printStackTrace();
          }
        }
        
        AdvanNetUtil.getStatus().addMessage(
            AdvanNetUtil.createMessage(
                AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                device, "Unknown error (" + msg + ") at device: " + device.getID(),
                e),
                true, 0);
      }
    }
  }

  /**
   * The new map is picked up at the start of the next cycle's parameter loop.
   */
  public void setParams(Map<Param, Object> params) {
    this.params = params;
  }

}
