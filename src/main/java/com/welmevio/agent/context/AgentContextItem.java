/*
 * Holds one context level's attributes in a lazily created map behind synchronized accessors;
 * reading or resetting before any set simply yields null or does nothing.
 */
package com.welmevio.agent.context;

import java.util.HashMap;
import java.util.Map;

class AgentContextItem implements Cloneable{
	private Map attributes;
	
	void onPop(){
		
	}
	
	public Object clone(){
		try {
			// A shallow copy, so the clone shares the same attributes map.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error("This should never happen!");
		}
	}
	
	synchronized Object getAttribute(String attname){
		if (attributes==null) return null;
		return attributes.get(attname);
	}
	
	synchronized void setAttribute(String attname, Object value){
		if(attributes==null){
			attributes=new HashMap();
		}
		attributes.put(attname,value);
	}
	
	synchronized void resetAttribute(String attname){
		if(attributes==null) return;
		attributes.remove(attname);
	}
}
