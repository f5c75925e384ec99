/*
 * Collects the read events of one device into a synchronized, insertion-ordered map keyed by EPC,
 * along with an inventory type and an elapsed time. updateEvents fills the map in one of two ways:
 * it stores each event directly, or it merges all events sharing an EPC into one new immutable
 * event. addInventory folds in another inventory from the same device. Conversion to a map
 * requires the object to be immutable and active. That conversion shares a one-permit semaphore
 * with passivate, so a pool reset cannot clear the map while it is being written.
 */
package com.welmevio.impl.model;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallableUtil;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.InventorySetter;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventSetter;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.util.ReadEventUtil;
import com.welmevio.util.TagDataUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultSingleDeviceInventory implements Inventory,InventorySetter{
	protected static final ClassLog log = ClassLog.getClassLog("[Inventory]");
	static {
		ClassFactoryManager.getGlobal().getInstance("INVENTORY");
	}
	
	/**
	 * Re-putting an existing EPC replaces its event but keeps its original position in iteration
	 * order.
	 */
	protected Map<String,ReadEvent> events=Collections.synchronizedMap(new LinkedHashMap<String,ReadEvent>());
	private String deviceId = null;
	protected Type type;
	protected long time;
	/**
	 * Single permit taken by toXMap and passivate, so the two never run at the same time.
	 */
	private Semaphore pSem = new Semaphore(1);
	private boolean isImmutable;
	
	
	public DefaultSingleDeviceInventory(){}
	
	public DefaultSingleDeviceInventory(String deviceId,Collection<ReadEvent> l,Type mode,long time)throws InventoryException {
		this.deviceId=deviceId;
		this.type=mode;
		this.time=time;
		updateEvents(l, true);
	}
	
	public synchronized void updateEvents(Collection<ReadEvent> l,boolean replace) throws InventoryException {
		if(isImmutable){
			throw new IllegalStateException("OBJECT_IS_IMMUTABLE");
		}
		// Runs in both modes, so previous contents are always discarded rather than added to.
		events.clear();
		if(replace){
			TagDataException ex=null;
			// For two events with the same EPC, the later one wins.
			for (ReadEvent re : l) {
				String epc = re.getEPC();
				events.put(epc,re);
			}
		}else{
			try {
				Map<String, Collection<ReadEvent>> broken = ReadEventUtil.breakDownByEPC(l);
				for (String epc : broken.keySet()) {
					Collection<ReadEvent> c = broken.get(epc);
					boolean setDecoded = false;
					// Each EPC group gets a fresh event from the global factory; its tag data
					// merges every member's first TagData, and it takes the first non-null decoded
					// value.
					ReadEvent mutable = WelmevioObjectFactory.getGlobal().createReadEvent();
					for (ReadEvent re : c) {
						((ReadEventSetter) mutable).addTagData(re.getFirst());
						if(!setDecoded && re.getDecoded()!=null){
							((ReadEventSetter) mutable).setDecoded(re.getDecoded());
							setDecoded=true;
						}
					}
					((ReadEventSetter) mutable).setEPC(epc);
					((ReadEventSetter) mutable).setDeviceId(c.iterator().next().getDeviceId());
					((ReadEventSetter) mutable).setDeviceIp(c.iterator().next().getDeviceIP());
					((ReadEventSetter) mutable).makeImmutable();
					// The event is made immutable only after setEPC and addTagData, which throw
					// once the flag is set; its device id and IP come from the group's first
					// event.
					events.put(epc, mutable);
				}
			} catch (TagDataException e) {
				// Entries stored before the failure remain in the map.
				throw new InventoryException(e);
			}
		}
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public synchronized Map<String,ReadEvent> getItems() {
		// A read-only view over the live map, so later updates show through to callers that hold
		// it.
		return Collections.unmodifiableMap(events);
	}

	@Override
	public long getEllapsedTime() {
		return time;
	}

	public synchronized void addInventory(Inventory inv) throws InventoryException {
		if(isImmutable){
			throw new IllegalStateException("OBJECT_IS_IMMUTABLE");
		}
		// A null inventory, or one whose type is NOT_EXECUTED, is ignored.
		if (inv != null && !Type.NOT_EXECUTED.equals(inv.getType())) {
			TagDataException ex=null;
			// When this inventory has no device id yet, any source is accepted and the id stays
			// null.
			if (deviceId != null && !deviceId.equals(inv.getDeviceId())) {
				throw new InventoryException("MORE_THAN_ONE_DEVICE");
			}
			// type must already be set here; any difference between the two types turns this one
			// into MIXED.
			if (!type.equals(inv.getType())) {
				type = Type.MIXED;
			}
			try{
				TagDataUtil.aggregate(events,inv.getItems());
			} catch (TagDataException e) {
				// The failure is held until the time is updated, so time still advances when
				// aggregation fails.
				ex = e;
			}
			// -1 marks an unknown time: 200 plus 150 gives 350, -1 then 150 gives 150, and an
			// incoming time of 0 or less leaves 200 unchanged.
			if (time == -1) {
				time = inv.getEllapsedTime();
			} else if (inv.getEllapsedTime() > 0) {
				time += inv.getEllapsedTime();
			}
			if(ex!=null){
				throw new InventoryException(ex);
			}
		}
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("Inventory[size: " + events.size() + " source: "
														   + deviceId + " tags: " + ReadEventUtil.toEPCs(events.values()) + "]");
		return sb.toString();
	}

	@Override
	public void setType(Type type) {
		if(isImmutable){
			throw new IllegalStateException("OBJECT_IS_IMMUTABLE");
		}
		this.type = type;
	}

	@Override
	public void setItems(Collection<ReadEvent> items,boolean replace) throws InventoryException {
		updateEvents(items,replace);
	}

	public void setTime(long time) {
		if(isImmutable){
			throw new IllegalStateException("OBJECT_IS_IMMUTABLE");
		}
		this.time=time;
	}

	public void makeImmutable() {
		isImmutable=true;
	}

	public Map toXMap() {
		// Throws unless makeImmutable was called, then waits for the semaphore and throws if the
		// object is not active.
		if(!isImmutable){
			throw new RuntimeException("OBJECT_IS_NOT_IMMUTABLE");
		}
		boolean acquired=false;
		try {
			pSem.acquire();
			acquired=true;
			if(!active){
				throw new RuntimeException("OBJECT_HAS_EXPIRED");
			}
			Map m = new LinkedHashMap();
			XMLMarshallableUtil.setString(m,"class",ClassFactoryUtil.getJavaClassnameAlias(this));
			XMLMarshallableUtil.setString(m,"deviceId",deviceId);
			XMLMarshallableUtil.setEnum(m,"inventoryMode",type);
			XMLMarshallableUtil.setInt(m,"size",events.size());
			// time is written only for SYNCHRONOUS and MIXED inventories, and omitted for
			// ASYNCHRONOUS and any other type.
			if(Type.SYNCHRONOUS.equals(getType())){
				XMLMarshallableUtil.setLong(m,"time",getEllapsedTime());
			}else if(Type.ASYNCHRONOUS.equals(getType())){
				
			}else if(Type.MIXED.equals(getType())){
				XMLMarshallableUtil.setLong(m,"time",getEllapsedTime());
			}
			XMLMarshallableUtil.setMapOfMarshallables(m, "items", "item", events.values());
			return m;
		}catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}finally{
			// Releases only when the permit was obtained, so an interruption does not add an extra
			// permit.
			if(acquired){
				pSem.release();
			}
		}
	}

	public void fromXMap(Map m)throws InvalidFormatException {
		// A missing time reads as -1, the same marker addInventory treats as unknown.
		time = XMLMarshallableUtil.getLong(m,"time",-1);
		type = XMLMarshallableUtil.getEnum(m, "inventoryMode", Type.class);
		deviceId = XMLMarshallableUtil.getString(m, "deviceId");
		Collection<ReadEvent> tmp = XMLMarshallableUtil.getMapOfMarshallables(m, "items", "item");
		events.clear();
		try {
			// Goes through updateEvents in replace mode, which throws IllegalStateException if
			// this object is already immutable.
			updateEvents(tmp,true);
		} catch (InventoryException e) {
			throw new RuntimeException(e);
		}
	}

	public void addHiddenAttribute(String att) {
		//NO-HIDDEN ATTRIBUTE
	}

	public void addHiddenAttributes(Collection<String> atts) {
		//NO-HIDDEN ATTRIBUTE
	}

	/**
	 * Uses the same keys and the same time rule as toXMap.
	 */
	public byte[] toByteArray() {
		ByteArrayContainer encoder = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		encoder.put("deviceId", deviceId);
		encoder.put("inventoryMode", type);
		encoder.put("size", events.size());
		if(Type.SYNCHRONOUS.equals(getType())){
			encoder.put("time",getEllapsedTime());
		}else if(Type.ASYNCHRONOUS.equals(getType())){
			
		}else if(Type.MIXED.equals(getType())){
			encoder.put("time",getEllapsedTime());
		}
		encoder.put("items", events.values());
		return encoder.toByteArray();
	}

	public void fromByteArray(byte[] content, int offset, int length)throws InvalidFormatException {
		ByteArrayContainer container = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		container.fromByteArray(content, offset, length);
		
		// As with the map form, an absent time becomes -1.
		time = ByteArrayMarshallableUtil.getLong(container,"time",false,-1);
		type = (Type)ByteArrayMarshallableUtil.getEnum(container, "inventoryMode");
		deviceId = ByteArrayMarshallableUtil.getString(container, "deviceId");
		Collection<ReadEvent> tmp = (Collection<ReadEvent>)ByteArrayMarshallableUtil.getListOfMarshallables(container, "items");
		events.clear();
		try {
			updateEvents(tmp,true);
		} catch (InventoryException e) {
			throw new RuntimeException(e);
		}
	}

	public void fromByteArray(byte[] content) throws InvalidFormatException {
		fromByteArray(content,0,content.length);
	}

	public void setDeviceId(String id) {
		if(isImmutable){
			throw new IllegalStateException("OBJECT_IS_IMMUTABLE");
		}
		deviceId = id;
	}

	@Override
	public int size() {
		return events.size();
	}

	public Inventory getPoolObject() {
		return this;
	}
	
	boolean active;
	long creation;
	long passivation;
	
	/**
	 * Resets the fields under the semaphore; if the wait is interrupted, nothing is reset and the
	 * trace is printed.
	 */
	public void passivate() {
		boolean acquired = false;
		try {
			pSem.acquire();
			acquired = true;
			events.clear();
			deviceId=null;
			type = Type.UNKNOWN;
			time=0;
			isImmutable=false;
			passivation=System.currentTimeMillis();
			active=false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			if(acquired){
				pSem.release();
			}
		}
	}

	/**
	 * Records the time returned by getCreation; immutability is cleared by passivate, not here.
	 */
	public void activate() {
		active=true;
		creation = System.currentTimeMillis();
	}

	public boolean isActive() {
		return active;
	}

	public long getCreation() {
		return creation;
	}
	
	public long getPassivation() {
		return passivation;
	}
}
