/*
 * A device event that carries a device status as its diagnostics payload. It adds the status to
 * the parent's serialised map under "diagnostics" and reads it back the same way. A missing status
 * is accepted on read but logged at a limited rate. main builds a compound status from two simple
 * error statuses, prints its map and formatted form, then wraps it in an event and prints the
 * resulting device message.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.CompoundDeviceStatus;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.SimpleDeviceStatus;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DiagnosticsEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MessageUtil;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapManager;

public class DefaultDiagnosticsEvent extends DefaultDeviceEvent implements DiagnosticsEvent {

	static{
		ClassFactoryUtil.getObject("DIAGNOSTICS_EVENT");//add to factory
	}
	
    /**
     * Package-visible and read through getDeviceStatus; it can be null after fromXMap reads a map
     * without the key.
     */
    DeviceStatus diagnostics;

	@Override
	public String toString() {
		return "Event["+type+"] diagnostics: "+diagnostics;
	}

	public void setDeviceStatus(DeviceStatus status) {
		this.diagnostics = status;
	}

	public DeviceStatus getDeviceStatus() {
		return diagnostics;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setObject(m, "diagnostics", diagnostics);
		return m;
	}

	@Override
	public void fromXMap(Map m) {
		super.fromXMap(m);
		// The status is stored before the null check, so a missing entry replaces any earlier
		// status rather than keeping it.
		DeviceStatus status = (DeviceStatus)XMLMarshallableUtil.getObject(m, "diagnostics");
		setDeviceStatus(status);
		if(status == null){
			// The throttle key is the class name plus a suffix, so each kind of missing field is
			// limited separately.
			LogUtil.logWithFrequency(this.getClass().getName()+"DIAGNOSTICS_MISSING",200,"Diagnostics missing.", 3);
		}
	}

	@Override
	public Message getMessage() throws MessageException {
		return super.getMessage();
	}

	
	public static void main(String [] args){
		try{
			CompoundDeviceStatus cds = new CompoundDeviceStatus();
			String errors = "error1,error2,error3";
			String info = "info1,info2,info3";
			// Each comma-separated string becomes the error or info list of one ERROR status.
			SimpleDeviceStatus simple = new SimpleDeviceStatus(DeviceStatus.Status.ERROR, StringUtil.toList(errors, ","), StringUtil.toList(info, ","));
			cds.addDeviceStatus(simple);
			errors = "2error1,2error2,2error3";
			info = "2info1,2info2,2info3";
			simple = new SimpleDeviceStatus(DeviceStatus.Status.ERROR, StringUtil.toList(errors, ","), StringUtil.toList(info, ","));
			cds.addDeviceStatus(simple);
			System.out.println(cds.toXMap().toString());
			System.out.println(XMapManager.getDefaultParser().mapToString("deviceDiagnostics", cds.toXMap(), true));
			DefaultDiagnosticsEvent e = new DefaultDiagnosticsEvent();
			e.advannetId = "AdvanNet-instance-02:00:00:00:00:01-3161";
			e.setDeviceId("tower@1");
			e.type = DeviceEvent.EventType.DIAGNOSTICS;
			e.setDeviceStatus(cds);
			// The parent builds the message, and the cast to a device message lets the device and
			// network ids be set before printing.
			DeviceMessage m = (DeviceMessage)e.getMessage();
			m.setDeviceId("tower@1");
			m.setAdvanNetId("AdvanNet-instance-02:00:00:00:00:01-3161");
			System.out.println(MessageUtil.toString(m,true));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
