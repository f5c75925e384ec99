package com.welmevio.advannetlib.spec;

import com.welmevio.advannetlib.spec.conf.ActionTrigger;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.RFIDMode;
import com.welmevio.advannetlib.spec.conf.SystemMode;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.spec.model.Antenna;

import java.util.Map;

/**
 * Builds the client objects (actions, events, modes, antennas) from the maps a server sends.
 */
public interface AdvanNetFactory {
	/**
	 * Each method builds one client object from a map a server sent, and modes and triggers are
	 * built from their parent or parts: system mode from device, device mode from system mode,
	 * read mode from device mode, trigger from event plus action.
	 */
	public DeviceAction createAction(Map xmap) throws AdvanNetLibException;

	public ActuatorEvent createEvent(Map xmap) throws AdvanNetLibException;

	/**
	 * This builder and createActionTrigger declare no AdvanNetLibException, unlike the other five.
	 */
	public RFIDMode createRFIDReadMode(DeviceMode deviceMode, Map xmap);

	public ActionTrigger createActionTrigger(ActuatorEvent event, DeviceAction action);

	public SystemMode createSystemMode(Device device, Map m) throws AdvanNetLibException;

	public DeviceMode createDeviceMode(SystemMode mode, Map devMap) throws AdvanNetLibException;

	public Antenna createAntenna(Device device, Map xmap) throws AdvanNetLibException;
}
