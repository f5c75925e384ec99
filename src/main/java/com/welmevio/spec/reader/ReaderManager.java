package com.welmevio.spec.reader;

import com.welmevio.reader.impl.DefaultRFIDReaderManagement;

/**
 * Holds the reader registry of the agent.
 */
public class ReaderManager {

	private static final ReaderManager global = new ReaderManager();

	private final RFIDReaderManagement management = new DefaultRFIDReaderManagement();

	public static ReaderManager getGlobal() {
		return global;
	}

	public RFIDReaderManagement getManagement() {
		return management;
	}
}
