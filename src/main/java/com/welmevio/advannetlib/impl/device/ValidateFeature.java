/*
 * Checks that the device answers by issuing a READ through FeatureSupport.execute with no extra
 * parameters. It reads the reply's result entry as a boolean.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.framework.spec.rest.RESTService;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ObjectHelper;

/**
 * Used to ping the device.
 */
public class ValidateFeature extends FeatureSupport {

	public ValidateFeature(Device device) {
		super(device);
	}

	public boolean validate() throws DeviceException {
		Map<String, Object> _innerParams = new HashMap<String, Object>();
		// The cast unboxes the Boolean from transform, which either returns one or throws
		// DeviceException.
		return (Boolean) super.execute(_innerParams);
	}

	@Override
	protected RESTService.Operation getOperationType() {
		return RESTService.Operation.READ;
	}

	@Override
	protected Object transform(Map result) throws DeviceException {
		try {
			return ObjectHelper.figureOutBoolean(result.get("result"), false, true);
		} catch (Exception e) {
			throw new DeviceException(this.device, AdvanNetConstants.ERROR.RESULT_OPTION_NOT_DEFINED);
		}
	}

}
