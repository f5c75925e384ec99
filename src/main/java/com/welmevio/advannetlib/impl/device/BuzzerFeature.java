/*
 * Sends a buzzer operation to a device through FeatureSupport. The BuzzerOp is passed under the
 * key PARAM_OP, the operation type is UPDATE, and transform returns null, so callers get no result
 * back.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.spec.op.BuzzerOp;

import java.util.HashMap;
import java.util.Map;

public class BuzzerFeature extends FeatureSupport {

	public BuzzerFeature(Device device) {
		super(device);
	}
	
	public void execute(BuzzerOp op) throws DeviceException{
		play(op);
	}

	public void play(BuzzerOp op) throws DeviceException {
		Map<String, Object> _innerParams = new HashMap<String, Object>();
		// Key under which FeatureSupport receives the operation.
		_innerParams.put("PARAM_OP", op);
		super.execute(_innerParams);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object transform(Map result) throws DeviceException {
		return null;
	}

	@Override
	protected RESTService.Operation getOperationType() {
		return RESTService.Operation.UPDATE;
	}

}
