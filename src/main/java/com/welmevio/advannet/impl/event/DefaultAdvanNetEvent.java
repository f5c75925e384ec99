/*
 * Adds a free-text message and an exception text to an AdvanNet event and carries both through the
 * XMap as "msg" and "exception".
 */
package com.welmevio.advannet.impl.event;

import com.welmevio.spec.event.AdvanNetMsgEvent;

import java.util.Map;

import net.ihg.util.ExceptionUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultAdvanNetEvent extends AdvanNetEventSupport implements AdvanNetMsgEvent{

	protected String advannetId;

	private String msg;
	private String ex;

	public Map toXMap(){
		Map m =super.toXMap();
		// Void values are left out of the map, while fromXMap sets both fields from whatever the
		// map holds, including keys that are absent.
		if(!ObjectHelper.isVoid(msg))
			XMLMarshallableUtil.setString(m,"msg",msg);
		if(!ObjectHelper.isVoid(ex))
			XMLMarshallableUtil.setString(m,"exception",ex);
		return m;
	}

	public void fromXMap(Map m){
		super.fromXMap(m);
		setMsg(XMLMarshallableUtil.getString(m,"msg"));
		setMsgException(XMLMarshallableUtil.getString(m,"exception"));
	}

	public void setMsg(String msg){
		this.msg=msg;
	}

	public void setMsgException(Throwable t){
		// The stack trace is stored as text so that it can be serialized with the event.
		this.ex=ExceptionUtil.stackToString(t);
	}

	public void setMsgException(String ex){
		this.ex=ex;
	}
	
	public String getMsg(){
		return msg;
	}
	
	public String getMsgException(){
		return ex;
	}

}
