package com.welmevio.spec.reader;

/**
 * A multiplexer with its own connection, switched to an antenna port by the reader.
 */
public interface ControllableRFIDMux {

	public boolean isInited();

	public boolean init() throws Exception;

	public boolean close();

	public String getIP();

	/** Switches the input to the output port; false when the multiplexer does not answer. */
	public boolean setAntennaPort(int input, int port);
}
