package com.welmevio.advannetlib.spec.device;

/**
 * Plays on the speaker.
 */
public class SpeakerAction extends DeviceAction {
	public SpeakerAction() {
		super(ActionType.SPEAKER_ACTION);
	}
}
