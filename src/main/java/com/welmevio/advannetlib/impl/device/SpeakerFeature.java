package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.spec.op.SpeakerOp;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to play tones from device.
 */
public class SpeakerFeature extends FeatureSupport {

	public SpeakerFeature(Device device) {
		super(device);
	}
	
	/**
	 * Same as {@link #play(SpeakerOp)}.
	 * @param op The operation of this speaker device
	 * @throws DeviceException 
	 */
	public void execute(SpeakerOp op) throws DeviceException {
		this.play(op);
	}
	

	/**
	 * Plays a tone.
	 * 
	 * @param op
	 *            The operation of this speaker device
	 * @throws DeviceException
	 */
	public void play(SpeakerOp op) throws DeviceException {
		// Sent by UPDATE, so the op goes in the request body, not the path. transform returns
		// null, so nothing comes back.
		Map<String, Object> _innerParams = new HashMap<String, Object>();
		_innerParams.put(PARAM_OP, op);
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
