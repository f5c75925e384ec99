/*
 * Device action fixed to BUZZER_ACTION; its operation is attached later through setOp.
 */
package com.welmevio.advannetlib.spec.device;

/**
 * Sounds the buzzer.
 */
public class BuzzerAction extends DeviceAction {
	public BuzzerAction() {
		super(ActionType.BUZZER_ACTION);
	}
}
