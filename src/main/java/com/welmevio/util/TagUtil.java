package com.welmevio.util;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EPCEncodingFactory;
import com.welmevio.spec.epc.EPCManager;
import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.TagEPC;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.ihg.util.log.ClassLog;

/**
 * EPC helpers: decoding with the encoding factories, bit masks and filters, passwords.
 */
public class TagUtil {

	private static final ClassLog log = ClassLog.getClassLog(TagUtil.class);

	/** Encoding used when none is configured (setting com.welmevio.tag.EPCEncoding, default auto). */
	public static final String epcEncoding = System.getProperty("com.welmevio.tag.EPCEncoding", "auto");

	/** Whether decoded EPCs leave out the serial (setting com.welmevio.tag.EPCEncodingIgnoreSerial). */
	public static final boolean epcEncodingIgnoreSerial = Boolean.getBoolean("com.welmevio.tag.EPCEncodingIgnoreSerial");

	private static final TagEncoding[] AUTO_ORDER = { TagEncoding.GTIN96, TagEncoding.BC };

	private TagUtil() {
	}

	// ---- decoding ----

	private static TagEncoding toEncoding(String encoding) {
		if (encoding == null || encoding.trim().length() == 0)
			return TagEncoding.AUTO;
		try {
			return TagEncoding.valueOf(encoding.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static TagEncoding[] candidates(TagEncoding te) {
		return te == null || te == TagEncoding.AUTO ? AUTO_ORDER : new TagEncoding[] { te };
	}

	/** The EPC (hex) decoded with the encoding (e.g. "auto", "gtin96"); null when it does not decode. */
	public static EPCDecoded decode(String epc, String encoding) {
		if (epc == null)
			return null;
		TagEncoding te = toEncoding(encoding);
		if (te == null)
			return null;
		for (TagEncoding c : candidates(te)) {
			EPCEncodingFactory f = EPCManager.getGlobal().getEncodingFactory(c);
			if (f == null || (te == TagEncoding.AUTO && !f.conforms(epc)))
				continue;
			try {
				return f.decode(epc);
			} catch (EncodingException e) {
				// try the next encoding
			}
		}
		return null;
	}

	public static EPCDecoded decode(byte[] epc, String encoding) {
		return epc == null ? null : decode(toHex(epc), encoding);
	}

	/** Decodes into decoded; false when the EPC does not decode with the encoding. */
	public static boolean decodeX(byte[] epc, TagEncoding encoding, EPCDecodedX decoded) {
		if (epc == null)
			return false;
		for (TagEncoding c : candidates(encoding)) {
			EPCEncodingFactory f = EPCManager.getGlobal().getEncodingFactory(c);
			if (f == null || ((encoding == null || encoding == TagEncoding.AUTO) && !f.conforms(epc)))
				continue;
			try {
				f.decode(epc, decoded);
				return true;
			} catch (EncodingException e) {
				// try the next encoding
			}
		}
		return false;
	}

	/** Decodes the tag's EPC with its device's encoding (auto when the device sets none). */
	public static boolean loadDecodedX(TagDataX data, Device device, EPCDecodedX decoded) {
		TagEncoding te = device instanceof DeviceSetter ? ((DeviceSetter) device).getDeviceEncoding() : TagEncoding.AUTO;
		return decodeX(data.getEPC().createByteArray(), te, decoded);
	}

	/** Writes the SKU of the tag's EPC; returns the bytes written (0 when it does not decode). */
	public static int exportSKU(TagDataX tag, Device device, OutputStream out) throws IOException {
		return exportSKU(tag.getEPC().createByteArray(), device, out);
	}

	public static int exportSKU(byte[] epc, Device device, OutputStream out) throws IOException {
		TagEncoding te = device instanceof DeviceSetter ? ((DeviceSetter) device).getDeviceEncoding() : TagEncoding.AUTO;
		EPCDecodedX d = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).buildx();
		if (!decodeX(epc, te, d) || d.getSKU() == null)
			return 0;
		out.write(d.getSKU());
		return d.getSKU().length;
	}

	public static int exportSKU(TagDataX tag, Device device, java.nio.ByteBuffer out) {
		return exportSKU(tag.getEPC().createByteArray(), device, out);
	}

	/** Puts the SKU of the EPC into the buffer; returns the bytes put (0 when it does not decode). */
	public static int exportSKU(byte[] epc, Device device, java.nio.ByteBuffer out) {
		TagEncoding te = device instanceof DeviceSetter ? ((DeviceSetter) device).getDeviceEncoding() : TagEncoding.AUTO;
		EPCDecodedX d = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).buildx();
		if (!decodeX(epc, te, d) || d.getSKU() == null)
			return 0;
		out.put(d.getSKU());
		return d.getSKU().length;
	}

	// ---- filters ----

	/** True when the EPC matches any of the patterns. */
	public static boolean acceptsEPC(String epc, List<Pattern> patterns) {
		return RegexpUtil.matches(epc, patterns);
	}

	/**
	 * True when bitLength bits of epc from bitOffset equal the first bitLength bits of mask. A
	 * mask reaching past the EPC fails, unless extended, when the bits past the EPC are not
	 * compared.
	 */
	public static boolean acceptsBits(byte[] epc, byte[] mask, int bitOffset, int bitLength, boolean extended) {
		if (epc == null || bitLength > (mask == null ? 0 : mask.length * 8))
			return false;
		for (int i = 0; i < bitLength; i++) {
			int pos = bitOffset + i;
			if (pos >= epc.length * 8)
				return extended;
			if (getBit(epc, pos) != getBit(mask, i))
				return false;
		}
		return true;
	}

	public static boolean acceptsBitsX(TagDataX tag, byte[] mask, int bitOffset, int bitLength, boolean extended) {
		return acceptsBits(tag.getEPC().createByteArray(), mask, bitOffset, bitLength, extended);
	}

	public static boolean acceptsBitsX(TagDataX tag, byte[] mask, int bitOffset, int bitLength) {
		return acceptsBitsX(tag, mask, bitOffset, bitLength, false);
	}

	private static boolean getBit(byte[] b, int pos) {
		return (b[pos >> 3] & (0x80 >> (pos & 7))) != 0;
	}

	private static void setBit(byte[] b, int pos, boolean v) {
		if (v)
			b[pos >> 3] |= (0x80 >> (pos & 7));
		else
			b[pos >> 3] &= ~(0x80 >> (pos & 7));
	}

	/** The EPC with bitLength bits from bitOffset cleared (in a copy when copy is true). */
	public static byte[] normalizeEPC(byte[] epc, int bitOffset, int bitLength, boolean copy) {
		byte[] r = copy ? epc.clone() : epc;
		for (int i = bitOffset; i < bitOffset + bitLength && i < r.length * 8; i++)
			setBit(r, i, false);
		return r;
	}

	// ---- ids and hashes ----

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
		return sb.toString();
	}

	/** The EPC's identity as upper case hex (the same for its bytes and its hex text). */
	public static String getUniqueId(String epc) {
		return epc == null ? null : epc.toUpperCase(Locale.ROOT);
	}

	public static String getUniqueId(byte[] epc) {
		return epc == null ? null : toHex(epc);
	}

	/** 32 bit FNV-1a hash of the first length bytes. */
	public static int hash32(byte[] epc, int length) {
		int h = 0x811c9dc5;
		for (int i = 0; i < length; i++) {
			h ^= epc[i] & 0xFF;
			h *= 0x01000193;
		}
		return h;
	}

	/** Same hash as hash32(byte[], int) over the EPC's bytes. */
	public static int hash32(TagEPC epc, int length) {
		return hash32(epc.createByteArray(), length);
	}

	// ---- passwords ----

	/** An access password in hex (up to 8 digits) as an int. */
	public static int getIntFromPassword(String hex) {
		return (int) Long.parseLong(hex.trim(), 16);
	}

	public static String getPasswordHex(int password, boolean upperCase) {
		String s = String.format("%08x", password);
		return upperCase ? s.toUpperCase(Locale.ROOT) : s;
	}

	// ---- tags ----

	/** A copy of the tag carrying another EPC. */
	public static TagDataX fakeTag(byte[] epc, TagDataX tag) throws com.welmevio.spec.model.TagDataException {
		if (tag.getEPC().getLength() == epc.length) {
			TagDataX copy = tag.copy();
			copy.replaceEPC(epc);
			return copy;
		}
		TagDataXBuilder b = new TagDataXBuilder();
		b.setTimestamp(tag.getTimestamp()).setRSSI(tag.getRssi()).setPhase(tag.getPhase()).setAntenna(tag.getAntenna())
				.setMux1(tag.getMux1()).setMux2(tag.getMux2()).setFreq(tag.getFreq()).setGPI(tag.getGPI()).setAsynch(tag.isAsynch())
				.setEPC(epc);
		return b.load(new com.welmevio.impl.model.DefaultTagDataX());
	}

	/** EPCs to trace in the logs: the comma separated setting com.welmevio.TrackedEpcs. */
	public static List<String> getTrackedEpcs() {
		String s = System.getProperty("com.welmevio.TrackedEpcs");
		if (s == null || s.trim().length() == 0)
			return Collections.emptyList();
		List<String> l = new ArrayList<String>();
		for (String e : s.split(","))
			if (e.trim().length() > 0)
				l.add(e.trim().toUpperCase(Locale.ROOT));
		return l;
	}

	/** Adds the EPCs of a text file, one a line (blank lines and # comments skipped). */
	public static void loadTagList(String file, List<String> list) {
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					list.add(line);
			}
		} catch (IOException e) {
			log.error("Cannot read tag list " + file + ": " + e.getMessage());
		}
	}

	/**
	 * An EPC with a mask to write at a bit offset: the masked EPC and the EPC memory words that
	 * the mask touches.
	 */
	public static class EPCWithMask {

		private final byte[] epc;
		private final int bitOffset;
		private byte[] masked;
		private int bitLength;

		public EPCWithMask(byte[] epc, int bitOffset) {
			this.epc = epc.clone();
			this.bitOffset = bitOffset;
			this.masked = this.epc.clone();
		}

		public EPCWithMask(String epcHex, int bitOffset) {
			this(net.ihg.util.HexStringX.getArrayFromHexString(epcHex), bitOffset);
		}

		/** Puts the first bitLength bits of the mask (hex) at the bit offset. */
		public void setMask(String maskHex, int bitLength) {
			byte[] mask = net.ihg.util.HexStringX.getArrayFromHexString(maskHex);
			this.bitLength = bitLength;
			masked = epc.clone();
			for (int i = 0; i < bitLength && bitOffset + i < masked.length * 8; i++)
				setBit(masked, bitOffset + i, getBit(mask, i));
		}

		public String getMaskedEPC() {
			return toHex(masked);
		}

		/** First EPC word (16 bits) that the mask touches. */
		public int getMaskWordOffset() {
			return bitOffset / 16;
		}

		/** The words of the masked EPC from getMaskWordOffset() to the last word the mask touches. */
		public short[] getWordMask() {
			int first = bitOffset / 16;
			int last = (bitOffset + Math.max(1, bitLength) - 1) / 16;
			short[] words = new short[last - first + 1];
			for (int w = 0; w < words.length; w++) {
				int i = (first + w) * 2;
				int hi = i < masked.length ? masked[i] & 0xFF : 0;
				int lo = i + 1 < masked.length ? masked[i + 1] & 0xFF : 0;
				words[w] = (short) ((hi << 8) | lo);
			}
			return words;
		}
	}
}
