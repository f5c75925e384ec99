package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.spec.op.GPOOp;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to create GPO output from the device.
 */
public class GPOFeature extends FeatureSupport {

	public GPOFeature(Device device) {
		super(device);
	}

	/**
	 * Sends the GPO operation to the device, using this feature's number as
	 * the output.
	 * @param op
	 * @throws DeviceException
	 */
	public void execute(GPOOp op) throws DeviceException {
		// Rebuilt so the output is always this feature's number, whatever number the caller's op
		// had. op must not be null.
		op = new GPOOp(this.getFeatureNumber(), op.getHigh() , op.getTon(), op.getToff(), op.getTotal());
		Map<String, Object> _innerParams = new HashMap<String, Object>();
		_innerParams.put(PARAM_OP, op);
		// UPDATE sends the map as the request body, and nothing is returned.
		super.execute(_innerParams);
	}

	@Override
	protected Object transform(Map result) throws DeviceException {
		return null;
	}

	@Override
	protected RESTService.Operation getOperationType() {
		return RESTService.Operation.UPDATE;
	}

}
