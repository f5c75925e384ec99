/*
 * Validator that accepts every device: validate logs one info line and returns OK without touching
 * the device. Its id is fixed to the simple class name rather than read from configuration, and it
 * offers no filter.
 */
package com.welmevio.device.impl.validator;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.DeviceValidator;
import com.welmevio.spec.protocol.EpcGen2Configuration;

import java.io.IOException;

import net.ihg.util.log.ClassLog;

public class VoidValidator implements DeviceValidator {

private static final ClassLog log = ClassLog.getClassLog("device validator");

public DeviceStatus validate(Device device) throws IOException,DeviceException {
    log.info("VoidValidator");
	return DeviceStatus.OK;
}
public EpcGen2Configuration.Filter getFilter() {
	return null;
}
public String getId() {
    return this.getClass().getSimpleName();
}
}
