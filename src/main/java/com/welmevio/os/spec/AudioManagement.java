package com.welmevio.os.spec;

import java.io.IOException;
import java.net.URL;

/**
 * Plays sounds on the host.
 */
public interface AudioManagement {

	/** Plays the sound at the URL, repeat times. */
	void play(URL sound, int repeat) throws IOException;
}
