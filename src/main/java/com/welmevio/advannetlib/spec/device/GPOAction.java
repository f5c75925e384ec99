package com.welmevio.advannetlib.spec.device;

/**
 * Sets a GPO line.
 */
public class GPOAction extends DeviceAction {
	public GPOAction() {
		super(ActionType.GPO_ACTION);
	}
}
