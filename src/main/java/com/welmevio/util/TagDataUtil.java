package com.welmevio.util;

import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventSetter;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers on tag reads: building TagDataX records, statistics over the layers of a TagData,
 * grouping and merging.
 */
public class TagDataUtil {

	public enum DetailLevel {
		LOW, MEDIUM, HIGH
	}

	/** Tags split by TID (hex), and the tags without TID by EPC (hex). */
	public static class TagsContainer {
		public final Map<String, TagDataX> tagsByTID = new LinkedHashMap<String, TagDataX>();
		public final Map<String, TagDataX> tagsWithoutTID = new LinkedHashMap<String, TagDataX>();
	}

	private TagDataUtil() {
	}

	/** Fills tag as a read of epc now, at the antenna and mux ports, with the RSSI. */
	public static TagDataX createTagDataX(TagDataX tag, byte[] epc, int antenna, int mux1, int mux2, int rssi, boolean asynch) throws TagDataException {
		return createTagDataX(tag, epc, antenna, mux1, mux2, rssi, 0, asynch);
	}

	/** Same, with the RF phase. */
	public static TagDataX createTagDataX(TagDataX tag, byte[] epc, int antenna, int mux1, int mux2, int rssi, int phase, boolean asynch) throws TagDataException {
		TagDataXBuilder b = new TagDataXBuilder();
		b.setTimestamp(System.currentTimeMillis()).setAntenna(antenna).setMux1((byte) mux1).setMux2((byte) mux2)
				.setRSSI((short) rssi).setPhase((short) phase).setAsynch(asynch).setEPC(epc);
		return b.load(tag);
	}

	/** The read as the TagDataX APIs take it: EPC, antenna and mux ports, RSSI and time of the read. */
	public static TagDataX toTagDataX(TagData td) {
		TagDataXBuilder b = new TagDataXBuilder();
		b.setTimestamp(td.getLongDataForId(TagDataValueId.TIME_STAMP)).setAntenna(td.getIntDataForId(TagDataValueId.ANTENNA_PORT))
				.setMux1((byte) td.getIntDataForId(TagDataValueId.MUX1)).setMux2((byte) td.getIntDataForId(TagDataValueId.MUX2))
				.setRSSI((short) td.getIntDataForId(TagDataValueId.RSSI)).setEPC(td.getEPCBytes());
		try {
			return b.load(new com.welmevio.impl.model.DefaultTagDataX());
		} catch (TagDataException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static double extreme(TagData data, TagDataValueId id, boolean max) {
		double r = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
		boolean found = false;
		Object[] values = data.getAllDataForId(id);
		if (values != null) {
			for (Object o : values) {
				if (o instanceof Number) {
					double v = ((Number) o).doubleValue();
					r = max ? Math.max(r, v) : Math.min(r, v);
					found = true;
				}
			}
		}
		return found ? r : Double.NaN;
	}

	/** Highest numeric value of id over the layers of the read; NaN when there is none. */
	public static double getMaxValue(ReadEvent re, TagDataValueId id) {
		return re == null || re.getFirst() == null ? Double.NaN : getMaxValue(re.getFirst(), id);
	}

	public static double getMaxValue(TagData data, TagDataValueId id) {
		return extreme(data, id, true);
	}

	public static double getMinValue(TagData data, TagDataValueId id) {
		return extreme(data, id, false);
	}

	/** The latest time stamp of id (ms) as a Date; null when there is none. */
	public static Date getMaxDate(ReadEvent re, TagDataValueId id) {
		double v = getMaxValue(re, id);
		return Double.isNaN(v) ? null : new Date((long) v);
	}

	/** Merges items into events by EPC: reads of an EPC held in both become one event. */
	public static void aggregate(Map<String, ReadEvent> events, Map<String, ReadEvent> items) throws TagDataException {
		for (Map.Entry<String, ReadEvent> e : items.entrySet()) {
			ReadEvent old = events.get(e.getKey());
			ReadEvent add = e.getValue();
			if (old == null) {
				events.put(e.getKey(), add);
				continue;
			}
			ReadEvent merged = WelmevioObjectFactory.getGlobal().createReadEvent();
			ReadEventSetter s = (ReadEventSetter) merged;
			s.addTagData(old.getFirst());
			s.addTagData(add.getFirst());
			s.setDecoded(old.getDecoded() != null ? old.getDecoded() : add.getDecoded());
			s.setEPC(e.getKey());
			s.setDeviceId(old.getDeviceId());
			s.setDeviceIp(old.getDeviceIP());
			s.makeImmutable();
			events.put(e.getKey(), merged);
		}
	}

	/** A line describing a located read: antenna ports and location, more with more detail. */
	public static String getInfo(LocatedTagData data, DetailLevel level) {
		StringBuilder sb = new StringBuilder();
		if (data.getAntenna() != null)
			sb.append("antenna[").append(data.getAntenna().getReaderPort()).append('.').append(data.getAntenna().getMuxPort())
					.append('.').append(data.getAntenna().getMuxPort2()).append(']');
		if (level != DetailLevel.LOW)
			sb.append(" location[").append(data.getLocation()).append(']');
		if (level == DetailLevel.HIGH)
			sb.append(' ').append(data);
		return sb.toString();
	}

	/** Removes the reads whose EPC was already in the list (the first one stays). */
	public static void getUniques(List<TagDataX> tags) {
		Set<String> seen = new HashSet<String>();
		for (Iterator<TagDataX> it = tags.iterator(); it.hasNext();)
			if (!seen.add(it.next().getEPC().toHexString()))
				it.remove();
	}

	/** Splits the tags by TID; tags without TID go by EPC. With lastWins a later duplicate replaces the first. */
	public static TagsContainer parseByTID(List<TagDataX> tags, boolean lastWins) {
		TagsContainer c = new TagsContainer();
		for (TagDataX t : tags) {
			boolean hasTID = t.getTID() != null && t.getTID().getLength() > 0;
			Map<String, TagDataX> m = hasTID ? c.tagsByTID : c.tagsWithoutTID;
			String key = hasTID ? t.getTID().toHexString() : t.getEPC().toHexString();
			if (lastWins || !m.containsKey(key))
				m.put(key, t);
		}
		return c;
	}
}
