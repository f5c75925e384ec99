/*
 * Pins the BeagleBone network device to eth0. The constructor replaces the given interface names
 * and flag with eth0 and true, and init loads eth0's settings from network management. It logs the
 * active interface and MAC only when the active name changes, and throws when eth0 has no
 * settings.
 */
package com.welmevio.mcu.impl.beagle;

import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.util.Arrays;

/**
 * BeagleBone network device that always uses the eth0 interface.
 */
public class BeagleBoneReaderNetworkDevice extends BeagleBoneNetworkDevice {

  private static final String ETH_INTERFACE = "eth0";

  public BeagleBoneReaderNetworkDevice(NetworkSettings settings) {
      super(settings);
  }

    public BeagleBoneReaderNetworkDevice(NetworkManagement nm, String[] ifNames, boolean forceFirst) {
        super(nm, new String[] {ETH_INTERFACE}, true);
    }

    @Override
    protected void init(String interfaceForMAC) {
        boolean changed = false;
        settings = nm.getSettings(ETH_INTERFACE);
        if (settings != null) {
          if (!ETH_INTERFACE.equals(activeIfName)) {
              // A switch is flagged only when the previous active name differed, so init calls
              // after the first do not log again.
              changed = true;
          }
          activeIfName = ETH_INTERFACE;

        }

        if (settings == null) {
            throw new RuntimeException("Unknwon interfaces name: "+Arrays.asList(ifNames));
        }

        if (changed) {
            log.info("Active network interface: " + activeIfName + ". MAC: " + NetworkUtil.toFormattedString(settings.getMacAddress(), true)
                    + ", " + (USE_ALWAYS_MAC != null ? "forcing MAC from " + USE_ALWAYS_MAC : "MAC from active interface"));
        }

    }

}
