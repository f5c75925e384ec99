/*
 * A transactional task that pushes a device configuration onto a live device and can undo it.
 * execute snapshots the device's current configuration, then, inside an EnsureDeviceIsNotRunning
 * wrapper, loads the device, actuator and runtime parts from the new configuration. rollback loads
 * the device and actuator parts back from that snapshot. Both methods are synchronized and share
 * the snapshot, so rollback depends on execute having run first. A second execute call only logs a
 * warning.
 */
package com.welmevio.conf;

import com.welmevio.device.impl.EnsureDeviceIsNotRunning;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.transaction.TransactionTaskSupport;

import java.io.IOException;
import java.util.Map;

import net.ihg.util.ExceptionUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;

public class ApplyDeviceConfigTask extends TransactionTaskSupport {

  private static final ClassLog log = ClassLogFactory.getLog("[DEVICE_CONF]");

  public static final String NAME = "ApplyDeviceConfigTask";

  private boolean executed;
  private Device device;
  private DeviceConfig config;

  /**
   * Snapshot of the device's settings taken at the start of execute, which rollback reapplies.
   */
  private DefaultDeviceConfig backup;

  public ApplyDeviceConfigTask(Device device, DeviceConfig config) {
    super(NAME);
    this.device = device;
    this.config = config;
  }

  public synchronized void execute() throws Exception {
    if (executed) {
      log.warn("execute() task already executed");
      return;
    }

    // make a backup
    backup = new DefaultDeviceConfig(device);
    // The flag is set before applying, so even a failed execute is not repeated by a later call,
    // and the snapshot already exists for rollback.
    executed = true;

    try {
      new EnsureDeviceIsNotRunning(device) {
          public Object run() throws Exception {
            // set device config
            Map xmap = config.getDeviceXMap();

            // A missing or empty part is skipped with a warning rather than clearing the device's
            // settings, and the same holds for the actuator and runtime parts below.
            if (xmap == null || xmap.size() == 0) {
              log.warn("Device configuration is empty");
            } else {
              ((XMLMarshallable)device).fromXMap(xmap);
            }

            // set actuator config
            xmap = config.getActuatorXMap();

            if (xmap == null || xmap.size() == 0) {
              log.warn("Device actuator configuration is empty");
            } else {
              // The actuator configuration is keyed by device and its current mode: it is updated
              // in place and written back under the same key, and with no existing entry this part
              // is ignored.
              ActuatorConf ac = AdvanNetManager.getGlobal().getConfRuntime()
                  .getActuatorConf(device, DeviceUtil.getDeviceMode(device));

              if (ac != null) {
                ac.fromXMap(xmap);

                AdvanNetManager.getGlobal().getConfRuntime()
                    .setActuatorConf(device, DeviceUtil.getDeviceMode(device), ac);
              }
            }

            // set runtime config
            xmap = config.getRuntimeXMap();

            if (xmap == null || xmap.size() == 0) {
              log.warn("Device runtime configuration is empty");
            } else {
              DeviceRuntime runtime =
                DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(device);

              // Devices without a runtime entry get no runtime settings.
              if (runtime != null) {
                runtime.fromXMap(xmap);
              }
            }
            return null;
          }
      }.start();
    } catch (Exception e) {
      log.error("applyRuntimeDeviceConfig() Exception: " + e.getMessage());
      if (log.isDebugEnabled())
        log.debug("", e);
      AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
          AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
          "Unable to apply device configuration to device: " + device.getID() +
             ". Message: " + e.getMessage()), 0);
      // Failures are always logged and posted to the status as internal errors, but only those
      // whose cause chain holds an IOException end here; all others reach the caller.
      if (!ExceptionUtil.containsCause(e, IOException.class)) {
        // not propagate if IOException
        throw e;
      }
    }
  }

  /**
   * Only the device and actuator parts are restored, so runtime settings applied by execute stay
   * as they are.
   */
  public synchronized void rollback() throws Exception {
    try {
      new EnsureDeviceIsNotRunning(device) {
          public Object run() throws Exception {
            Map xmap = backup.getDeviceXMap();

            if (xmap == null || xmap.size() == 0) {
              log.warn("Device configuration is empty");
            } else {
              ((XMLMarshallable)device).fromXMap(xmap);
            }

            // set actuator config
            xmap = backup.getActuatorXMap();

            if (xmap == null || xmap.size() == 0) {
              log.warn("Device actuator configuration is empty");
            } else {
              ActuatorConf ac = AdvanNetManager.getGlobal().getConfRuntime()
                  .getActuatorConf(device, DeviceUtil.getDeviceMode(device));

              ac.fromXMap(xmap);

              AdvanNetManager.getGlobal().getConfRuntime()
                  .setActuatorConf(device, DeviceUtil.getDeviceMode(device), ac);
            }
            return null;
          }
      }.start();
    } catch (Exception e) {
      // Rollback failures are logged and reported but never thrown.
      log.error("applyRuntimeDeviceConfig() Exception: " + e.getMessage());
      if (log.isDebugEnabled())
        log.debug("", e);
      AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
          AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
          "Unable to apply device configuration to device: " + device.getID() +
             ". Message: " + e.getMessage()), 0);
    }
  }

}
