/*
 * Converts Gen2 reader settings between public fields and a nested map. toXMap writes each part
 * only when it is set, and fromXMap reads each part only when its key is present. Singulation, RF
 * control and filter each become a sub-map, and the channels become a comma-separated list.
 * fromXMap never clears a field whose key is missing, so it layers a map over the current values.
 * Numbers that do not parse surface as InvalidFormatException.
 */
package com.welmevio.spec.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.HexStringX;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Gen2 settings of a reader from its "epcGen2" configuration map: singulation (session, target,
 * Q, population), RF control (BLF, encoding, Tari), a static Select filter and the channels.
 * Each part is applied only when present and active.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EpcGen2Configuration extends AbstractXMLMarshallable {

	/** An inactive filter: setting it on a reader removes any Select. */
	public static final Filter EPCGen2_NO_FILTER = new Filter();

	// A plain public holder; nothing here validates its values.
	public static class Singulation {
		public boolean active;
		public EpcGen2.SESSION session;
		public EpcGen2.TARGET target;
		public EpcGen2.Q q;
		public int tagPopulation;
		public long tagTransitTime;
	}

	public static class RFControl {
		public boolean active;
		public EpcGen2.BLF blf;
		public EpcGen2.ENCODING encoding;
		public EpcGen2.TARI tari;
	}

	/** A Select on maskLength bits of a bank, from bit pointer. */
	public static class Filter implements EpcGen2.Select {
		public boolean active;
		public EpcGen2.BANK bank = EpcGen2.BANK.EPC;
		public int pointer;
		public int maskLength;
		public byte[] mask;
		public EpcGen2.TRUNCATE_ACTION truncate;

		@Override
		public String toString() {
			return "Filter[" + active + "," + bank + "," + pointer + "," + maskLength + ","
					+ (mask != null ? HexStringX.printHex(mask) : "") + "]";
		}
	}

	public Singulation singulation;
	public RFControl rfControl;
	public Filter filter;
	public int[] channelIndex;

	// Parts left null are left out entirely, so fromXMap on the result leaves those fields as they
	// are.
	public Map toXMap() {
		Map m = new LinkedHashMap();
		if (singulation != null) {
			Map s = new LinkedHashMap();
			XMLMarshallableUtil.setBoolean(s, "active", singulation.active);
			XMLMarshallableUtil.setEnum(s, "session", singulation.session);
			XMLMarshallableUtil.setEnum(s, "target", singulation.target);
			XMLMarshallableUtil.setEnum(s, "q", singulation.q);
			XMLMarshallableUtil.setInt(s, "tagPopulation", singulation.tagPopulation);
			// Written as decimal text, which fromXMap reads back with Long.parseLong.
			XMLMarshallableUtil.setString(s, "tagTransitTime", String.valueOf(singulation.tagTransitTime));
			m.put("singulation", s);
		}
		if (rfControl != null) {
			Map r = new LinkedHashMap();
			XMLMarshallableUtil.setBoolean(r, "active", rfControl.active);
			XMLMarshallableUtil.setEnum(r, "blf", rfControl.blf);
			XMLMarshallableUtil.setEnum(r, "encoding", rfControl.encoding);
			XMLMarshallableUtil.setEnum(r, "tari", rfControl.tari);
			m.put("rfControl", r);
		}
		if (filter != null) {
			Map f = new LinkedHashMap();
			XMLMarshallableUtil.setBoolean(f, "active", filter.active);
			XMLMarshallableUtil.setEnum(f, "bank", filter.bank);
			XMLMarshallableUtil.setInt(f, "pointer", filter.pointer);
			XMLMarshallableUtil.setInt(f, "maskLength", filter.maskLength);
			// A null mask is written as an empty string.
			XMLMarshallableUtil.setString(f, "mask", filter.mask != null ? HexStringX.printHex(filter.mask) : "");
			XMLMarshallableUtil.setEnum(f, "truncate", filter.truncate);
			m.put("filter", f);
		}
		if (channelIndex != null) {
			// Channels {1,4,7} are joined as 1,4,7; an empty array gives an empty string.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < channelIndex.length; i++) {
				sb.append(i > 0 ? "," : "").append(channelIndex[i]);
			}
			XMLMarshallableUtil.setString(m, "channelIndex", sb.toString());
		}
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		try {
			Map s = (Map) m.get("singulation");
			if (s != null) {
				singulation = new Singulation();
				// An absent active flag means true, so a section present without the flag is
				// applied.
				singulation.active = XMLMarshallableUtil.getBoolean(s, "active", true);
				singulation.session = XMLMarshallableUtil.getEnum(s, "session", EpcGen2.SESSION.class);
				singulation.target = XMLMarshallableUtil.getEnum(s, "target", EpcGen2.TARGET.class);
				singulation.q = XMLMarshallableUtil.getEnum(s, "q", EpcGen2.Q.class);
				// Missing numbers default to 0, and surrounding spaces are trimmed before parsing.
				singulation.tagPopulation = Integer.parseInt(XMLMarshallableUtil.getString(s, "tagPopulation", "0").trim());
				singulation.tagTransitTime = Long.parseLong(XMLMarshallableUtil.getString(s, "tagTransitTime", "0").trim());
			}
			Map r = (Map) m.get("rfControl");
			if (r != null) {
				rfControl = new RFControl();
				rfControl.active = XMLMarshallableUtil.getBoolean(r, "active", true);
				rfControl.blf = XMLMarshallableUtil.getEnum(r, "blf", EpcGen2.BLF.class);
				rfControl.encoding = XMLMarshallableUtil.getEnum(r, "encoding", EpcGen2.ENCODING.class);
				rfControl.tari = XMLMarshallableUtil.getEnum(r, "tari", EpcGen2.TARI.class);
			}
			Map f = (Map) m.get("filter");
			if (f != null) {
				filter = new Filter();
				filter.active = XMLMarshallableUtil.getBoolean(f, "active", true);
				EpcGen2.BANK bank = XMLMarshallableUtil.getEnum(f, "bank", EpcGen2.BANK.class);
				// Without a bank entry the filter keeps its EPC default.
				if (bank != null) {
					filter.bank = bank;
				}
				filter.pointer = Integer.parseInt(XMLMarshallableUtil.getString(f, "pointer", "0").trim());
				String mask = XMLMarshallableUtil.getString(f, "mask", "");
				filter.mask = HexStringX.getArrayFromHexString(mask);
				// Without maskLength the whole mask counts, so a mask of 2 bytes gives 16 bits.
				// The mask is parsed first because this default depends on it.
				filter.maskLength = Integer.parseInt(XMLMarshallableUtil.getString(f, "maskLength",
						String.valueOf(filter.mask.length * 8)).trim());
				filter.truncate = XMLMarshallableUtil.getEnum(f, "truncate",
						EpcGen2.TRUNCATE_ACTION.class);
			}
			String channels = XMLMarshallableUtil.getString(m, "channelIndex", "");
			// A blank or missing entry leaves channelIndex untouched. For "1, 4,7" each part is
			// trimmed, giving {1,4,7}. split drops trailing commas, but an empty middle part such
			// as in 1,,2 fails to parse.
			if (channels.trim().length() > 0) {
				String[] parts = channels.split(",");
				channelIndex = new int[parts.length];
				for (int i = 0; i < parts.length; i++) {
					channelIndex[i] = Integer.parseInt(parts[i].trim());
				}
			}
		} catch (NumberFormatException e) {
			// Only the message is kept, not the NumberFormatException as cause. Sections parsed
			// before the failure stay assigned, including a partly filled one.
			throw new InvalidFormatException(e.getMessage());
		}
	}
}
