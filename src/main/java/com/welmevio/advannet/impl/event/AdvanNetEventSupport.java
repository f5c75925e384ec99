/*
 * Base for AdvanNet events that adds the AdvanNet id to the base event data. The id is stored in
 * the XMap under "advanNetId", so toXMap and fromXMap round-trip it, and passivate clears it along
 * with the base state. getMessage wraps the event in an EventMessage created for the event type's
 * name and marks it "ERROR" when the type is an error type.
 */
package com.welmevio.advannet.impl.event;

import com.welmevio.framework.impl.event.EventBaseSupport;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.message.EventMessage;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

//Support for an event for ADVANNET
public abstract class AdvanNetEventSupport extends EventBaseSupport implements AdvanNetEvent{

	protected String advannetId;
	
	public AdvanNetEventSupport(){
		super(null);
	}

	public String toString(){
		return "TYPE["+type+"]";
	}
	
	public String getAdvanNetId(){
		return advannetId;
	}
		
	public Message getMessage()throws MessageException{
		// The factory is keyed by getType().toString(), and the cast expects that factory to
		// return an EventMessage.
		EventMessage m =(EventMessage)MessageManager.getMessageFactory().newInstance(getType().toString());
		m.setEvent(this);
		if(type.isErrorType()){
			m.setStatus("ERROR");
		}
		return m;
	}

	public Map toXMap(){
		Map m =super.toXMap();
		XMLMarshallableUtil.setString(m,"advanNetId",advannetId);
		return m;
	}
	
	public void fromXMap(Map m){
		super.fromXMap(m);
		this.advannetId= XMLMarshallableUtil.getString(m,"advanNetId");
	}
	
	public void setAdvanNetId(String id){
		this.advannetId = id;
	}
	
	public void passivate(){
		super.passivate();
		this.advannetId = null;
	}

}
