package com.welmevio.thingmagic;

import com.thingmagic.ReaderException;
import com.thingmagic.SerialReader;

/**
 * Serial ThingMagic reader with the project's switches: the track filter used by the static tag
 * alarm mode, and the compatibility mode for older module firmware.
 */
public class TMSerialReader extends SerialReader {

	/** Whether reads pass through the track filter; the alarm read mode turns it off on stop. */
	public volatile boolean doTrackFilter;

	private boolean compatibilityMode;

	public TMSerialReader(String uri) throws ReaderException {
		super(uri);
	}

	public void enableCompatibilityMode(boolean enable) {
		this.compatibilityMode = enable;
	}

}
