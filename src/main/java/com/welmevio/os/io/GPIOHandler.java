package com.welmevio.os.io;

/**
 * A GPIO line.
 */
public interface GPIOHandler extends IOHandler {

	/** The logical line number, 1 based. */
	int getNumber();
}
