/*
 * Device event of type DEVICE_INFO that carries free-text info strings plus old/new read mode,
 * old/new device mode and started/stopped flags. Only the info strings travel through the XMap.
 * `toXMap` nests them as repeated "info" children under "infos", and `fromXMap` rebuilds the list
 * from that structure. The mode and flag fields are not serialized by this class. `main` builds a
 * sample event, converts it to a DeviceMessage and prints it.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultDeviceInfoEvent extends DefaultDeviceEvent implements
		DeviceInfoEvent {
	
	static {
		// Runs once at class load. The returned object is discarded.
		ClassFactoryUtil.getObject("DEV_INFO_EVENT");
	}
	
	/**
	 * `getInfo` returns this list itself, so callers that change the returned collection change
	 * the event.
	 */
	Collection<String> infoList = new ArrayList<String>();
        
        RFIDOperationMode oldReadMode;
        RFIDOperationMode newReadMode;
        
        DeviceMode oldDeviceMode;
        DeviceMode newDeviceMode;
        
        boolean started;
        boolean stopped;
	
	public DefaultDeviceInfoEvent() {		
		super();
		// Only a default, since `setType` can replace it later, as `main` does with DEVICE_ERROR.
		setType(EventType.DEVICE_INFO);
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return "Event[" + type + "] info: " + infoList;
	}
	
	public void addInfo(String info) {
		infoList.add(info);		
	}
	
	public Collection<String> getInfo() {
		return infoList;
	}
	
	public Map toXMap() {
		Map m = super.toXMap();
		Map tmp = new HashMap();
		for(String s : infoList){
			XMapUtil.addMultipleChild(tmp,"info", s);
		}
		// An empty list writes no "infos" entry at all. `fromXMap` then finds nothing and leaves
		// the list empty.
		if(tmp.size() > 0){
			m.put("infos", tmp);
		}	
		
		return m;
	}
	
	public void fromXMap(Map m) {
		super.fromXMap(m);
		
		List<Map> l  = XMapUtil.getMultipleChild(m, "infos", "info");
		// Cleared first so that repeated `fromXMap` calls replace the list instead of appending to
		// it.
		infoList.clear();
		if(l != null && l.size() > 0){
			for(Object tmp : l){
				// Children may arrive as plain text or as maps holding an "info" entry. Any other
				// type is skipped.
				if(tmp instanceof CharSequence){
					infoList.add(((CharSequence) tmp).toString());
				} else if (tmp instanceof Map){
					infoList.add((String) ((Map) tmp).get("info"));
				}
			}
		}
	}

	public Message getMessage() throws MessageException {
		return super.getMessage();
	}
	
	public static void main(String[] args) {
		try {
			DefaultDeviceInfoEvent cds = new DefaultDeviceInfoEvent();
			cds.setAdvanNetId("AdvanNet-instance-02:00:00:00:00:01-3161");
			cds.setDeviceId("tower@1");
			cds.setType(DeviceEvent.EventType.DEVICE_ERROR);
			cds.addInfo("info1");
			cds.addInfo("info2");
			cds.addInfo("info3");
			cds.addInfo("info4");
			
			// The cast assumes the superclass builds a DeviceMessage for this event. The IDs are
			// then set on the message directly as well.
			DeviceMessage m = (DeviceMessage) cds.getMessage();
			m.setDeviceId("tower@1");
			m.setAdvanNetId("AdvanNet-instance-02:00:00:00:00:01-3161");
			
			System.out.println(MessageUtil.toString(m, true));
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public RFIDOperationMode getOldReadMode() {
        return oldReadMode;
    }

    public void setOldReadMode(RFIDOperationMode m) {
        this.oldReadMode = m;
    }

    public RFIDOperationMode getNewReadMode() {
        return newReadMode;
    }

    public void setNewReadMode(RFIDOperationMode m) {
        this.newReadMode = m;
    }

    public DeviceMode getOldDeviceMode() {
        return oldDeviceMode;
    }

    public void setOldDeviceMode(DeviceMode mode) {
        this.oldDeviceMode = mode;
    }

    public DeviceMode getNewDeviceMode() {
        return newDeviceMode;
    }

    public void setNewDeviceMode(DeviceMode mode) {
        this.newDeviceMode = mode;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * The flags are plain fields with no link to the mode fields, so callers set each one
     * themselves.
     */
    public void setIsStarted(boolean s) {
        started = s;
    }

    public void setIsStopped(boolean s) {
        stopped = s;
    }	
	
	
}
