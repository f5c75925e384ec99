/*
 * Device event of type DEVICE_ERROR that carries a list of DeviceError records in its context
 * under "ERRORS". The addError overloads fill the fields they are not given with null, or with
 * code 0. toXMap writes each record as an "error" child of an "errors" element, and fromXMap reads
 * them back from there.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.DeviceError;
import com.welmevio.spec.event.DeviceErrorEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultDeviceErrorEvent extends DefaultDeviceEvent implements DeviceErrorEvent {

	static{
		// Runs once when the class is loaded, before any instance exists.
		ClassFactoryUtil.getObject("DEV_ERROR_EVENT");
	}
	
	public DefaultDeviceErrorEvent(){
		this.setType(DeviceEvent.EventType.DEVICE_ERROR);
		// Starts with an empty list, so getErrors returns a collection even before any error is
		// added.
		ctx.put("ERRORS",new ArrayList<DeviceError>());
	}
	
    public String toString(){
    	return "Event[" + this.type + "] errors: " + ctx.get("ERRORS");
    }
	
	public void addError(Date date, int code, String humanCode){
		
		DeviceError err = new DeviceError(date,code,humanCode,null,null);
		
		this.addError(err);
	}
	
	public void addError(Date date, int code, String humanCode, String msg, String stack){
		
		DeviceError err = new DeviceError(date,code, humanCode, msg,stack);
		
		this.addError(err);
	}
	
	public void addError(Date date, String msg, String stack){
		
		DeviceError err = new DeviceError(date,0,null, msg,stack);
		
		addError(err);
	}
	
	/**
	 * Recreates the list when the context no longer holds one, then appends. Duplicates are kept.
	 */
	public void addError(DeviceError error){
		Collection<DeviceError> c = (Collection<DeviceError>)ctx.get("ERRORS");
		if (c == null){
			c = new ArrayList<DeviceError>();
			ctx.put("ERRORS",c);
		}
		c.add(error);
	}

	public Collection<DeviceError> getErrors(){
		return (Collection<DeviceError>)ctx.get("ERRORS");
	}
	
	public Map toXMap(){
		
		Map m = super.toXMap();
		Map tmp = new HashMap();
		
		Collection<DeviceError> c = (Collection<DeviceError>)ctx.get("ERRORS");
		// An event with no errors produces no "errors" element at all.
		if (c != null && c.size() > 0){
			for (DeviceError de : c){
				Map tmp2 = new HashMap();
				
				XMLMarshallableUtil.setDate(tmp2,"ts",de.getDate());
				XMLMarshallableUtil.setInt(tmp2,"code",de.getCode());
				XMLMarshallableUtil.setString(tmp2,"humanCode",de.getHumanCode());
				XMLMarshallableUtil.setString(tmp2,"msg",de.getMsg());
				XMLMarshallableUtil.setString(tmp2,"stackTrace",de.getStackTrace());
				
				XMapUtil.addMultipleChild(tmp,"error",tmp2);
			}
			
			m.put("errors",tmp);
		}
		
		return m;
	}
	
	public void fromXMap(Map m){
		super.fromXMap(m);
		
		// Each child's ts, code, humanCode, msg and stackTrace become one DeviceError, mirroring
		// the fields written by toXMap.
		List<Map> l = XMapUtil.getMultipleChild(m,"error","errors");
		if (l != null && l.size() > 0){
		
			Collection<DeviceError> c = (Collection<DeviceError>)ctx.get("ERRORS");
			if (c != null){
				c = new ArrayList<DeviceError>();
				ctx.put("ERRORS",c);
			}
			
			for (Map tmp : l){
				
				c.add(new DeviceError(
					XMLMarshallableUtil.getDate(tmp,"ts"),
					XMLMarshallableUtil.getInt(tmp,"code"),
					XMLMarshallableUtil.getString(tmp,"humanCode"),
					XMLMarshallableUtil.getString(tmp,"msg"),
					XMLMarshallableUtil.getString(tmp,"stackTrace")
				));
	
			}
		}
	}
	
	public Message getMessage() throws MessageException {
		return super.getMessage();
	}
	
	/**
	 * Builds a sample event with two errors and prints it as a device message.
	 */
	public static void main(String args[]){
		try{
			DefaultDeviceErrorEvent cds = new DefaultDeviceErrorEvent();
			
			cds.setAdvanNetId("AdvanNet-instance-02:00:00:00:00:01-1000");
			cds.setDeviceId("tower@1");
			cds.setType(DeviceEvent.EventType.DEVICE_ERROR);
			
			cds.addError(new Date(),23,"SENSOR_ERROR","Invalid value returned","This is a loooong stack");
			cds.addError(new Date(),"No Internet connectivity","This is a loooong stack");
			
			
			DeviceMessage m = ((DeviceMessage)cds.getMessage());
			m.setDeviceId("tower@1");
			m.setAdvanNetId("AdvanNet-instance-02:00:00:00:00:01-1000");
		
			
			System.out.println(
					MessageUtil.toString(m,true)
			);
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
