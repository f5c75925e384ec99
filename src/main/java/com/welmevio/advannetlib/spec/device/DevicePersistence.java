/*
 * Declares configuration storage kept on the server, with one set of methods per device and a
 * parallel set per server instance. Every call names a profile. Export returns the stored
 * configuration as an InputStream, and import reads such a stream back; import also declares
 * IOException because it consumes the caller's stream.
 */
package com.welmevio.advannetlib.spec.device;

import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;

import java.io.IOException;
import java.io.InputStream;

/**
 * Saves, resets, exports and imports the configuration of a device, or of a whole server, on the
 * server, under a profile.
 */
public interface DevicePersistence {
	/**
	 * The device methods (load, persist, reset, export, import) work on one device's configuration
	 * under the named profile.
	 */
	public void loadConf(Device device, String profile) throws AdvanNetLibException;

	public void persistConf(Device device, String profile) throws AdvanNetLibException;

	public void resetConf(Device device, String profile) throws AdvanNetLibException;

	public InputStream exportConf(Device device, String profile) throws AdvanNetLibException;

	public void importConf(Device device, InputStream conf, String profile) throws IOException, AdvanNetLibException;

	/**
	 * The system methods mirror the device methods but act on the whole server instance passed in.
	 */
	public void loadSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException;

	public void persistSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException;

	public void resetSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException;

	public InputStream exportSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException;

	public void importSystemConf(AdvanNetServerInstance advannet, InputStream conf, String profile) throws AdvanNetLibException, IOException;
}
