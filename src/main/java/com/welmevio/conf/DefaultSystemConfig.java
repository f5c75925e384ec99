/*
 * Holds the system-level configuration, a config version and a SystemRuntimeConfig, and converts
 * it to and from a map wrapped under the root key SYSTEM_CONFIG. toXMap requires a version to be
 * set and writes a class alias, a properties map holding the current date and the version, and the
 * runtime config under "system". fromXMap accepts either that wrapped root or the inner contents
 * map directly. It always replaces the runtime config with a new DefaultSystemRuntimeConfig.
 */
package com.welmevio.conf;

import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.SystemConfig;
import com.welmevio.spec.conf.SystemRuntimeConfig;
import com.welmevio.util.net.NetworkUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.GenericVersion;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultSystemConfig extends InitializableBase implements SystemConfig {

    private Map<String, DeviceConfig> deviceConfsByMac = new HashMap<String, DeviceConfig>();

    private SystemRuntimeConfig runtimeConfig;

    private GenericVersion version;

    public Map toXMap() {

        // A version must be set first through setConfigVersion, setVersion or fromXMap; otherwise
        // export fails with a RuntimeException.
        if (version == null) {
            throw new RuntimeException("Version not defined!!");
        }

        Map contents = new LinkedHashMap();
        Map props = new HashMap();

        XMLMarshallableUtil.setString(contents, "class", ClassFactoryUtil
                .getJavaClassnameAlias(this));

        // The date records when the export happened. fromXMap does not read it back.
        XMLMarshallableUtil.setDate(props, "date", new Date());
        XMLMarshallableUtil.setObject(props, "version", version);

        contents.put("properties", props);
        // The runtime config object is placed in the map as is, without conversion, and is null if
        // it was never set.
        contents.put("system", runtimeConfig);

        Map root = new HashMap();
        root.put("SYSTEM_CONFIG", contents);
        return root;
    }

    public void fromXMap(Map m) throws InvalidFormatException {

        Map<String, Map> contents = null;
        // Accepting both shapes lets the full toXMap output or just its inner contents map be read
        // back.
        if (m.containsKey("SYSTEM_CONFIG")) {
            contents = (Map) m.get("SYSTEM_CONFIG");
        } else {
            contents = m;
        }

        Map props = contents.get("properties");
        this.version = (GenericVersion) XMLMarshallableUtil.getObjectWithClass(props, "version",
                "SOFTWARE_VERSION");

        // The existing runtime config is discarded even when "system" is absent, which leaves a
        // new, unpopulated DefaultSystemRuntimeConfig in its place.
        this.runtimeConfig = new DefaultSystemRuntimeConfig();

        Map mm = contents.get("system");
        if (mm != null) {
            this.runtimeConfig.fromXMap(mm);
        }
    }

    public void addHiddenAttribute(String att) {
    }
    
    public void addHiddenAttributes(Collection<String> atts) {
    }

    private String getKey(byte[] macAddress) {
        // Keys take the form "mac_" followed by the MAC with '_' separators. getReverseKey strips
        // that four-character prefix before parsing the MAC back.
        return "mac_" + NetworkUtil.getMacAddress(macAddress, '_');
    }

    private byte[] getReverseKey(String key) {
        return NetworkUtil.macFromFormattedString(key.substring(4));
    }

    public GenericVersion getConfigVersion() {
        return version;
    }

    public void setConfigVersion(GenericVersion version) {
        this.version = version;
    }

    protected void setVersion(GenericVersion version) {
        this.version = version;
    }

    @Override
    public SystemRuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    public void addRuntimeConfig(SystemRuntimeConfig config) {
        this.runtimeConfig = config;
    }
}
