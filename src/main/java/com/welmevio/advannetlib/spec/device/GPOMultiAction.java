package com.welmevio.advannetlib.spec.device;

/**
 * Sets several GPO lines.
 */
public class GPOMultiAction extends DeviceAction {
	public GPOMultiAction() {
		super(ActionType.MULTI_GPO_ACTION);
	}
}
