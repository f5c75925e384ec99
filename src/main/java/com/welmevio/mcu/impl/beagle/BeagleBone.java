/*
 * Builds the BeagleBone MCU on the Linux MCU base. onInit reads the network management object from
 * configuration and creates an eth0 network device, or a fake one with a fixed address when none
 * is configured. It also labels the board plain or Black from the GPIO layer. getNetworkDevice
 * then retries creation if it failed, and refreshes a Linux device at most once per refresh
 * period.
 */
package com.welmevio.mcu.impl.beagle;

import com.welmevio.mcu.impl.linux.LinuxBasedMCU;
import com.welmevio.mcu.impl.linux.LinuxNetworkDevice;
import com.welmevio.os.io.TIAM335XManagement;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.util.LogUtil;

import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;

/**
 * BeagleBone implementation of MCU.
 */
public class BeagleBone extends LinuxBasedMCU  {

    private boolean isBBB;

    /**
     * Minimum gap between refreshes in nanoseconds, to match System.nanoTime; the default of 30 s
     * is 30,000,000,000 ns.
     */
    private static long refreshPeriod = ConfigurationHelper.getGlobal().getLongX("com.welmevio.bb.RefreshTime","com.welmevio.bb.RefreshTime", TimeUnit.SECONDS.toNanos(30));
    /**
     * Zero means no refresh has happened yet, so the first call always refreshes.
     */
    private long lastRefreshed = 0;
    
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        forceFirst = ch.getBooleanX("forceFirst", "com.welmevio.bb.ForceFirst", false);
        nm = (NetworkManagement) ch.getObject("network");
        if (nm == null) {
            log.warn("!!!!!! Faking a network device. Check configuration on real systems!!!");
            nd = new FakeNetworkDevice("192.168.2.10");
        } else {
            try {
                nd = new BeagleBoneReaderNetworkDevice(nm, new String[] {"eth0"}, true);
            } catch (Exception e) {
                log.warn("Unable to instantiate network device: "+e.getMessage());
            }
        }

        isBBB = false;
        if (gpio instanceof TIAM335XManagement) {
            isBBB = ((TIAM335XManagement)gpio).isBBB();
        }
        // Yields "BeagleBone" or "BeagleBoneBlack", with no space.
        desc="BeagleBone"+(isBBB?"Black":"");

    }
    
    @Override
    public NetworkDevice getNetworkDevice() {
        try {
            if (nd == null) {
                nd = new BeagleBoneReaderNetworkDevice(nm, new String[] {"eth0"}, true);
            } else if (nd instanceof LinuxNetworkDevice) {
                long now = System.nanoTime();
                // Example: refreshed at time t and called again at t+31 s, the gap of 31e9 ns
                // exceeds 30e9, so it refreshes; at t+10 s the device is returned without a
                // refresh.
                if (lastRefreshed == 0 || (now - lastRefreshed) > refreshPeriod) {
                    ((LinuxNetworkDevice) nd).refresh();
                    lastRefreshed = now;
                }
            }
        } catch (Exception e) {
            // A failure here is retried on every call, so the warning is rate-limited under a
            // per-class key with a ten-minute window; nd can still be returned as null.
            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName()+"ND_ERROR", TimeUnit.MINUTES.toMillis(10))) {
                log.warn("Unable to instantiate network device: "+e.getMessage());
            }
        }
        return nd;
    }

    
}
