/*
 * Declares one mode a device can run in. It lists the allowed RFID read modes with a default and a
 * read trigger. It gives the events and actions its actuators may use and builds default actuator
 * maps for a given device.
 */
package com.welmevio.spec.conf;

import com.welmevio.framework.spec.AllowedValues;
import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.ReadTrigger;

import java.util.Collection;
import java.util.List;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A mode a device can run in: its read modes, read trigger and default actuators.
 */
public interface DeviceMode extends XMLMarshallable {
	public String getID();

	/**
	 * Returns the AllowedValues for one kind of Identifiable object, chosen by its class.
	 */
	public AllowedValues getAllowedObjects(Class<? extends Identifiable> classname);

	public List<RFIDReadMode> getReadModes();

	public RFIDReadMode getDefaultReadMode();

	public ReadTrigger getReadTrigger();

	/**
	 * Takes the device, so the default actuator map can differ between devices in the same mode.
	 */
	public ActuatorConf getDefaultActuatorConf(Device device);

	public Collection<ActuatorEvent> getAvailableEvents();

	public Collection<ActuatorAction> getAvailableActions();

	/**
	 * Hidden attributes are added by name, one at a time or as a collection; no getter for them is
	 * declared here.
	 */
	public void addHiddenAttribute(String att);

	public void addHiddenAttributes(Collection<String> atts);
}
