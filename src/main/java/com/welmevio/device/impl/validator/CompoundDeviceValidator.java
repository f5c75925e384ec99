/*
 * Fans one device check out to child validators loaded from configuration and merges their
 * answers. onInit sets the id and instantiates each configured child. validate then calls every
 * child and gathers the statuses into one CompoundDeviceStatus.
 */
package com.welmevio.device.impl.validator;

import com.welmevio.spec.device.CompoundDeviceStatus;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.DeviceValidator;
import com.welmevio.spec.protocol.EpcGen2Configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class CompoundDeviceValidator extends InitializableBase implements DeviceValidator {

    protected static final ClassLog log = ClassLog.getClassLog("[VALIDATOR]");

    /**
     * Keyed by each child's own configured "id" entry, not by this validator's id. A later entry
     * with a duplicate id replaces the earlier one, and HashMap gives no fixed call order.
     */
    protected Map<String, DeviceValidator> validators = new HashMap<String, DeviceValidator>();

    protected String id;

    public void onInit() {
        super.onInit();
        final ConfigurationHelper ch = getConfigurationHelper();

        id = ch.getString("id", this.getClass() .getSimpleName());

        // The list is accepted under any of four alternative key names, so configurations that use
        // any of them load the same way.
        List<Map> l = ch.getList(new String[] { "validators", "xvalidators", "yvalidators", "zvalidators" }, new String[] { "validator", "xvalidator", "yvalidator", "zvalidator" });

        if (l != null) {

            for (Map m : l) {
                String id = (String)m.get("id");

                // A child that fails to instantiate is logged and left out, and the remaining
                // entries still load.
                try {
                    validators.put(id, (DeviceValidator)ClassFactoryManager .getGlobal().getInstance(m));
                } catch (Exception e) {
                    log.error("Error instantianting device validator.", e);
                }

            }

        }

    }

    @Override
    public DeviceStatus validate(Device device) throws IOException,DeviceException {

        CompoundDeviceStatus val = new CompoundDeviceStatus();

        // An exception from any child propagates, and the statuses gathered so far are dropped.
        // With no children the result is an empty compound status.
        for (DeviceValidator dv : validators.values()) {
            val.addDeviceStatus(dv.validate(device));
        }

        return val;
    }

    @Override
    public EpcGen2Configuration.Filter getFilter() {
        return null;
    }

    public String getId() {
        return id;
    }

}
