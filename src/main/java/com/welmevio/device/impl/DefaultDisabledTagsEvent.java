/*
 * An alarm event that reports a set of disabled tags, each an EPC with an initial timestamp.
 * toXMap flattens the set into one "epcsAndTimes" string of epc:time pairs, and fromXMap splits
 * that string back into a new set. The constructor fixes the alarm type, and getContextId builds
 * an identifier from the EPCs.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DisabledTag;
import com.welmevio.spec.event.DisabledTagsChangedEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.mutil.xmap.XMLMarshallableUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class DefaultDisabledTagsEvent extends AlarmEventSupport implements DisabledTagsChangedEvent {

	protected ClassLog log = ClassLog.getClassLog("[ALARM_EVENT]");

	private Set<DisabledTag> tags;
	
	public DefaultDisabledTagsEvent(){
		setAlarmType(AlarmEvent.AlarmType.DISABLED_TAGS);
	}

	@Override
	public String toString() {
		return "TYPE[" + type + "]";
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		// The set has to be supplied through setDisabledTags or fromXMap before this runs.
		Set<DisabledTag> tags = getDisabledTags();
		StringBuffer sb = new StringBuffer();
		for(DisabledTag tag : tags){
			sb.append(tag.getEpc());
			sb.append(":");
			sb.append(tag.getInitTs());
			sb.append(",");
		}
		// Removes the trailing comma: tags A at 100 and B at 200 give "A:100,B:200", and an empty
		// set gives an empty string.
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length()-1);
		}
		XMLMarshallableUtil.setString(m, "epcsAndTimes", sb.toString());
		return m;
	}

	@Override
	public void fromXMap(Map m) {
		super.fromXMap(m);
		Set<DisabledTag> tags = new HashSet<DisabledTag>();
		String tmp = XMLMarshallableUtil.getString(m,"epcsAndTimes");
		// A void string gives an empty set, not null.
		if(!ObjectHelper.isVoid(tmp)){
			for(String entry : tmp.split(",")){
				String epc = StringUtil.getFirstPart(entry, ":");
				// Each entry is split on ':' into EPC and timestamp; a timestamp that is not a
				// long throws NumberFormatException.
				String ts = StringUtil.getLastPart(entry, ":");
				tags.add(new DisabledTag(epc, Long.parseLong(ts)));
			}
		}
		setDisabledTags(tags);
	}

	@Override
	public Set<DisabledTag> getDisabledTags() {
		return tags;
	}

	public String getContextId(){
		StringBuffer sb = new StringBuffer();
		for(DisabledTag dt : getDisabledTags()){
			// Every EPC is followed by a dot, including the last, as in "A.B.". The order is the
			// set's iteration order, which is not fixed for the HashSet that fromXMap builds.
			sb.append(dt.getEpc()+".");
		}
		return sb.toString();
	}
	
	public byte [][] getEPCBytes(){
		return null;
	}
	
	@Override
	public void setDisabledTags(Set<DisabledTag> tags) {
		this.tags = tags;
	}
}
