/*
 * Device event that carries a single tag read (TagData). It can be rebuilt from a map through
 * fromXMap and is emptied by passivate.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.HexStringX;
import net.ihg.util.xmap.XMLMarshallableUtil;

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
	 * Requires a tag to be set. Combines the EPC and the tag's timestamp, so two reads of the same
	 * EPC at different times get different IDs.
	 */
	public String getContextId(){
		return tag.getEPC() + "." + tag.getDataForId(TagDataValueId.TIME_STAMP);
	}
	
	/**
	 * Reads the tag as the data stream writes it (META-INF/z0t/TAG_READ.xml): the hex EPC, its
	 * time stamp, RSSI, phase, frequency, antenna port, mux ports and read count.
	 */
	@SuppressWarnings("rawtypes")
	public void fromXMap(Map m){
		super.fromXMap(m);
		// When "tag" is missing or not a map, the previous tag is left unchanged.
		Object t = m.get("tag");
		if (t instanceof Map) {
			Map tm = (Map) t;
			// Fields missing from the map fall back to defaults: the event's own timestamp, a read
			// count of 1, and 0 for RSSI, phase, frequency, antenna and both mux ports.
			tag = WelmevioObjectFactory.getGlobal().createTagData(HexStringX.getArrayFromHexString(XMLMarshallableUtil.getString(tm, "epc")),
					XMLMarshallableUtil.getLong(tm, "ts", getTimeStamp()), XMLMarshallableUtil.getInt(tm, "readCount", 1),
					XMLMarshallableUtil.getInt(tm, "rssi", 0), XMLMarshallableUtil.getInt(tm, "phase", 0), XMLMarshallableUtil.getInt(tm, "freq", 0),
					XMLMarshallableUtil.getInt(tm, "antenna", 0), XMLMarshallableUtil.getInt(tm, "mux1", 0), XMLMarshallableUtil.getInt(tm, "mux2", 0), null, null);
		}
	}

	public void passivate(){
		super.passivate();
		tag = null;
	}

	/**
	 * Requires a tag to be set, like getContextId.
	 */
	public byte[] getEPCBytes() {
		return tag.getEPCBytes();
	}

}
