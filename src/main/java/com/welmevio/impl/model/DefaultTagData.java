/*
 * Holds the reads of one EPC Gen2 RFID tag: an EPC, a series of layers kept by timestamp in a
 * LimitedTsMap sized by MAX_LAYERS, and up to four memory banks. Each layer is a fixed-size byte
 * array plus a lazily created map of object values. The field offsets of the byte array come from
 * indexesAndLength[k][0]. Typed getters decode those bytes, and addData and addNewLayer encode
 * them. The same state is written to and read back from an XMap, JSON, and a keyed byte container.
 * Instances can come from an object pool through the factory. activate and passivate bracket each
 * reuse, and makeImmutable or getImmutable make every mutator throw.
 */
package com.welmevio.impl.model;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallableUtil;
import com.welmevio.spec.model.EPCgen2Memory;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LimitedTsMap;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ReadEventUtil;
import com.welmevio.util.compress.LZ4Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ihg.mutil.xmap.XMapManager;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultTagData implements TagData, TagDataSetter {

	protected static final ClassLog log = ClassLogFactory.getLog("[DATA]");
	/**
	 * Read once from the global configuration and false by default. When true, the no-arg
	 * constructor counts and logs creations.
	 */
	protected static final boolean DEBUG_GC = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.gc.Debug",
			"com.welmevio.gc.Debug", false);

	static {
		// Requests each named instance from the global class factory once, when the class loads
		// and before any instance is built.
		ClassFactoryManager.getGlobal().getInstance("TAG_DATA");
		ClassFactoryManager.getGlobal().getInstance("DOUBLE");
		ClassFactoryManager.getGlobal().getInstance("DATE");
		ClassFactoryManager.getGlobal().getInstance("FLOAT");
		ClassFactoryManager.getGlobal().getInstance("LONG");
		ClassFactoryManager.getGlobal().getInstance("STRING");
		ClassFactoryManager.getGlobal().getInstance("TIMESTAMP");
		ClassFactoryManager.getGlobal().getInstance("SQL_TIMESTAMP");
		ClassFactoryManager.getGlobal().getInstance("BOOLEAN");
		ClassFactoryManager.getGlobal().getInstance("INTEGER");
		ClassFactoryManager.getGlobal().getInstance("SET");
	}

	/**
	 * The EPC has two forms. epchex is derived lazily from the bytes by getEPC, and a null value
	 * means it must be recomputed.
	 */
	private byte[] epcbytes;
	private String epchex;
	/**
	 * Shared by the layer map of every instance.
	 */
	private static LimitedTsMap.TSComparator comparator = new LimitedTsMap.TSComparator(false);

	/**
	 * Layers keyed by timestamp. Index 0 is the first entry in the comparator's order, and the
	 * getters without a layer argument read that entry.
	 */
	private LimitedTsMap<LayerData> map;
	/**
	 * Copied by getCopy and cleared by passivate.
	 */
	private Map<TagDataValueId, Object> commonObjects;
	/**
	 * One slot per Gen2 bank. The slots are filled by the full constructor, setMemory, addTagData,
	 * fromXMap and fromByteArray.
	 */
	private EPCgen2Memory reservedMem = null;
	private EPCgen2Memory epcMem = null;
	private EPCgen2Memory tidMem = null;
	private EPCgen2Memory userMem = null;

	/**
	 * Only incremented while DEBUG_GC is on.
	 */
	private static long objectCreation=0;

	/**
	 * Used by the factory and the pool. It leaves the EPC unset and the layer map empty.
	 */
	public DefaultTagData() {
		
		if (DEBUG_GC) {
			objectCreation++;
			// Logs on creation 1000, 2000, 3000 and so on, so the log rate stays low.
			if ((objectCreation % 1000)==0) {
				log.info("[GC] " + this.getClass().getCanonicalName() + ". creation: " + objectCreation);	
			}
		}
		map = new LimitedTsMap<>(MAX_LAYERS, comparator);
	}

	/**
	 * Builds an object with one layer from a single read and routes mem to the slot for its bank.
	 * A bank other than the four named ones is dropped. Only TagDataException is caught and logged
	 * here. The range checks in setDataInNewLayer throw IllegalArgumentException, which propagates
	 * to the caller.
	 */
	public DefaultTagData(byte[] epc, long ts, int readCount, int rssi, int phase, int freq, int port, int mux1,
			int mux2, EPCgen2Memory mem, Map<TagDataValueId, Object> objects) {
		this();
		// A null hex string makes setTagEPC keep the given array as is and clear epchex.
		setTagEPC(epc, null);
		try {
			addNewLayer(ts, readCount, rssi, phase, freq, port, mux1, mux2, objects);
			if (mem != null) {
				if (EpcGen2.BANK.EPC.equals(mem.getBank())) {
					epcMem = mem;
				} else if (EpcGen2.BANK.USER.equals(mem.getBank())) {
					userMem = mem;
				} else if (EpcGen2.BANK.TID.equals(mem.getBank())) {
					tidMem = mem;
				} else if (EpcGen2.BANK.RESERVED.equals(mem.getBank())) {
					reservedMem = mem;
				}
			}
		} catch (TagDataException e) {
			log.error("", e);
		}
	}

	/**
	 * A cached immutable snapshot. It is volatile so the double-checked locking in getImmutable
	 * publishes the copy fully.
	 */
	private volatile TagData immutable = null;

	/**
	 * Returns this object when it is already immutable. Otherwise it builds one flagged copy under
	 * the instance lock and reuses it afterwards. Later changes to this object are not reflected
	 * in the cached copy, and only passivate drops it.
	 */
	TagData getImmutable() {

		if (isImmutable) {
			return this;
		}
		if (immutable == null) {
			synchronized (this) {
				if (immutable == null) {
					DefaultTagData copy = (DefaultTagData) this.getCopy();
					copy.isImmutable = true;
					immutable = copy;
				}
			}
		}
		return immutable;
	}

	private static final char[] CLASS_ARRAY = "class".toCharArray();
	private static final char[] HEXEPC_ARRAY = "hexepc".toCharArray();
	private static final char[] BUSER_ARRAY = "bank.USER".toCharArray();
	private static final char[] BEPC_ARRAY = "bank.EPC".toCharArray();
	private static final char[] BRES_ARRAY = "bank.RESERVED".toCharArray();
	private static final char[] BTID_ARRAY = "bank.TID".toCharArray();
	private static final char[] EPC_ARRAY = "EPCGen2Mem\",\"bank\":\"USER\",\"offset\":".toCharArray();
	private static final char[] DATA = "data".toCharArray();

	/**
	 * Checked by addData, setTagEPC, setMemory, addNewLayer, the array form of setDataInLayer and
	 * addTagData. activate clears it.
	 */
	private boolean isImmutable;

	@Override
	public void makeImmutable() {
		// Stays set until activate runs.
		this.isImmutable = true;

	}

	public TagData getCopy() {
		return getCopy(false);
	}

	@Override
	public TagData getCopy(boolean doNotUsePool) {

		// The factory may return a pooled instance, which is why activate is called explicitly
		// only for the non-pooled path. Any implementation other than DefaultTagData is rejected.
		TagData td = WelmevioObjectFactory.getGlobal().createTagData(doNotUsePool);
		if (!(td instanceof DefaultTagData)) {
			throw new RuntimeException("WRONG_TAG_DATA_IMPL");
		}
		DefaultTagData clone = (DefaultTagData) td;
		if (doNotUsePool) {
			clone.activate();
		}
		// Layer byte arrays and bank objects get their own copies. Values in the object maps are
		// shared by reference with the source.
		clone.epcbytes = ByteUtil.copy(epcbytes);
		clone.epchex = epchex;
		if (commonObjects != null) {
			for (TagDataValueId id : commonObjects.keySet()) {
				clone.commonObjects.put(id, commonObjects.get(id));
			}
		}
		// The copy keeps the same timestamp keys. The cast holds because every layer this class
		// puts into the map is a DummyLayerData.
		for (long l : map.keySet()) {
			long ts = l;
			clone.map.put(ts, ((DummyLayerData) map.get(ts)).getCopy());
		}

		if (reservedMem != null) {
			clone.reservedMem = reservedMem.clone();
		}
		if (epcMem != null) {
			clone.epcMem = epcMem.clone();
		}
		if (tidMem != null) {
			clone.tidMem = tidMem.clone();
		}
		if (userMem != null) {
			clone.userMem = userMem.clone();
		}
		return clone;
	}

	/********************************************************************************************
	 *
	 * Reader methods
	 *
	 ********************************************************************************************/

	@Override
	public String getEPC() {
		// Computes the hex form only on first use, or after setTagEPC or addData(EPC) cleared it.
		if (epchex == null) {
			epchex = HexStringX.printHex(epcbytes);
		}
		return epchex;
	}

	@Override
	public Object getDataForId(TagDataValueId id) {
		return getDataForId(id, 0);
	}

	@Override
	public int getIntDataForId(TagDataValueId id) {
		return getIntDataForId(id, 0);
	}

	@Override
	public long getLongDataForId(TagDataValueId id) {
		return getLongDataForId(id, 0);
	}

	@Override
	public synchronized Object getDataForId(TagDataValueId id, int layerNo) {
		LayerData ld = map.getByIndex(layerNo);
		byte[] layer = ld.getData();

		// IMPL WARNING - When adding new value. Add it at bottom.
		if (TagDataValueId.ANTENNA_PORT == id) {
			return (int) ByteUtil.getByte(layer, indexesAndLength[4][0]);
		} else if (TagDataValueId.EPC == id) {
			return epcbytes;
		} else if (TagDataValueId.EXT == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.get(id);
			}

		} else if (TagDataValueId.MUX1 == id) {
			return (int) ByteUtil.getByte(layer, indexesAndLength[5][0]);
		} else if (TagDataValueId.MUX2 == id) {
			return (int) ByteUtil.getByte(layer, indexesAndLength[6][0]);
		} else if (TagDataValueId.READ_COUNT == id) {
			return (int) ByteUtil.getShort(layer, indexesAndLength[1][0]);
		} else if (TagDataValueId.RF_PHASE == id) {
			return (int) ByteUtil.getShort(layer, indexesAndLength[3][0]);
		} else if (TagDataValueId.FREQ == id) {
			return ByteUtil.getInt(layer, indexesAndLength[7][0]);
		} else if (TagDataValueId.RSSI == id) {
			return (int) ByteUtil.getShort(layer, indexesAndLength[2][0]);
		} else if (TagDataValueId.TID == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.get(id);
			}
		} else if (TagDataValueId.TIME_STAMP == id) {
			return ByteUtil.getLong(layer, indexesAndLength[0][0]);
		} else if (TagDataValueId.GPS_LOCATION == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.get(id);
			}
		} else if (TagDataValueId.GPS_TIME == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.get(id);
			}
		} else if (TagDataValueId.BANK_EPC == id) {
			return epcMem != null ? epcMem.getData() : null;
		} else if (TagDataValueId.BANK_RESERVED == id) {
			return reservedMem != null ? reservedMem.getData() : null;
		} else if (TagDataValueId.BANK_TID == id) {
			return tidMem != null ? tidMem.getData() : null;
		} else if (TagDataValueId.BANK_USER == id) {
			return userMem != null ? userMem.getData() : null;
		} else {
			throw new IllegalArgumentException("UNKNOWN_TAG_DATA_VALUEID " + id);
		}

		return null;
	}

	@Override
	public synchronized int getIntDataForId(TagDataValueId id, int layerNo) {

		LayerData ld = map.getByIndex(layerNo);
		byte[] layer = ld.getData();

		// IMPL WARNING - When adding new value. Add it at bottom.
		if (TagDataValueId.ANTENNA_PORT == id) {
			return ByteUtil.getByte(layer, indexesAndLength[4][0]);
		} else if (TagDataValueId.MUX1 == id) {
			return ByteUtil.getByte(layer, indexesAndLength[5][0]);
		} else if (TagDataValueId.MUX2 == id) {
			return ByteUtil.getByte(layer, indexesAndLength[6][0]);
		} else if (TagDataValueId.READ_COUNT == id) {
			return ByteUtil.getShort(layer, indexesAndLength[1][0]);
		} else if (TagDataValueId.RF_PHASE == id) {
			return ByteUtil.getShort(layer, indexesAndLength[3][0]);
		} else if (TagDataValueId.FREQ == id) {
			return ByteUtil.getInt(layer, indexesAndLength[7][0]);
		} else if (TagDataValueId.RSSI == id) {
			return ByteUtil.getShort(layer, indexesAndLength[2][0]);
		} else {
			throw new IllegalArgumentException("WRONG_TAG_DATA_VALUEID_TYPE_INT " + id);
		}

	}

	@Override
	public synchronized long getLongDataForId(TagDataValueId id, int layerNo) {

		LayerData ld = map.getByIndex(layerNo);
		byte[] layer = ld.getData();

		// IMPL WARNING - When adding new value. Add it at bottom.
		if (TagDataValueId.ANTENNA_PORT == id) {
			return ByteUtil.getByte(layer, indexesAndLength[4][0]);
		} else if (TagDataValueId.MUX1 == id) {
			return ByteUtil.getByte(layer, indexesAndLength[5][0]);
		} else if (TagDataValueId.MUX2 == id) {
			return ByteUtil.getByte(layer, indexesAndLength[6][0]);
		} else if (TagDataValueId.READ_COUNT == id) {
			return ByteUtil.getShort(layer, indexesAndLength[1][0]);
		} else if (TagDataValueId.RF_PHASE == id) {
			return ByteUtil.getShort(layer, indexesAndLength[3][0]);
		} else if (TagDataValueId.FREQ == id) {
			return ByteUtil.getInt(layer, indexesAndLength[7][0]);
		} else if (TagDataValueId.RSSI == id) {
			return ByteUtil.getShort(layer, indexesAndLength[2][0]);
		} else if (TagDataValueId.TIME_STAMP == id) {
			return ByteUtil.getLong(layer, indexesAndLength[0][0]);
		} else {
			throw new IllegalArgumentException("WRONG_TAG_DATA_VALUEID_TYPE_LONG " + id);
		}

	}

	public boolean containsDataForId(TagDataValueId id) {
		return containsDataForId(id, 0);
	}

	/**
	 * Fixed fields always report true because every layer array has their slots. A value that was
	 * never written reads as zero. Object ids check the layer's map. Bank ids only check whether
	 * the slot is filled, whatever the layer.
	 */
	public boolean containsDataForId(TagDataValueId id, int layerNo) {

		LayerData ld = map.getByIndex(layerNo);
		ld.getData();

		// IMPL WARNING - When adding new value. Add it at bottom.
		if (TagDataValueId.ANTENNA_PORT == id) {
			return true;
		} else if (TagDataValueId.EPC == id) {
			return true;
		} else if (TagDataValueId.EXT == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.containsKey(id);
			}
		} else if (TagDataValueId.MUX1 == id) {
			return true;
		} else if (TagDataValueId.MUX2 == id) {
			return true;
		} else if (TagDataValueId.READ_COUNT == id) {
			return true;
		} else if (TagDataValueId.RF_PHASE == id) {
			return true;
		} else if (TagDataValueId.FREQ == id) {
			return true;
		} else if (TagDataValueId.RSSI == id) {
			return true;
		} else if (TagDataValueId.TID == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.containsKey(id);
			}
		} else if (TagDataValueId.TIME_STAMP == id) {
			return true;
		} else if (TagDataValueId.GPS_LOCATION == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.containsKey(id);
			}
		} else if (TagDataValueId.GPS_TIME == id) {
			Map<TagDataValueId, Object> objects = ld.getObjects();
			if (objects != null) {
				return objects.containsKey(id);
			}
		} else if (TagDataValueId.BANK_EPC == id) {
			return epcMem != null;
		} else if (TagDataValueId.BANK_RESERVED == id) {
			return reservedMem != null;
		} else if (TagDataValueId.BANK_TID == id) {
			return tidMem != null;
		} else if (TagDataValueId.BANK_USER == id) {
			return userMem != null;
		} else {
			throw new IllegalArgumentException("UNKNOWN_TAG_DATA_VALUEID " + id);
		}

		return false;
	}

	/**
	 * Checks every layer for data of the given id.
	 */
	public boolean containsAnyDataForId(TagDataValueId id) {

		// Stops at the first layer that has the id and returns false when there are no layers.
		int layerNo = map.size();

		for (int i = 0; i < layerNo; i++) {
			if (containsDataForId(id, i)) {
				return true;
			}
		}
		return false;
	}

	/********************************************************************************************
	 *
	 * Writer setters
	 *
	 ********************************************************************************************/

	private Map<TagDataValueId, Object> getCommonObjects() {
		if (commonObjects == null) {
			synchronized (this) {
				if (commonObjects == null) {
					commonObjects = new HashMap<>();
				}
			}
		}
		return null;
	}

	public void addData(TagDataValueId id, Object value) {
		addData(id, value, 0);
	}

	/**
	 * A null value is ignored. A layerNo equal to MAX_LAYERS is folded to layer 0. Numbers are
	 * narrowed to their slot width, so a port of 300 stores 44 and a read count of 70000 stores
	 * 4464. TIME_STAMP must be a Long. Changing it rewrites only the bytes and not the map key.
	 * Bank ids throw here, so banks must go through setMemory.
	 */
	public synchronized void addData(TagDataValueId id, Object value, int layerNo) {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}

		if (value != null) {
			if (layerNo == MAX_LAYERS) {
				layerNo = 0;
			}
			LayerData ld = map.getByIndex(layerNo);
			if (ld == null) {
				System.out.println();
			}
			byte[] layer = ld.getData();
			Map<TagDataValueId, Object> objects = ld.getObjects();

			if (TagDataValueId.ANTENNA_PORT.equals(id)) {
				Number n = (Number) value;
				ByteUtil.setByte(layer, n.byteValue(), indexesAndLength[4][0]);
			} else if (TagDataValueId.EPC.equals(id)) {
				// The EPC belongs to the tag, not to a layer. Replacing it clears the hex cache so
				// getEPC rebuilds it.
				this.epcbytes = (byte[]) value;
				epchex = null;
			} else if (TagDataValueId.EXT.equals(id)) {
				// Called for its exception: a value that cannot be converted to the id's data
				// class throws. The object stored is the value as passed.
				validate(id, value);
				objects.put(id, value);
			} else if (TagDataValueId.MUX1.equals(id)) {
				Number n = (Number)value;
				ByteUtil.setByte(layer, n.byteValue(), indexesAndLength[5][0]);
			} else if (TagDataValueId.MUX2.equals(id)) {
				Number n = (Number)value;
				ByteUtil.setByte(layer, n.byteValue(), indexesAndLength[6][0]);
			} else if (TagDataValueId.READ_COUNT.equals(id)) {
				Number n = (Number)value;
				ByteUtil.setShort(layer, n.shortValue(), indexesAndLength[1][0]);
			} else if (TagDataValueId.RF_PHASE.equals(id)) {
				Number n = (Number)value;
				ByteUtil.setShort(layer, n.shortValue(), indexesAndLength[3][0]);
			} else if (TagDataValueId.FREQ.equals(id)) {
				Number n = (Number)value;
				ByteUtil.setInt(layer, n.intValue(), indexesAndLength[7][0]);
			} else if (TagDataValueId.RSSI.equals(id)) {
				Number n = (Number)value;
				ByteUtil.setShort(layer, n.shortValue(), indexesAndLength[2][0]);
			} else if (TagDataValueId.TID.equals(id)) {
				validate(id, value);
				objects.put(id, value);
			} else if (TagDataValueId.TIME_STAMP.equals(id)) {
				ByteUtil.setLong(layer, (Long) value, indexesAndLength[0][0]);
			} else if (TagDataValueId.GPS_LOCATION.equals(id)) {
				ld.getObjects().put(id, value);
			} else if (TagDataValueId.GPS_TIME.equals(id)) {
				ld.getObjects().put(id, value);
			} else {
				throw new IllegalArgumentException("UNKNOWN_TAGDATAVALUEID " + id);
			}
		}
	}

	@Override
	public String toString() {
		// Shows the EPC hex followed by the port and MUX1 of layer 0.
		return getEPC() + ":" + getIntDataForId(TagDataValueId.ANTENNA_PORT, 0) + ","
				+ getIntDataForId(TagDataValueId.MUX1, 0);
	}

	/********************************************************************************************
	 *
	 * Other methods
	 *
	 ********************************************************************************************/
	private Object validate(TagDataValueId id, Object value) {
		return validateAndNormalize(id, value);
	}

	/**
	 * null passes through. Any conversion failure from ObjectHelper is wrapped in a
	 * RuntimeException.
	 */
	private Object validateAndNormalize(TagDataValueId id, Object value) {
		if (value == null) {
			return null;
		}
		@SuppressWarnings("rawtypes")
		Class clazz = id.getDataClass();
		try {
			return ObjectHelper.figureOutObject(clazz, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map toXMap() {

		// A LinkedHashMap keeps the output order: class, hexepc, tid, the banks that are set, then
		// props.
		final Map m = new LinkedHashMap();

		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setString(m, "hexepc", HexStringX.printHex(epcbytes));
		XMLMarshallableUtil.setString(m, "tid", (String) this.getDataForId(TagDataValueId.TID));
		if (userMem != null) {
			XMLMarshallableUtil.setObject(m, "bank.USER", userMem);
		}
		if (epcMem != null) {
			XMLMarshallableUtil.setObject(m, "bank.EPC", epcMem);
		}
		if (reservedMem != null) {
			XMLMarshallableUtil.setObject(m, "bank.RESERVED", reservedMem);
		}
		if (tidMem != null) {
			XMLMarshallableUtil.setObject(m, "bank.TID", tidMem);
		}

		// props
		final Map mm = new LinkedHashMap();

		final StringBuilder sb = new StringBuilder();
		// Each id with values becomes one "prop" child of the form "ID:v0,v1,", with one value per
		// layer in index order and a trailing comma.
		for (TagDataValueId id : TagDataValueId.values()) {
			sb.setLength(0);

			// The EPC and the banks are already written above as their own keys.
			if (TagDataValueId.EPC.equals(id) || TagDataValueId.BANK_EPC.equals(id)
					|| TagDataValueId.BANK_USER.equals(id) || TagDataValueId.BANK_RESERVED.equals(id)
					|| TagDataValueId.BANK_TID.equals(id)) {
				continue;
			} else if (TagDataValueId.READ_COUNT.equals(id)) {
				getValuesAsString(id, sb, false, 1);
			} else if (TagDataValueId.FREQ.equals(id) || TagDataValueId.RF_PHASE.equals(id)) {
				getValuesAsString(id, sb, false, 0);
			} else if (TagDataValueId.TID.equals(id)) {
				getValuesAsString(id, sb, false, -1);
			} else {
				getValuesAsString(id, sb);
			}
			if (sb.length() > 0) {
				XMapUtil.addMultipleChild(mm, "prop", id.toString() + ":" + sb);
			}
		}
		if (mm.size() > 0) {
			m.put("props", mm);
		}

		return m;
	}
	
	/**
	 * Builds the same content as toXMap by hand. Banks become nested objects with class, bank,
	 * offset and hex data, and props becomes an object from each id to its escaped value string.
	 * The result is the builder itself.
	 */
	public CharSequence toJSON() {

		StringBuilder sb = new StringBuilder().append('{');

		sb.append('"').append("class").append('"').append(':').append('"')
				.append(ClassFactoryUtil.getJavaClassnameAlias(getClass().getName())).append('"');
		sb.append(",").append('"').append("hexepc").append('"').append(':').append('"').append(getEPC()).append('"');

		if (userMem != null) {
			sb.append(",\"bank.USER\":{\"class\":\"EPCGen2Mem\",\"bank\":\"USER\",\"offset\":")
					.append(userMem.getOffset());
			sb.append(",").append('"').append("data").append('"').append(':').append('"').append(HexStringX.printHex(userMem.getData())).append('"');
			sb.append('}');
		}
		if (epcMem != null) {
			sb.append(",\"bank.EPC\":{\"class\":\"EPCGen2Mem\",\"bank\":\"EPC\",\"offset\":").append(epcMem.getOffset());
			sb.append(",").append('"').append("data").append('"').append(':').append('"').append(HexStringX.printHex(epcMem.getData())).append('"');
			sb.append('}');
		}
		if (reservedMem != null) {
			sb.append(",\"bank.RESERVED\":{\"class\":\"EPCGen2Mem\",\"bank\":\"RESERVED\",\"offset\":").append(reservedMem.getOffset());
			sb.append(",").append('"').append("data").append('"').append(':').append('"').append(HexStringX.printHex(reservedMem.getData())).append('"');
			sb.append('}');
		}
		if (tidMem != null) {
			sb.append(",\"bank.TID\":{\"class\":\"EPCGen2Mem\",\"bank\":\"TID\",\"offset\":").append(tidMem.getOffset());
			sb.append(",").append('"').append("data").append('"').append(':').append('"').append(HexStringX.printHex(tidMem.getData())).append('"');
			sb.append('}');
		}

		// props
		sb.append(",").append('"').append("props").append('"').append(':').append('{');

		StringBuilder tmp = new StringBuilder();

		for (TagDataValueId id : TagDataValueId.values()) {
			tmp.setLength(0);
			if (TagDataValueId.EPC.equals(id) || TagDataValueId.BANK_EPC.equals(id)
					|| TagDataValueId.BANK_USER.equals(id) || TagDataValueId.BANK_RESERVED.equals(id)
					|| TagDataValueId.BANK_TID.equals(id)) {
				continue;
			} else if (TagDataValueId.READ_COUNT.equals(id)) {
				getValuesAsString(id, tmp, false, 1);
			} else if (TagDataValueId.FREQ.equals(id) || TagDataValueId.RF_PHASE.equals(id)) {
				getValuesAsString(id, tmp, false, 0);
			} else if (TagDataValueId.TID.equals(id)) {
				getValuesAsString(id, tmp, false, -1);
			} else {

				getValuesAsString(id, tmp);

			}
			if (tmp.length() > 0) {
				sb.append('"').append(id).append('"').append(':').append('"').append(JSONUtil.escape(tmp.toString())).append('"').append(',');
			}
		}
		// Removes the comma after the last prop. With no props the last character is '{', so the
		// output stays "props":{}.
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		sb.append('}').append('}');

		return sb;

	}

	public void toJSON(final Writer writer) throws IOException {
		writer.append(toJSON());
	}

	public void toJSON(final OutputStream out) throws IOException {
		// Encodes the JSON as UTF-8 bytes.
		out.write(toJSON().toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void getValuesAsString(TagDataValueId id, StringBuilder sb) {
		getValuesAsString(id, sb, true, -1);

	}

	/**
	 * Appends "v," for each layer and rolls back to the saved length when the id counts as empty.
	 * For example, with discardIfFirstIsNull false, layers [null, 5] give "null,5,", and all-null
	 * layers give nothing. With discardIfFirstIsNull true, a null layer 0 gives nothing at all.
	 */
	private synchronized void getValuesAsString(TagDataValueId id, StringBuilder sb, boolean discardIfFirstIsNull,
			int discardIfFirstMatches) {
		boolean empty = true;
		int length = sb.length();
		for (int i = 0; i < map.size(); i++) {
			Object obj = getDataForId(id, i);

			if (Objects.nonNull(obj)) {
				empty = false;
			} else if (i == 0 && discardIfFirstIsNull) {
				break;
			}
			// The numeric discard looks only at layer 0, and a match drops the values of every
			// layer.
			if (i == 0 && discardIfFirstMatches > -1 && (obj instanceof Number)) {
				if (((Number) obj).intValue() == discardIfFirstMatches) {
					empty = true;
					break;
				}

			}

			sb.append(obj);
			sb.append(',');
		}
		if (empty) {
			sb.setLength(length);
		}

	}

	@Override
	public void fromXMap(@SuppressWarnings("rawtypes") final Map m) throws InvalidFormatException {

		epchex = XMLMarshallableUtil.getString(m, "hexepc");
		epcbytes = HexStringX.getArrayFromHexString(epchex);
		if (m.containsKey("bank.USER")) {
			userMem = (EPCgen2Memory) XMLMarshallableUtil.getObject(m, "bank.USER");
		}
		if (m.containsKey("bank.TID")) {
			tidMem = (EPCgen2Memory) XMLMarshallableUtil.getObject(m, "bank.TID");
		}
		if (m.containsKey("bank.EPC")) {
			epcMem = (EPCgen2Memory) XMLMarshallableUtil.getObject(m, "bank.EPC");
		}
		if (m.containsKey("bank.RESERVED")) {
			reservedMem = (EPCgen2Memory) XMLMarshallableUtil.getObject(m, "bank.RESERVED");
		}

		List<String> l = XMapUtil.getMultipleChild(m, "props", "prop");

		// check timestamps first and create layers
		if (l != null && l.size() > 0) {
			for (String s : l) {
				// "RSSI:2300,2400," splits into the type "RSSI" and the values "2300,2400,".
				String type = StringUtil.getFirstPart(s, ":");
				String val = StringUtil.getLastPart(s, ":");

				try {

					if (TagDataValueId.TIME_STAMP.equals(TagDataValueId.valueOf(type))) {
						List<String> list = StringUtil.toList(val, ",");
						for (String item : list) {
							byte[] layer = new byte[LAYER_LENGTH];
							LayerData ld = new DummyLayerData(layer, null);
							this.map.put(Long.parseLong(item), ld);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.logWithFrequency(getClass().getName() + "VALUE_ERROR", 200,
							"DefaultTagDataValue() Error parsing timestamps.", 3);
				}
			}
			// second pass
			List<Object> value;
			for (String s : l) {
				String type = StringUtil.getFirstPart(s, ":");
				String val = StringUtil.getLastPart(s, ":");
				val = StringUtil.btrim(val, ',');
				// Outside the try block, so an unknown id name makes Enum.valueOf throw
				// IllegalArgumentException out of the method.
				TagDataValueId id = TagDataValueId.valueOf(type);
				value = new ArrayList<>();
				try {

					if (TagDataValueId.TIME_STAMP.equals(id)) {
						List<String> list = StringUtil.toList(val, ",");
						for (String item : list) {
							value.add(Long.parseLong(item));
						}
					} else {
						List<String> list = StringUtil.toList(val, ",");
						for (String item : list) {
							value.add(ObjectHelper.figureOutObject(id.getDataClass(), item));
						}
					}

					int counter = 0;
					for (Object obj : value) {

						// When an id has more values than there are layers, zero-filled layers
						// with timestamp 0 are added to hold them.
						if (getLength() <= counter) {
							addNewLayer(0, 0, 0, 0, 0, 0, 0, 0, null);
						}
						setDataInLayer(counter++, id, obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.logWithFrequency(getClass().getName() + "VALUE_ERROR", 200,
							"DefaultTagDataValue() Error parsing value: " + val + " with class: " + id.getDataClass(),
							3);
				}
			}
		}
	}

	/********************************************************************************************
	 *
	 * Hidden Methods
	 *
	 ********************************************************************************************/

	Collection<String> hidden;

	public void addHiddenAttribute(String att) {
		// The set is created lazily under the instance lock, with a second null check so two
		// racing callers do not both create it.
		if (hidden == null) {
			synchronized (this) {
				if (hidden == null) {
					hidden = new HashSet<>();
				}
			}
		}
		hidden.add(att);
	}

	public void addHiddenAttributes(Collection<String> atts) {
		if (hidden == null) {
			synchronized (this) {
				hidden = new HashSet<>();
			}
		}
		hidden.addAll(atts);
	}

	/**
	 * Keys: h (epc), l&lt;index&gt; (layer data), p&lt;index&gt;_&lt;id&gt; (layer objects), b.u, b.t, b.e, b.r (memory banks)
	 */
	public byte[] toByteArray() {

		ByteArrayContainer encoder = ByteArrayEncoderManager.getGlobal().getNewContainer("1");

		encoder.put("h", epcbytes);

		int index = 0;

		// Iterates while holding the map's monitor, which is the same lock getLayerForTs takes.
		synchronized (map) {
			for (long ts : map.keySet()) {
				encoder.put("l" + index++, map.get(ts).getData());
			}

			index = 0;

			for (long ts : map.keySet()) {
				Map<TagDataValueId, Object> other = map.get(ts).getObjects();
				for (TagDataValueId id : other.keySet()) {
					encoder.put("p" + index + "_" + id.toString(), other.get(id));
				}
				index++;
			}
		}
		if (userMem != null) {
			encoder.put("b.u", userMem);
		}

		if (tidMem != null) {
			encoder.put("b.t", tidMem);
		}

		if (epcMem != null) {
			encoder.put("b.e", epcMem);
		}

		if (reservedMem != null) {
			encoder.put("b.r", reservedMem);
		}

		return encoder.toByteArray();
	}

	/**
	 * Reads the keys written by {@link #toByteArray()}.
	 *
	 * @param content
	 * @param offset
	 * @param length
	 * @throws InvalidFormatException
	 */
	public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {

		// Must use the same container format, "1", as toByteArray.
		ByteArrayContainer container = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		container.fromByteArray(content, offset, length);

		// Restores the EPC and any bank keys that are present. epchex is left as it was.
		epcbytes = ByteArrayMarshallableUtil.getByteArray(container, "h");
		if (container.containsKey("b.u")) {
			userMem = (EPCgen2Memory) ByteArrayMarshallableUtil.getObject(container, "b.u");
		}
		if (container.containsKey("b.t")) {
			tidMem = (EPCgen2Memory) ByteArrayMarshallableUtil.getObject(container, "b.t");
		}
		if (container.containsKey("b.e")) {
			epcMem = (EPCgen2Memory) ByteArrayMarshallableUtil.getObject(container, "b.e");
		}
		if (container.containsKey("b.r")) {
			reservedMem = (EPCgen2Memory) ByteArrayMarshallableUtil.getObject(container, "b.r");
		}

		String tids = ByteArrayMarshallableUtil.getString(container, "tid");
		if (!ObjectHelper.isVoid(tids)) {
			throw new RuntimeException("NOT IMPLEMENTED. CONTACT SUPPORT@VENDOR.EXAMPLE");
		}

		int layer;
		String type;
		Object value;
		TagDataValueId id;

		for (String key : container.keySet()) {
			if (key.startsWith("l")) {
				layer = Integer.parseInt(key.substring(1, 2));
				throw new RuntimeException("NOT IMPLEMENTED. CONTACT SUPPORT@VENDOR.EXAMPLE");
			} else if (key.startsWith("p")) {
				// "p12_TID" gives layer 12 and the type "TID". An unknown type makes valueOf throw
				// IllegalArgumentException.
				layer = Integer.parseInt(key.substring(1, key.indexOf('_')));
				type = key.substring(key.indexOf('_') + 1);
				value = container.get(key);
				id = TagDataValueId.valueOf(type);

				setDataInLayer(layer, id, value);

			}
		}
	}

	public void fromByteArray(byte[] content) throws InvalidFormatException {
		fromByteArray(content, 0, content.length);
	}

	@Override
	public void setDataInLayer(int layerNo, TagDataValueId id, Object value) {
		addData(id, value, layerNo);
	}

	@Override
	public void setDataInLayer(int layerNo, TagDataValueId[] ids, Object[] values) {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}

		for (int i = 0; i < ids.length; i++) {
			addData(ids[i], values[i], layerNo);
		}
	}

	@Override
	public int getLength() {
		return map.size();
	}

	@Override
	public synchronized Object[] getAllDataForId(TagDataValueId id) {

		// Returns one entry per layer in index order, with null where the layer has no value.
		int tmpLayerNo = map.size();

		Object[] data = new Object[tmpLayerNo];

		for (int i = 0; i < tmpLayerNo; i++) {
			data[i] = getDataForId(id, i);
		}
		return data;
	}

	@Override
	public byte[] getEPCBytes() {
		// The fallback order is the stored bytes, then bytes parsed from epchex, then an empty
		// array.
		return epcbytes != null && epcbytes.length > 0 ? epcbytes
				: (epchex != null) ? HexStringX.getArrayFromHexString(epchex) : new byte[] {};
	}

	@Override
	public EPCgen2Memory getMemory(EpcGen2.BANK bank) {

		if (EpcGen2.BANK.EPC.equals(bank)) {
			return epcMem;
		} else if (EpcGen2.BANK.RESERVED.equals(bank)) {
			return reservedMem;
		} else if (EpcGen2.BANK.TID.equals(bank)) {
			return tidMem;
		} else if (EpcGen2.BANK.USER.equals(bank)) {
			return userMem;
		}
		return null;
	}

	@Override
	public void setTagEPC(byte[] epcbytes, String epchex) {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}

		this.epcbytes = epcbytes;
		this.epchex = null;
		if (ObjectHelper.isNotVoid(epchex)) {
			this.epchex = epchex;
			if (this.epcbytes == null) {
				this.epcbytes = HexStringX.getArrayFromHexString(epchex);
			}
		}
	}

	/**
	 * mem must be non-null. Its bank picks the slot and replaces any earlier memory for that bank.
	 * Any other bank is ignored.
	 */
	public void setMemory(EPCgen2Memory mem) {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}

		if (EpcGen2.BANK.EPC.equals(mem.getBank())) {
			epcMem = mem;
		} else if (EpcGen2.BANK.RESERVED.equals(mem.getBank())) {
			reservedMem = mem;
		} else if (EpcGen2.BANK.TID.equals(mem.getBank())) {
			tidMem = mem;
		} else if (EpcGen2.BANK.USER.equals(mem.getBank())) {
			userMem = mem;
		}
	}

	@Override
	public synchronized void addNewLayer(long ts, int readCount, int rssi, int phase, int freq, int port, int mux1,
			int mux2, Map<TagDataValueId, Object> data) throws TagDataException {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}
		byte[] layer = new byte[LAYER_LENGTH];
		LayerData ld = new DummyLayerData(layer, null);

		this.map.put(ts, ld);
		setDataInNewLayer(ld, ts, readCount, rssi, phase, freq, port, mux1, mux2, data);
	}

	private void setDataInNewLayer(LayerData ld, long ts, int readCount, int rssi, int phase, int freq, int port,
			int mux1, int mux2, Map<TagDataValueId, Object> data) throws TagDataException {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}
		
		byte[] layer = ld.getData();
		Map<TagDataValueId, Object> objects = ld.getObjects();
		
		// Only upper bounds are checked, so negative values are accepted. RSSI and phase are
		// written as two's complement, so an RSSI of -60 is stored as 0xFF 0xC4.
		if (rssi > Short.MAX_VALUE) {
			throw new IllegalArgumentException("RSSI_TOO_BIG: " + Short.MAX_VALUE);
		}
		if (phase > Short.MAX_VALUE) {
			throw new IllegalArgumentException("PHASE_TOO_BIG: " + Short.MAX_VALUE);
		}
		if (port > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("PORT_TOO_BIG: " + Byte.MAX_VALUE);
		}
		if (mux1 > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("MUX1_TOO_BIG: " + Byte.MAX_VALUE);
		}

		if (mux2 > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("MUX2_TOO_BIG: " + Byte.MAX_VALUE);
		}
		if (readCount > Short.MAX_VALUE) {
			throw new IllegalArgumentException("READCOUNT_TOO_BIG: " + Short.MAX_VALUE);
		}

		// Written most significant byte first, and only when positive. For example, 300 becomes
		// 0x01 0x2C. Zero or a negative count leaves the slot at zero.
		if (readCount > 0) {
			layer[indexesAndLength[1][0]] = (byte) ((readCount >> 8) & 0xff);
			layer[indexesAndLength[1][0] + 1] = (byte) (readCount & 0xff);

		}

		// Eight bytes, most significant first. A timestamp of 0 or less leaves the slot zeroed
		// even though the map key is that timestamp.
		if (ts > 0l) {
			layer[indexesAndLength[0][0]] = (byte) ((ts >> 56) & 0xff);
			layer[indexesAndLength[0][0] + 1] = (byte) ((ts >> 48) & 0xff);
			layer[indexesAndLength[0][0] + 2] = (byte) ((ts >> 40) & 0xff);
			layer[indexesAndLength[0][0] + 3] = (byte) ((ts >> 32) & 0xff);
			layer[indexesAndLength[0][0] + 4] = (byte) ((ts >> 24) & 0xff);
			layer[indexesAndLength[0][0] + 5] = (byte) ((ts >> 16) & 0xff);
			layer[indexesAndLength[0][0] + 6] = (byte) ((ts >> 8) & 0xff);
			layer[indexesAndLength[0][0] + 7] = (byte) (ts & 0xff);
		}

		// Always written. For example, 2300 becomes 0x08 0xFC.
		layer[indexesAndLength[2][0]] = (byte) ((rssi >> 8) & 0xff);
		layer[indexesAndLength[2][0] + 1] = (byte) (rssi & 0xff);

		layer[indexesAndLength[3][0]] = (byte) ((phase >> 8) & 0xff);
		layer[indexesAndLength[3][0] + 1] = (byte) (phase & 0xff);

		// The port, MUX1 and MUX2 are written only when positive, so 0 and negative values both
		// read back as 0.
		if (port > 0) {
			layer[indexesAndLength[4][0]] = (byte) port;
		}

		if (mux1 > 0) {
			layer[indexesAndLength[5][0]] = (byte) mux1;
		}

		if (mux2 > 0) {
			layer[indexesAndLength[6][0]] = (byte) mux2;
		}

		// Four bytes, most significant first. For example, 915000 becomes 0x00 0x0D 0xF6 0x38.
		if (freq > 0) {
			layer[indexesAndLength[7][0]] = (byte) ((freq >> 24) & 0xff);
			layer[indexesAndLength[7][0] + 1] = (byte) ((freq >> 16) & 0xff);
			layer[indexesAndLength[7][0] + 2] = (byte) ((freq >> 8) & 0xff);
			layer[indexesAndLength[7][0] + 3] = (byte) (freq & 0xff);
		}

		// now optionals
		if (data != null) {
			for (TagDataValueId id : data.keySet()) {
				objects.put(id, data.get(id));

			}
		}
	}

	/**
	 * Holds one layer's bytes and its optional object values.
	 */
	private static class DummyLayerData implements LayerData {

		private byte[] data;
		private Map<TagDataValueId, Object> objects;

		DummyLayerData(byte[] data, Map<TagDataValueId, Object> objects) {
			this.data = data;
			this.objects = objects;
		}

		@Override
		public byte[] getData() {
			return data;
		}

		@Override
		public Map<TagDataValueId, Object> getObjects() {
			// Created on first use under the layer's own lock, so getObjects never returns null.
			if (objects == null) {
				synchronized (DummyLayerData.this) {
					if (objects == null) {
						objects = new HashMap<>();
					}
				}
			}
			return objects;
		}

		/**
		 * The copy gets a new map only when there are entries, otherwise null, which getObjects
		 * recreates. The values in the map are shared.
		 */
		public DummyLayerData getCopy() {
			// copy data
			Map<TagDataValueId, Object> newData = null;
			if (objects != null && objects.size() > 0) {
				newData = new HashMap<>();
				for (TagDataValueId id : objects.keySet()) {
					newData.put(id, objects.get(id));
				}
			}
			byte[] clonedData = ByteUtil.copy(data);

			return new DummyLayerData(clonedData, newData);
		}

		@Override
		public String toString() {
			return HexStringX.printHex(data);
		}
	}

	@Override
	public synchronized void addTagData(TagData data) {
		if (isImmutable) {
			throw new RuntimeException("IMMUTABLE_TAGDATA_OBJECT");
		}

		DefaultTagData dtd = (DefaultTagData) data;
		for (long l : dtd.map.keySet()) {
			long ts = l;
			map.put(ts, ((DummyLayerData) data.getLayerForTs(ts)).getCopy());
		}

		if (userMem == null && data.getMemory(EpcGen2.BANK.USER) != null) {
			userMem = data.getMemory(EpcGen2.BANK.USER);
		}

		if (tidMem == null && data.getMemory(EpcGen2.BANK.TID) != null) {
			tidMem = data.getMemory(EpcGen2.BANK.TID);
		}

		if (epcMem == null && data.getMemory(EpcGen2.BANK.EPC) != null) {
			epcMem = data.getMemory(EpcGen2.BANK.EPC);
		}

		if (reservedMem == null && data.getMemory(EpcGen2.BANK.RESERVED) != null) {
			reservedMem = data.getMemory(EpcGen2.BANK.RESERVED);
		}

	}

	@Override
	public LayerData getLayerForTs(long ts) {
		synchronized (map) {
			return map.get(ts);
		}

	}

	@Override
	public TagData getPoolObject() {

		return this;
	}
	
	/**
	 * Resets the object for return to the pool. The EPC array is zeroed in place. setTagEPC keeps
	 * the caller's array as given, so anyone still holding that array sees zeros. The cached
	 * immutable copy is dropped so a reused instance does not hand out an old snapshot.
	 */
	public void passivate() {
		
		if (epcbytes!=null) {
			for (int i = 0; i < epcbytes.length; i++) {
				epcbytes[i]=0;
			}
			
		}
		
		epchex=null;
		immutable = null;
		
		if (map !=null) {
			map.clear();
		}
		
		if (commonObjects !=null) {
			commonObjects.clear();
		}
		
		reservedMem = null;
		epcMem = null;
		tidMem = null;
		userMem = null;

		active = false;
		
		if (map.keySet().size()>0) {
			System.out.println("????????????????? NON-EMPTY");
		}
		
		// Records when the object was returned, read through getPassivation.
		passivation = System.currentTimeMillis();
		
	}
	
	/**
	 * Reopens the object for writes and records the time that getCreation reports.
	 */
	public void activate() {
		active=true;
		isImmutable = false;
		activation =  System.currentTimeMillis();
	}
	
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public long getCreation() {
		// Returns the last activation time. This stays 0 for an object that was never activated.
		return activation;
	}
	
	public long getPassivation() {
		return passivation;
	}

	boolean active;
	long activation; 
	public long counter;
	long passivation;


	/**
	 * Demonstrates consolidation. Four single-layer reads of one EPC, differing in MUX1, are
	 * merged into c1, and the MUX1 value of each layer is printed after each step. It then times
	 * 50000 XMap and JSON conversions of one read with 100 more layers and prints the byte and
	 * LZ4-compressed sizes.
	 */
	public static void main(String[] args) {

		byte[] epc = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		DefaultTagData c1 = new DefaultTagData(epc, System.currentTimeMillis(), 1, 2300, 0, 0, 2, 1, 0, null, null);
		DefaultTagData c2 = new DefaultTagData(epc, System.currentTimeMillis() + 1, 1, 2300, 0, 0, 2, 2, 0, null,
				null);
		DefaultTagData c3 = new DefaultTagData(epc, System.currentTimeMillis() + 2, 1, 2300, 0, 0, 2, 3, 0, null,
				null);
		DefaultTagData c4 = new DefaultTagData(epc, System.currentTimeMillis() + 3, 1, 2300, 0, 0, 2, 4, 0, null,
				null);
		try {
			System.out.println("data c1: "
					+ HexStringX.printHex(c1.map.values().iterator().next().getData()));
			System.out.println("data c2: "
					+ HexStringX.printHex(c2.map.values().iterator().next().getData()));
			System.out.println("data c3: "
					+ HexStringX.printHex(c3.map.values().iterator().next().getData()));
			System.out.println("data c4: "
					+ HexStringX.printHex(c4.map.values().iterator().next().getData()));

			// consolidation
			System.out.println("c1");
			for (int i = 0; i < c1.getLength(); i++) {
				System.out.println("MUX1: " + c1.getIntDataForId(TagDataValueId.MUX1, i));
			}
			for (LayerData ld : c1.map.values()) {
				System.out.println("Data: " + HexStringX.printHex(ld.getData()));
			}

			ReadEventUtil.consolidate("ID", c1, c2);

			System.out.println("consolidate c2");
			for (int i = 0; i < c1.getLength(); i++) {
				System.out.println("MUX1: " + c1.getIntDataForId(TagDataValueId.MUX1, i));
			}
			for (LayerData ld : c1.map.values()) {
				System.out.println("Data: " + HexStringX.printHex(ld.getData()));
			}

			ReadEventUtil.consolidate("ID", c1, c3);

			System.out.println("consolidate c3");
			for (int i = 0; i < c1.getLength(); i++) {
				System.out.println("MUX1: " + c1.getIntDataForId(TagDataValueId.MUX1, i));
			}
			for (LayerData ld : c1.map.values()) {
				System.out.println("Data: " + HexStringX.printHex(ld.getData()));
			}

			ReadEventUtil.consolidate("ID", c1, c4);

			System.out.println("consolidate c4");
			for (LayerData ld : c1.map.values()) {
				System.out.println("Data: " + HexStringX.printHex(ld.getData()));
			}

			for (int i = 0; i < c1.getLength(); i++) {
				System.out.println("MUX1: " + c1.getIntDataForId(TagDataValueId.MUX1, i));
			}

		} catch (TagDataException e) {
			e.printStackTrace();
		}

		try {
			// test to xmap and json

			int layers = 100;
			int cycles = 50000;

			DefaultEPCgen2Memory m = new DefaultEPCgen2Memory(EpcGen2.BANK.EPC, 23,
					new byte[] { 1, 2, 3, 4, 5 });
			DefaultEPCgen2Memory m2 = new DefaultEPCgen2Memory(EpcGen2.BANK.TID, 22, new byte[] { 7, 8, 9 });
			DefaultEPCgen2Memory m3 = new DefaultEPCgen2Memory(EpcGen2.BANK.USER, 24,
					new byte[] { 7, 8, 9, 10, 11 });
			DefaultEPCgen2Memory m4 = new DefaultEPCgen2Memory(EpcGen2.BANK.RESERVED, 25,
					new byte[] { 7, 8, 9, 0, 0, 0 });

			byte[] epc1 = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

			DefaultTagData c = new DefaultTagData(epc1, System.currentTimeMillis(), 1, 2300, 0, 0, 2, 3, 4, null, null);

			c.setTagEPC(epc1, HexStringX.printHex(epc1));
			c.setMemory(m);
			c.setMemory(m2);
			c.setMemory(m3);
			c.setMemory(m4);
			long lastTs = 0;
			for (int i = 0; i < layers; i++) {
				lastTs = System.currentTimeMillis();
				c.addNewLayer(lastTs, 1, 2400, 0, 0, 1, 2, 3, null);
				// Sleeps 1 ms so the successive timestamp keys usually differ.
				Thread.sleep(1);
			}

			System.out.println("Total entries: " + c.getLength());
			System.out.println("Last ts: " + lastTs);
			System.out.println("Entry 0 ts: " + c.getDataForId(TagDataValueId.TIME_STAMP, 0));
			System.out.println("Entry 0 antenna: " + c.getDataForId(TagDataValueId.ANTENNA_PORT, 0));

			long now = System.nanoTime();
			for (int i = 0; i < cycles; i++) {
				c.toXMap().toString();
			}
			System.out.println("XMAP time " + ((System.nanoTime() - now) / 1000000) + " ms");

			now = System.nanoTime();
			for (int i = 0; i < cycles; i++) {
				c.toJSON().toString();
			}
			System.out.println("JSON time " + ((System.nanoTime() - now) / 1000000) + " ms");

			String xmap = c.toXMap().toString();
			System.out.println("XMAP[" + xmap.getBytes().length + "] "
					+ new String(XMapManager.getDefaultParser().mapToBinary("mesage", c.toXMap(), "UTF-8", true)));

			String json = c.toJSON().toString();
			System.out.println("JSON[" + json.getBytes().length + "] " + json);

			byte[] bb = c.toByteArray();
			byte[] compressed = LZ4Util.compressByteArray(bb);

			DefaultTagData c31 = new DefaultTagData();
			c31.fromByteArray(bb);

			System.out.println("BYTE[" + bb.length + "] " + HexStringX.printHex(bb));
			System.out.println("BYTE_CMP[" + compressed.length + "]");
			System.out.println(c31);

			System.out.println(c.getMemory(EpcGen2.BANK.RESERVED));
			System.out.println(c.getMemory(EpcGen2.BANK.EPC));
			System.out.println(c.getMemory(EpcGen2.BANK.TID));
			System.out.println(c.getMemory(EpcGen2.BANK.USER));

			System.out.println(c.getDataForId(TagDataValueId.TID));

			for (int i = 0; i < 50; i++) {
				Thread.sleep(10);
				c.addNewLayer(System.currentTimeMillis(), 17, 2300, 120, 0, 2, 3, 4, null);
			}
			
			// Adds a layer 50 seconds older than the rest to show where an out-of-order timestamp
			// lands.
			c.addNewLayer(System.currentTimeMillis()-50000, 17, 2300, 120, 0, 2, 3, 4, null);

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
}
