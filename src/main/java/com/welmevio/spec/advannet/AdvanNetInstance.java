package com.welmevio.spec.advannet;

import java.util.List;

import net.ihg.util.SoftwareVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Status of the running AdvanNet: its id and version, its state messages and the operation state
 * derived from them.
 */
public interface AdvanNetInstance extends XMLMarshallable {

	/** State of the whole system, shown by the diagnostics. */
	public enum SystemState {
		INITIALIZING, ESTABLISHING_CONNECTION, OK, HW_RFID_ERROR, HW_OTHER_ERROR, SHUTTING_DOWN
	}

	/** State derived from the current state messages. */
	public enum OperationState {
		OK, BOOT_PROBLEMS, COMM_PROBLEMS, INTERNAL_PROBLEMS
	}

	public List<OperationState> getOperationState();

	public SoftwareVersion getVersion();

	public List<StateMessage> getMessages();

	public List<StateMessage> getMessages(StateMessageFilter filter);

	public void addMessage(StateMessage msg, long ttl);

	public void addMessage(StateMessage msg, boolean createFeed, long ttl);

	public String getID();

	public byte[] getIDBytes();

	public Object getParameter(String path);

	public boolean setParameter(String path, Object value);

	public void shutdown();
}
