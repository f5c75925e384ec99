/*
 * Declares a client-side handle to one device of an AdvanNet server. It exposes the device's spec,
 * network settings and owning server, and keeps two statuses apart: RunStatus is the client's own
 * use of the device, RemoteStatus is the state the server reports. It also declares calls for the
 * lifecycle (start, stop, shutdown, dispose), for device modes, for running operations and for
 * reading or writing parameters. Events and run-status changes go to registered DeviceListeners,
 * and failures go to registered DeviceExceptionListeners.
 */
package com.welmevio.advannetlib.spec.device;

import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.SystemMode;
import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.op.Op;
import com.welmevio.util.net.NetworkSettings;

import java.util.Collection;

/**
 * A device of an AdvanNet server, driven remotely through the server.
 */
public interface Device extends Identifiable {

	/** The device as this client uses it. */
	public enum RunStatus {
		/**
		 * Client-side states; DeviceListener.onStatusChange receives the old and new value of this
		 * enum.
		 */
		AVAILABLE, IN_USE, NOT_REACHABLE, DISPOSED
	}

	/** The device's state on the server. */
	public enum RemoteStatus {
		/**
		 * Server-side states, kept separate from RunStatus.
		 */
		UNKNOWN, CONNECTED, RUNNING, STOPPED, SHUTDOWN
	}

	public DeviceSpec getSpec();

	public NetworkSettings getNetworkSettings();

	public AdvanNetServerInstance getAdvanNetServerInstance();

	public RunStatus getRunStatus();

	public RemoteStatus getRemoteStatus();

	public SystemMode getSystemMode();

	/**
	 * Only the features of the given type are returned, for example every GPO line when the type
	 * is GPO.
	 */
	public Collection<DeviceFeature> getFeatures(DeviceFeature.Type type);

	public Collection<Antenna> getAntennas();

	public void start() throws AdvanNetLibException;

	public void stop() throws AdvanNetLibException;

	public void shutdown() throws AdvanNetLibException;

	public void dispose() throws AdvanNetLibException;

	public void setDeviceMode(DeviceMode mode) throws DeviceException;

	/**
	 * Same as the one-argument form, but it also selects the RFID operation mode to use under the
	 * device mode.
	 */
	public void setDeviceMode(DeviceMode mode, RFIDOperationMode rfMode) throws DeviceException;

	/**
	 * The result is an untyped Object, so each caller casts it according to the operation it sent.
	 */
	public Object executeOp(Op op) throws AdvanNetLibException;

	public Object getParameter(Param param) throws ParamException;

	public void setParameter(Param param, Object value) throws ParamException;

	/**
	 * Listeners added here receive sensor, GPI and alarm events as well as run-status changes;
	 * removeListener detaches them.
	 */
	public void registerListener(DeviceListener listener);

	public void removeListener(DeviceListener listener);

	public void registerExceptionListener(DeviceExceptionListener listener);

	public void removeExceptionListener(DeviceExceptionListener listener);
}
