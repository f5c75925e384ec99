/*
 * Holds one tag read: a single TagData with the reporting device's id and IP, an optional decoded
 * EPC and optional located data. Equality, hashing and ordering all come from the tag data's EPC,
 * so reads of one EPC from different devices are equal. The event converts to an ordered map or to
 * a version 1 byte container with matching keys. It also follows a pool lifecycle in which
 * activate and passivate reset it for reuse. makeImmutable sets a flag that setEPC and both
 * addTagData methods check before changing anything.
 */
package com.welmevio.impl.model;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallableUtil;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.LocatedTagDataSetter;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventSetter;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.ReadEventUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Implements both ReadEvent and ReadEventSetter.
 * 
 */
public class DefaultReadEvent implements ReadEvent, ReadEventSetter {
	
	protected static final ClassLog log = ClassLogFactory.getLog("DefaultReadEvent")  ;
	/**
	 * When this global flag is on, the no-argument constructor counts instances and prints a line
	 * on every thousandth creation.
	 */
	protected static final boolean DEBUG_GC = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.gc.Debug", "com.welmevio.gc.Debug", false);
	/**
	 * When on, addTagData also copies the counter field from the incoming DefaultTagData onto the
	 * held one.
	 */
	private static final boolean SEQ_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.csv.SeqRound", "com.welmevio.csv.SeqRound", false);
	static {
		// Looks up the READ_EVENT entry in the global class factory when the class loads; the
		// returned instance is not kept.
		ClassFactoryManager.getGlobal().getInstance("READ_EVENT");
	}
	
	public DefaultReadEvent(){
		if(DEBUG_GC){
			objectCreation ++;
			if(objectCreation%1000l==0){System.out.println(DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS")+" [GC] "+getClass().getCanonicalName()+" creation: "+objectCreation);}
		}
	}
	
	protected String deviceId;
	protected String deviceIP;
    private TagData data;
    private LocatedTagData locatedData;
    private EPCDecoded decoded;
    /**
     * Shared by all instances and incremented only while DEBUG_GC is on.
     */
    static long objectCreation = 0;
    private boolean isImmutable;
    Collection<String> hidden;
    
    /**
     * Calls the no-argument constructor first so creation counting still applies; rejects a null
     * TagData.
     */
    public DefaultReadEvent(TagData data,String deviceId,String deviceIp){
    	this();
    	if(data==null){
    		throw new IllegalArgumentException();
    	}
    	this.data=data;
    	this.deviceId=deviceId;
    	this.deviceIP = deviceIp;
    }
    
	public void makeImmutable() {
		isImmutable=true;
	}
	
	/**
	 * Requires data to be set; only EPCs are compared, so device, time and other tag fields do not
	 * affect equality.
	 */
	public boolean equals(Object obj){
    	if(obj!=null && obj instanceof ReadEvent){
    		ReadEvent other = (ReadEvent)obj;
    		if(other.getEPC().equals(data.getEPC())){
    			return true;
    		}
    	}
    	return false;
    }
	
	public int hashCode(){
		return data.getEPC().hashCode();
	}
	
	/**
	 * Orders by EPC string: with this EPC 3000 and the other 3001 the result is negative; a null
	 * or non-ReadEvent argument always yields 1.
	 */
	public int compareTo(Object obj){
		if(obj!=null && obj instanceof ReadEvent){
    		ReadEvent other = (ReadEvent)obj;
    		if(other.getEPC().equals(data.getEPC())){
    			return 0;
    		}
    		return data.getEPC().toString().compareTo(other.getEPC());
    	}
    	return 1;
	}
	
	public String toString(){
		// Tolerates null data, printing [null,size:0], so a passivated event can still be logged.
		return "["+((data!=null)?data.getEPC():null)+",size:"+((data!=null)?data.getLength():0)+"]";
	}

	/**
	 * Writes class, epc, decoded, ts, deviceId, data and locationData in that order, skipping
	 * decoded, deviceId and locationData when null; any failure is logged and rethrown unchecked.
	 */
	public Map toXMap() {
		try {
			Map m = new LinkedHashMap();
			XMLMarshallableUtil.setString(m,"class",ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
			XMLMarshallableUtil.setString(m,"epc",data.getEPC().toString());
			if(decoded!=null){
				XMLMarshallableUtil.setObject(m,"decoded",decoded);
			}
			// The time stamp is the held TagData's TIME_STAMP value, so data must be set.
			XMLMarshallableUtil.setLong(m, "ts", (Long)getFirst().getDataForId(TagDataValueId.TIME_STAMP));
			if(deviceId!=null){
				XMLMarshallableUtil.setString(m,"deviceId",deviceId);
			}
			
			XMLMarshallableUtil.setObject(m,"data", data);
			if(locatedData!=null){
				XMLMarshallableUtil.setObject(m,"locationData", locatedData);
			}
			return m;
		} catch (Exception e) {
			log.error("Error generating XMap from: "+this);
			throw new RuntimeException(e);
		}
	}

	/**
	 * deviceIP is not part of the map, so it keeps whatever value the object already had.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		locatedData = (LocatedTagData)XMLMarshallableUtil.getObject(m,"locationData");
		decoded = (EPCDecoded)XMLMarshallableUtil.getObject(m,"decoded");
		deviceId = XMLMarshallableUtil.getString(m,"deviceId");
		long ts = XMLMarshallableUtil.getLong(m, "ts");
		Date de = new Date();
		de.setTime(ts);
		data = (TagData)XMLMarshallableUtil.getObject(m,"data");
	}

	/**
	 * Names collect in a set created on first use, so adding the same name twice stores it once.
	 */
	public void addHiddenAttribute(String att) {
		if(hidden==null){
			synchronized (this) {
				hidden = new HashSet<String>();
			}
		}
		hidden.add(att);
	}

	public void addHiddenAttributes(Collection<String> atts) {
		if(hidden==null){
			synchronized (this) {
				hidden = new HashSet<String>();
			}
		}
		hidden.addAll(atts);
	}
	
	@Override
	public String getEPC() {
		return data.getEPC().toString();
	}

	/**
	 * Parses the hex string into bytes and hands both forms to the tag data, which must implement
	 * TagDataSetter.
	 */
	@Override
	public void setEPC(String epc) {
		if(isImmutable){
			throw new RuntimeException("IMMUTABLE_READEVENT_OBJECT");
		}
		((TagDataSetter)data).setTagEPC(HexStringX.getArrayFromHexString(epc),epc);
	}

	public TagData getFirst(){
		return data;
	}

	@Override
	public void addTagData(TagData data) throws TagDataException {
		if(isImmutable){
			throw new RuntimeException("IMMUTABLE_READEVENT_OBJECT");
		}
		// Starts from an empty TagData made by the global factory, then merges the incoming data
		// into it together with this event's device id.
		if(this.data == null){
			this.data=WelmevioObjectFactory.getGlobal().createTagData();
		}
		ReadEventUtil.consolidate(deviceId, this.data, data);
		// Both objects must be DefaultTagData here, or the casts fail.
		if(SEQ_HACK){
			((DefaultTagData)this.data).counter = ((DefaultTagData)data).counter;
		}
	}

	public void addTagData(Collection<TagData> c) throws TagDataException{
		// Checked once before the loop, so an immutable event merges none of the collection.
		if(isImmutable){
			throw new RuntimeException("IMMUTABLE_READEVENT_OBJECT");
		}
		for (TagData ctd : c) {
			addTagData(ctd);
		}
	}

	public LocatedTagData getLocatedData() {
		return locatedData;
	}

	public void setLocatedData(LocatedTagData data) {
		this.locatedData = data;
	}

	public EPCDecoded getDecoded() {
		return decoded;
	}

	public void setDecoded(EPCDecoded decoded) {
		this.decoded = decoded;
	}

	/**
	 * Uses the short keys d, ts, id, data and ld in a version 1 container, skipping optional
	 * entries that are null; fromByteArray reads the same keys from the same version.
	 */
	public byte[] toByteArray() {
		ByteArrayContainer encoder = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		if(decoded!=null){
			encoder.put("d", decoded);
		}
		encoder.put("ts", (Long)getFirst().getDataForId(TagDataValueId.TIME_STAMP));
		if(deviceId!=null){
			encoder.put("id", deviceId);
		}
		encoder.put("data", data);
		if(locatedData!=null){
			encoder.put("ld", locatedData);
		}
		return encoder.toByteArray();
	}

	public void fromByteArray(byte[] content, int offset, int length)throws InvalidFormatException {
		ByteArrayContainer container = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		container.fromByteArray(content, offset, length);
		
		locatedData = (LocatedTagData)ByteArrayMarshallableUtil.getObject(container,"ld");
		decoded = (EPCDecoded)ByteArrayMarshallableUtil.getObject(container,"d");
		deviceId = ByteArrayMarshallableUtil.getString(container,"id",true);
		long ts = ByteArrayMarshallableUtil.getLong(container, "ts",true);
		Date de = new Date();
		de.setTime(ts);
		data = (TagData)ByteArrayMarshallableUtil.getObject(container,"data");
	}

	public void fromByteArray(byte[] content) throws InvalidFormatException {
		fromByteArray(content, 0, content.length);
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceIP() {
		return deviceIP;
	}

	@Override
	public ReadEvent getPoolObject() {
		return this;
	}
	
	boolean active;
	long activation;
	long passivation;
	
	/**
	 * Drops references so the pooled object can be reused; located data is cleared in place rather
	 * than dropped, so a reused event keeps the same LocatedTagData instance.
	 */
	public void passivate() {
		active=false;
		deviceId=null;
		deviceIP=null;
		data=null;
		decoded=null;
		isImmutable=false;
		if(locatedData!=null){
			((LocatedTagDataSetter)locatedData).clear();
		}
		passivation=System.currentTimeMillis();
	}

	/**
	 * Also lifts immutability, and records the time that getCreation returns.
	 */
	public void activate() {
		active=true;
		isImmutable=false;
		activation=System.currentTimeMillis();
	}

	@Override
	public void setDeviceId(String id) {
		deviceId=id;
		
	}
	
	public void setDeviceIp(String ip){
		deviceIP=ip;
	}
	
	public void setTagData(TagData data){
		this.data=data;
	}
	
	public void setEPCBytes(byte[] epc){
		((TagDataSetter)data).setTagEPC(epc,HexStringX.printHex(epc));
	}

	public boolean isActive() {
		return active;
	}

	public long getCreation() {
		return activation;
	}

	public long getPassivation() {
		return passivation;
	}
}
