/*
 * A transactional task that applies a system runtime configuration to the device controller, to
 * named services and to other named running instances. execute applies the new configuration and
 * rollback reapplies the configuration captured from the running system, both through the same
 * applyReal path.
 */
package com.welmevio.conf;

import com.welmevio.spec.conf.SystemRuntimeConfig;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.transaction.TransactionTaskSupport;

import net.ihg.framework.service.Service;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;

public class ApplySystemRuntimeConfigTask extends TransactionTaskSupport {

  private static final ClassLog log = ClassLogFactory.getLog("[SYSTEM_CONF]");

  public static final String NAME = "ApplySystemRuntimeConfigTask";

  private boolean executed;

  /**
   * State to restore on rollback, while fromConfig below is what execute applies.
   */
  private SystemRuntimeConfig fromRuntime;
  private SystemRuntimeConfig fromConfig;

  public ApplySystemRuntimeConfigTask(
      SystemRuntimeConfig fromRuntime, SystemRuntimeConfig fromConfig) {
    super(NAME);
    this.fromRuntime = fromRuntime;
    this.fromConfig = fromConfig;
  }

  public synchronized void execute() throws Exception {
    if (executed) {
      log.warn("execute() task already executed");
      return;
    }

    // Failures are logged and posted to the status as internal errors, then rethrown.
    try {
      applyReal(fromConfig);
      // The flag is set only after success, so a failed execute can be called again.
      executed = true;
    } catch (Exception e) {
        log.error("ApplySystemRuntimeConfigTask() Exception: " + e.getMessage(), e);
        AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
            AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
            "Unable to apply system configuration. Message: " + e.getMessage()), 0);
        throw e;
    }
  }

  /**
   * The order is controller, then services, then other instances, and names that resolve to
   * nothing or to an object that is not XMLMarshallable are skipped without notice.
   */
  private void applyReal(SystemRuntimeConfig config) {
    // controller
    DeviceController ctl = ControllerManager.getDeviceInstance();
    ctl.fromXMap(config.getControllerXMap());

    // services
    for (String name : config.getServiceNames()) {
      Service s = ServiceManager.getGlobal().getService(name);

      if (s != null && s instanceof XMLMarshallable) {
        ((XMLMarshallable)s).fromXMap(config.getServiceXMap(name));
      }
    }

    // others
    for (String name : config.getOthersNames()) {
      // Other entries are looked up by name among running instances, not in the service registry.
      Object obj = ClassFactoryUtil.getRunningInstance(name);

      if (obj != null && obj instanceof XMLMarshallable) {
        ((XMLMarshallable)obj).fromXMap(config.getOtherXMap(name));
      }
    }
  }

  /**
   * Unlike execute, failures here are reported but not rethrown, and rollback runs whether or not
   * execute succeeded.
   */
  public synchronized void rollback() throws Exception {
    try {
      applyReal(fromRuntime);
    } catch (Exception e) {
      log.error("applyRuntimeDeviceConfig() Exception: " + e.getMessage());
      if (log.isDebugEnabled())
        log.debug("", e);
      AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
          AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
          "Unable to apply system configuration rollback. Message: " + e.getMessage()), 0);
    }
  }

}
