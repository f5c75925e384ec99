// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReaderException(String message) {
		super(message);
	}

	public ReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
