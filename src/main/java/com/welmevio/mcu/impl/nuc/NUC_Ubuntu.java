/*
 * Configures a NUC running Ubuntu as a Linux-based MCU that can hand most of its work to a slave
 * MCU. onInit declares which capabilities the board supports and builds its network device from
 * the configured NetworkManagement. Parameter reads, operations, GPIO and feature lookups go to
 * the slave whenever one is set and otherwise fall back to the superclass. A fixed set of
 * parameters is always answered by the superclass. getNetworkDevice retries creating the device
 * when nd is still null.
 */
package com.welmevio.mcu.impl.nuc;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.mcu.impl.beagle.BeagleBoneReaderNetworkDevice;
import com.welmevio.mcu.impl.linux.LinuxBasedMCU;
import com.welmevio.mcu.impl.linux.LinuxNetworkDevice;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.Op;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.util.LogUtil;

import java.util.Map;

import net.ihg.util.ConfigurationHelper;

public class NUC_Ubuntu extends LinuxBasedMCU {
	@Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();

        try {
            // A ParamException here becomes a RuntimeException, so a rejected flag aborts
            // initialisation.
            setParameter(MCUParam.MCU_NET_CHANGE_SUPPORT, true, true);

            setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, true, true);

            setParameter(MCUParam.MCU_NET_NTP_SUPPORT, true, true);

            setParameter(MCUParam.MCU_DATETIME_SUPPORT, true, true);

            setParameter(MCUParam.MCU_TIMEZONE_SUPPORT, true, true);

            setParameter(MCUParam.MCU_GPI_NOTIFICATION_SUPPORTED, false, true);

            setParameter(MCUParam.MCU_GPI_NOTIFICATION_ENABLE, false, true);

            setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_SUPPORTED, false, true);

            setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_ENABLE, false, true);
        } catch (ParamException pe) {
            throw new RuntimeException(pe);
        }

        nm = (NetworkManagement) ch.getObject("network");

        if (nm == null) { // In case there is no network configuration
            log.warn("!!!!!! Faking a network device. Check configuration on real systems!!!");
            // This device is kept for good, since getNetworkDevice only rebuilds when nd is null
            // and only refreshes Linux devices.
            nd = new FakeNetworkDevice("192.168.2.10");
        } else
            try {
                nd = new NUCNetworkDevice(nm, new String[] { "eth0", "wlan0" }, forceFirst);
            } catch (Exception e) {
                // On failure nd stays null, and the first getNetworkDevice call retries with eth0
                // only and forceFirst set to true.
                log.warn("Unable to instantiate network device: " + e.getMessage());
            }

        desc = "NUC";
    }
	
	
	@Override
    public Object getParameter(Param param) throws ParamException {
        if (MCUParam.MCU_DATETIME.equals(param) || MCUParam.MCU_TIMEZONE.equals(param)
                || MCUParam.MCU_TIMEZONE_LIST.equals(param) || MCUParam.MCU_NET_DHCP_SUPPORT.equals(param)
                || MCUParam.MCU_DATETIME_SUPPORT.equals(param) || MCUParam.MCU_TIMEZONE_SUPPORT.equals(param)
                || MCUParam.MCU_GPI_NOTIFICATION_SUPPORTED.equals(param)
                || MCUParam.MCU_GPI_NOTIFICATION_ENABLE.equals(param)
                || MCUParam.MCU_NET_CHANGE_SUPPORT.equals(param))
            return super.getParameter(param);
        // Parameters outside the list above, including NTP support and the sensor notification
        // flags set in onInit, come from the slave when one exists, and its ParamException is
        // rethrown unchecked.
        if (slave != null)
            try {
                return slave.getParameter(param);
            } catch (ParamException e) {
                throw new RuntimeException(e);
            }
        return super.getParameter(param);
    }

    public Object executeOp(Op op, Map<? extends Param, Object> params) throws MCUException {
        if (slave != null)
            return slave.executeOp(op, params);
        // With no slave, no operation is performed and null is returned.
        return null;
    }

    
    public GPIOManagement getGPIOManagement() {
        if (slave != null)
            return slave.getGPIOManagement();
        return super.getGPIOManagement();
    }

    public MCUFeature getFeature(Class c, int index) {
        if (slave != null)
            return slave.getFeature(c, index);
        return super.getFeature(c, index);
    }

    public Map<String, MCUFeature> getFeatures() {
        if (slave != null)
            return slave.getFeatures();
        return super.getFeatures();
    }

    @Override
    public NetworkDevice getNetworkDevice() {
        try {
            if (nd == null) {
                nd = new NUCNetworkDevice(nm, new String[] { "eth0" }, true);
            } else if (nd instanceof LinuxNetworkDevice) {
                ((LinuxNetworkDevice) nd).refresh();
            }
        } catch (Exception e) {
            // Failures are logged at most once per 600000 ms window, and nd is still returned even
            // if it is null.
            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "ND_ERROR", 10 * 60 * 1000)) {
                log.warn("Unable to instantiate network device: " + e.getMessage());
            }
        }
        return nd;
    }
}
