/*
 * A device event for a tag's direction of movement, holding the tag's EPC and a direction type
 * from the tag direction tracker. Serialisation adds "tag" and "direction" to the parent's map and
 * reads both back in fromXMap.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.DirectionEvent;
import com.welmevio.spec.track.TagDirectionTracker;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultDirectionDeviceEvent extends DefaultDeviceEvent implements DirectionEvent {

	static{
		ClassFactoryManager.getGlobal().getInstance("TAG_DIRECTION_EVENT");//add to factory
	}
	
	private Map<String, Object> m = new HashMap<String, Object>();
	
	private String epc;
	private TagDirectionTracker.TagDirectionTrackerEvent.Type dtype;

	@Override
	public String toString() {
		return "TYPE["+type+"] epc "+epc;
	}

	@Override
	public TagDirectionTracker.TagDirectionTrackerEvent.Type getDirectionType() {
		return dtype;
	}

	@Override
	public void setDirectionType(TagDirectionTracker.TagDirectionTrackerEvent.Type type) {
		dtype = type;
	}

	@Override
	public String getEpc() {
		return epc;
	}

	@Override
	public void setEpc(String epc) {
		this.epc = epc;
	}
	
	@Override
	public int getSamples(){
		return 0;
	}
	
	public void setSamples(int samples){
	}
	
	@Override
	public double getValue(){
		 return 0;
	}
	
	public void setValue(double value){
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "tag", epc);
		// Written as an enum entry that fromXMap reads back with the same enum class.
		XMLMarshallableUtil.setEnum(m, "direction", getDirectionType());
		return m;
	}

	@Override
	public void fromXMap(Map m) {
		super.fromXMap(m);
		// A missing or unreadable direction leaves the current type unchanged. The EPC below is
		// assigned from the map even when the entry is absent.
		TagDirectionTracker.TagDirectionTrackerEvent.Type t = XMLMarshallableUtil.getEnum(m, "direction", TagDirectionTracker.TagDirectionTrackerEvent.Type.class);
		if(t != null){
			setDirectionType(t);
		}
		epc = XMLMarshallableUtil.getString(m, "tag");
	}
}
