package com.welmevio.spec.device;

/**
 * Multiplexer in front of the ports of a reader: maps virtual antenna ports to reader and mux
 * ports.
 */
public interface RFIDReaderMuxer {

	public int resolvePort(int readerPort);

	public int resolveMux1(int readerPort);

	public int getVirtualPort(int port, int mux1, int mux2);

	public void start();

	public void stop();
}
