package com.welmevio.advannetlib.spec;

import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.DeviceSpec;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

/**
 * One AdvanNet server as the client sees it: its REST resources, its devices and the event
 * connection it pushes messages through.
 */
public interface AdvanNetServerInstance {
	public String getId();

	public InetAddress getAddress();

	public AdvanNetFactory getFactory();

	/** Reads the server status (id, version, messages) and checks the version is supported. */
	public void validate() throws IOException, AdvanNetException;

	public void init() throws AdvanNetException;

	public void connect() throws IOException;

	public void shutdown() throws IOException;

	public Iterator<Device> getDevices() throws AdvanNetException;

	public Device addDevice(InetAddress address, DeviceSpec spec) throws AdvanNetException;

	public void disposeDevice(Device device);

	public Map retrieveFile(String file) throws AdvanNetException;

	public Map retrieveDeviceFile(String id) throws AdvanNetException;

	public void registerListener(AdvanNetServerListener listener, Device device);

	public Object getParameter(Param param) throws ParamException;

	public void setParameter(Param param, Object value) throws ParamException;
}
