/*
 * Captures one device's configuration as three nested maps (device, actuator and runtime sections)
 * plus a config version and MAC address, and converts it to and from a flat map form. The Device
 * constructor gathers these pieces. It takes the device's own map, the actuator configuration for
 * the device's current mode from the global AdvanNetManager conf runtime, and the device's runtime
 * from the global DeviceManager, so both globals must be ready before it is called. toXMap writes
 * the sections under fixed keys. fromXMap reads them back, replacing a section only when a map is
 * present for it.
 */
package com.welmevio.conf;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.net.NetworkUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.GenericVersion;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultDeviceConfig implements DeviceConfig {
    protected static ClassLog log = ClassLog.getClassLog("[CONF]");
    /**
     * Each section map starts empty, so toXMap emits an empty map rather than null for any section
     * that was never set.
     */
    private Map deviceXMap = new HashMap();

    private Map actuatorXMap = new HashMap();

    private Map runtimeXMap = new HashMap();

    private byte[] macAddress;

    private GenericVersion version;

    public DefaultDeviceConfig() {
    }

    /**
     * The device is cast to XMLMarshallable, so a device that does not implement it fails here
     * with a ClassCastException before any lookups run.
     */
    public DefaultDeviceConfig(Device device) {
        this.version = device.getConfigVersion();
        setMacAddress(DeviceUtil.getMac(device));
        setDeviceConfig(((XMLMarshallable) device).toXMap());
        // The actuator configuration is looked up for the device's current mode. When it is null,
        // the actuator section keeps its empty default map.
        ActuatorConf ac = AdvanNetManager.getGlobal().getConfRuntime()
                .getActuatorConf(device, DeviceUtil.getDeviceMode(device));
        if (ac != null) {
            setActuatorConfig(ac.toXMap());
        }

        // A device with no registered runtime leaves the runtime section as the empty map.
        DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(device);
        if (runtime != null) {
            setRuntimeConfig(runtime.toXMap());
        }

    }

    protected void setRuntimeConfig(Map xMap) {
        this.runtimeXMap = xMap;

    }

    public void addHiddenAttribute(String att) {
    }
    
    public void addHiddenAttributes(Collection<String> atts) {
    }

    /**
     * LinkedHashMap keeps keys in insertion order: class, version, macAddress, device, actuator,
     * runtime. The three section maps are stored by reference, so later changes to them show up in
     * the returned map.
     */
    public Map toXMap() {
        Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this));
        XMLMarshallableUtil.setObject(m, "version", version);
        XMLMarshallableUtil.setString(m, "macAddress", NetworkUtil.getMacAddress(macAddress));
        m.put("device", deviceXMap);
        m.put("actuator", actuatorXMap);
        m.put("runtime", runtimeXMap);
        return m;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#fromXMap(java.util.Map)
     */
    public void fromXMap(Map m) throws InvalidFormatException {
        // A section is replaced only when its key exists and holds a Map. For example, {"device":
        // "x"} or a missing "device" key leaves deviceXMap as it was.
        Object obj = m.get("device");
        if (obj != null) {
            if (obj instanceof Map) {
                deviceXMap = (Map) obj;
            }
        }

        obj = m.get("actuator");
        if (obj != null) {
            if (obj instanceof Map) {
                actuatorXMap = (Map) obj;
            }
        }

        obj = m.get("runtime");
        if (obj != null) {
            if (obj instanceof Map) {
                runtimeXMap = (Map) obj;
            }
        }

        // Unlike the sections, version and MAC are always overwritten, even when their keys are
        // missing from the input.
        this.version = (GenericVersion) XMLMarshallableUtil.getObjectWithClass(m, "version",
                "SOFTWARE_VERSION");
        this.macAddress = NetworkUtil.macFromFormattedString(XMLMarshallableUtil.getString(m,
                "macAddress"));

    }

    /**
     * @param macAddress
     *            The macAddress to set.
     */
    protected void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#getDeviceXMap()
     */
    public Map getDeviceXMap() {
        return deviceXMap;
    }

    protected void setDeviceConfig(Map xmap) {
        this.deviceXMap = xmap;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#getActuatorXMap()
     */
    public Map getActuatorXMap() {
        return actuatorXMap;
    }

    protected void setActuatorConfig(Map xmap) {
        this.actuatorXMap = xmap;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#getMac()
     */
    public byte[] getMac() {
        // The stored array itself is returned, so a caller that changes it also changes this
        // configuration.
        return macAddress;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#getVersion()
     */
    public GenericVersion getVersion() {
        return version;
    }

    /**
     * @param version
     *            The version to set.
     */
    public void setVersion(GenericVersion version) {
        this.version = version;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#setMac(byte[])
     */
    public void setMac(byte[] mac) {
        this.macAddress = mac;

    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceConfig#getRuntimeXMap()
     */
    public Map getRuntimeXMap() {
        return runtimeXMap;
    }
}
