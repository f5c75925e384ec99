package com.welmevio.os.io;

import java.io.IOException;

/**
 * An analog to digital converter pin.
 */
public interface ADCHandler extends IOHandler {

	/** The reading, scaled to 0..1 of the converter's range. */
	float getValue() throws IOException;
}
