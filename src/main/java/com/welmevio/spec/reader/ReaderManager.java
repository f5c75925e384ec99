/*
 * Keeps one shared instance, made when the class loads, that owns one default reader registry and
 * one default firmware store; callers that go through getGlobal all see the same readers and
 * firmware.
 */
package com.welmevio.spec.reader;

import com.welmevio.reader.impl.DefaultFirmwareManagement;
import com.welmevio.reader.impl.DefaultRFIDReaderManagement;
import com.welmevio.spec.model.FirmwareManagement;

/**
 * Holds the reader registry of the agent.
 */
public class ReaderManager {

	private static final ReaderManager global = new ReaderManager();

	private final RFIDReaderManagement management = new DefaultRFIDReaderManagement();

	private final FirmwareManagement firmwareManagement = new DefaultFirmwareManagement();

	public static ReaderManager getGlobal() {
		return global;
	}

	public RFIDReaderManagement getManagement() {
		return management;
	}

	/** The RF firmware images by firmware id. */
	public FirmwareManagement getFirmwareManagement() {
		return firmwareManagement;
	}
}
