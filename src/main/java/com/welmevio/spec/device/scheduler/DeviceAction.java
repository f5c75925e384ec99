package com.welmevio.spec.device.scheduler;

public interface DeviceAction {
	public enum ActionType {
		GPO_ACTION, MULTI_GPO_ACTION, BUZZER_ACTION, SPEAKER_ACTION
	}
}
