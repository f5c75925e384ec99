/*
 * Abstract base for validators that take an id from configuration and apply no EPC filter. The id
 * defaults to the concrete class's simple name. Subclasses supply validate, and getId returns null
 * until onInit has run.
 */
package com.welmevio.device.impl.validator;

import com.welmevio.spec.device.DeviceValidator;
import com.welmevio.spec.protocol.EpcGen2Configuration;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public abstract class DeviceValidatorSupport extends InitializableBase implements DeviceValidator {

    protected static final ClassLog log = ClassLog.getClassLog("[VALIDATOR]");

    protected String id;

    @Override
    public void onInit() {

        super.onInit();

        final ConfigurationHelper ch = getConfigurationHelper();

        id = ch.getString("id", this.getClass().getSimpleName());

    }

    @Override
    public EpcGen2Configuration.Filter getFilter() {
        return null;
    }

    public String getId()  {
        return id;
    }

}
