package com.welmevio.spec.advancloud;

/**
 * The cloud agent of this system: its process (stop, restart), its settings and the messages,
 * pings and errors posted through it.
 */
public interface SCloudInstance {

	public enum Level {
		NONE, WARNING, ERROR
	}

	public void stop() throws SCloudException;

	public void restart(boolean force) throws SCloudException;

	public void addOrOverrideParam(String name, String value) throws SCloudException;

	public String getHost() throws SCloudException;

	public String getCode() throws SCloudException;

	public void connect(String host, String token);

	public boolean isConnected();

	public void postMessage(String fromid, String toid, String opid, String content);

	public void forceFlush();

	public boolean ping();

	public boolean error(String id, String msg, Level level);
}
