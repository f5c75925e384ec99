/*
 * Reads one general purpose input as a boolean. getValue wraps the feature number in a GPIOp and
 * passes it under PARAM_OP to FeatureSupport.execute, which issues a READ because getOperationType
 * says so. transform then turns the reply's result entry into a Boolean.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.spec.op.GPIOp;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ObjectHelper;

/**
 * Used to read GPI input from the device.
 */
public class GPIFeature extends FeatureSupport {

	public GPIFeature(Device device) {
		super(device);
	}

	public boolean execute() throws DeviceException {
		return this.getValue();
	}
	
	public boolean getValue() throws DeviceException {
		
		GPIOp op = new GPIOp(this.getFeatureNumber());
		Map<String, Object> _innerParams = new HashMap<String, Object>();
		_innerParams.put(PARAM_OP, op);
		return (Boolean) super.execute(_innerParams);
	}

	@Override
	protected RESTService.Operation getOperationType() {
		return RESTService.Operation.READ;
	}

	@Override
	protected Object transform(Map result) throws DeviceException {
		try {
			// Any conversion failure becomes RESULT_OPTION_NOT_DEFINED, and the original cause is
			// dropped.
			return ObjectHelper.figureOutBoolean(result.get("result"), false, true);
		} catch (Exception e) {
			throw new DeviceException(this.device, AdvanNetConstants.ERROR.RESULT_OPTION_NOT_DEFINED);
		}
	}
	
}
