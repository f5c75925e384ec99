/*
 * Linux network device for the BeagleBone that only overrides the reported model; both
 * constructors pass their arguments to LinuxNetworkDevice unchanged.
 */
package com.welmevio.mcu.impl.beagle;

import com.welmevio.mcu.impl.linux.LinuxNetworkDevice;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.net.NetworkSettings;

/**
 * Network device for the BeagleBone, reporting an SMSC LAN8710A as model.
 */
public class BeagleBoneNetworkDevice extends LinuxNetworkDevice {

  public BeagleBoneNetworkDevice(NetworkSettings settings) {
      super(settings);
  }

    public BeagleBoneNetworkDevice(NetworkManagement nm, String[] ifNames, boolean forceFirst) {
        super(nm, ifNames, forceFirst);
    }

    @Override
	public String getModel() {
	    return "SMSC LAN8710A";
	}

}
