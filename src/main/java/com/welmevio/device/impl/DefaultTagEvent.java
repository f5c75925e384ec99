package com.welmevio.device.impl;

import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;

import net.ihg.util.ClassFactoryManager;

/**
 * Default implementation of a {@link TagEvent}.
 */
public class DefaultTagEvent extends DefaultDeviceEvent implements TagEvent{

	static {
		ClassFactoryManager.getGlobal().getInstance("TAG_EVENT");		
	}
	
	protected TagData tag;

    public String toString(){
    	return "TYPE[" + type + "] " + (tag != null ? "TAG[" + tag + "]" : "");
    }
    
	public TagData getTag(){
		return tag;
	}

	public void setTag(TagData tag){
		this.tag = tag;
	}
	
	/**
	 * Identifies the read by EPC plus its timestamp, so the same tag read at different times gets
	 * different IDs. A tag must be set.
	 */
	public String getContextId(){
		return tag.getEPC() + "." + tag.getDataForId(TagDataValueId.TIME_STAMP);
	}
	
	public void passivate(){
		super.passivate();
		tag = null;
	}

	/**
	 * A tag must be set; there is no null check here.
	 */
	public byte[] getEPCBytes() {
		return tag.getEPCBytes();
	}

}
