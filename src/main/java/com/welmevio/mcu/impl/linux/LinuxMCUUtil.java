/*
 * Chooses the network settings to treat as default: those of the named device unless absent or
 * virtual, otherwise the first non-virtual device the manager lists, in its set's iteration order,
 * or null when there is none.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.net.NetworkSettings;

import java.util.Set;

public class LinuxMCUUtil {

  public static NetworkSettings getDefaultNS(NetworkManagement nm, String defaultName) {
      NetworkSettings def = nm.getSettings(defaultName);
      if (def != null) {
          if (def.isVirtual()) {
              def = null;
          }
      }
      if (def == null) {
            Set<String> names = nm.getDevices(new NetworkManagement.DeviceFilter() {
        public boolean accepts(NetworkSettings ns) {
          return !ns.isVirtual();
        }
      });
          if (names.size() > 0) {
              def = nm.getSettings(names.iterator().next());
          }
      }

      return def;
  }
  
}
