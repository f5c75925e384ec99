/*
 * Stores one tag read in a single fixed-size byte buffer and reads or writes each field straight
 * from that buffer rather than from separate fields. Fixed-width values sit at positions taken
 * from indexesAndLength. From STATIC_DATA_LENGTH onward come three blocks in order: EPC, TID and
 * device ID, each after its own 2-byte length. Getters find each block by walking the earlier
 * length prefixes, so a change to the EPC or TID length moves everything after it. load, export,
 * exportToArray and copy move the whole buffer at once, and main drives the builder, a tag-keyed
 * map and hand-built buffers through this class.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.EPCgen2Memory;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.TagEPC;
import com.welmevio.spec.model.TagTID;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.SubByte;
import com.welmevio.util.collections.TagDataX2ObjectHashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class DefaultTagDataX implements TagDataX {

	/**
	 * Runs three checks. It builds tags from a comma-separated hex EPC list and groups them in a
	 * map. It then loads one tag through the builder and prints each field. Last, it hand-writes
	 * raw buffers, with and without a TID, and compares each field read back against the value
	 * written.
	 */
	public static void main(String[] args) {
		try {
			String epcs_str = "30342c59d008affe07396ba8,30342c59d008cf7a8f93f5b0,30342c59d008af3bde70a887,3034280388028a7426a36530,30342c59d008d037e31701ed,30342c59d008afd082851cca,303428038800b60d41a2d1c6,30342803885ffb61da8d14cf,30342c59d008ffe785e80616,30342c59d00854f3eff5db96,30342c59d008ff5cb7656eb6,30342c59d008d039cae205cd,30342803885ff9f17dffd353,30342803885ffa7e96eb7205,30342c59d008cfe0561fac6a,30342803885ff9f73d495f6b,30342c59d008cf44f05bd636,30342c59d0085523fc0fd902,30342c59d008d0052ac04e04,30342c59d008af02feac4908,3034280388008602daa5df98,3034280388028a43f4633dfa,30342c59d008ff42ebd4ee78,30342c59d008cf7442dd47ac,30342c59d008d026d3409e14,30342803885ffa5b239817df,30342c59d008cf5cf83ab00a,30342803885ffb7ff27063e5,30342803885ffb799a68a52a,30342c59d0086436979f4abd,30342c59d008d01f21e58873,30342803885ff9fa9fd12d22,30342803885ffa7729106fd7,30342c59d008552dd4862855,30342c59d00854f0cfceb447,30342c59d008ffd50771db83,30342803885ffb07ecbfa221,3034280388028a41cc3e40cc,30342c59d008ff52784ddb93,30342c59d008ff6d12390683,30342c59d008afdb8bd910b7,30342c59d008aff3f68fc57b,30342803885ffb459fe10892,3034280388028ebdd8dc528d,303428038800b63d4879cefa,30342803885ffb2cce6d13d9,30342803885ffb580df532bb,30342c59d008afd00dd6f92c,30342803885ff9c5029c6958,30342803885ffb289b05fbdd,30342c59d0086434f618e386,303428038800863279af18be,30342c59d008cf466bb935b6,3034280388028e8ed01b64cb,30342c59d00864256dc1aabe,303428038800860b2b72ef08,30342c59d008af07b6e1226f,30342c59d008cfe350a12c68,303428038800b63af0cc68d8,30342c59d008643becc4597d,30342c59d008cfd054d14f57,30342803880086222ff01019,30342c59d008550dddbf1541,3034280388028e9f62325ace,303428038800b61841be7eb2,30342c59d0086423f1d8e3d3,30342c59d008af173b3083d0,30342c59d008ffdd74974da0,30342c59d008cfeaa1d53ea2,30342803885ffa471426a87e,3034280388028a4b3ff3ed9f,303428038800b613e79c8258,3034280388028eaf88f527eb,30342803885ffa6971d60112,30342c59d008ffcf3f12d139,303428038800860e3221b293,30342c59d00854ed88bccfe9,30342c59d008cfdcc22d02d0,30342c59d00854fc01645a66,30342c59d008553934d52782,30342803885ff9ed91a9c680,30342c59d00854d0872ed169,30342803885ffb31c55ecce7,3034280388028ea86efd4a56,30342c59d008ff4daf5e7cbb,30342c59d008551971da3c83,30342c59d008af12655f6399,30342803885ffb2f22cdecb0,30342c59d008ffc0e077b478";
			String[] epcs = epcs_str.split(",");
			TagDataX[] tags = new TagDataX[epcs.length];
			TagDataXBuilder builder = new TagDataXBuilder();
			for (int i = 0; i < tags.length; i++) {
				builder.setAntenna(2);
				builder.setBatch(5555);
				builder.setAsynch(true);
				builder.setFreq(866000);
				builder.setGPI((short) 3);
				builder.setMux1((byte) 1);
				builder.setMux2((byte) 2);
				builder.setPhase((short) 122);
				builder.setRSSI((short) -50);
				builder.setTimestamp(System.currentTimeMillis());
				builder.setEPC(HexStringX.getArrayFromHexString(epcs[i]));
				builder.setTID(new byte[] { 10, 11, 12, 13, 14, 15, 16 });
				builder.setDeviceID("adrd-150".getBytes());
				tags[i] = new DefaultTagDataX();
				builder.load(tags[i]);
			}
			// Antenna is left out of the key, so reads of the same tag from different antennas
			// land in one list.
			TagDataX2ObjectHashMap<List<TagDataX>> map = new TagDataX2ObjectHashMap.Builder<List<TagDataX>>().doUseAntenna(false).build();
			for (int i = 0; i < tags.length; i++) {
				if(tags[i].toString().contains("30342c59d00864256dc1aabe")){
					System.out.println();
				}
				// A missing key gives null, and only then is a list created and stored, so tags
				// with equal keys share a list and the final map size is at most the EPC count.
				List<TagDataX> l = map.get(tags[i]);
				System.out.println("EPC[" + tags[i] + "] List: " + l);
				if (l == null) {
					l = new ArrayList<TagDataX>();
					map.put(tags[i], l);
				}
				
				l.add(tags[i]);
			}
			System.out.println("EPCS size: " + epcs.length + " Map size: " + map.size());
			System.out.println();
			
			try {
				TagDataXBuilder builder1 = new TagDataXBuilder();
				builder1.setAntenna(2);
				builder1.setBatch(5555);
				builder1.setAsynch(true);
				builder1.setFreq(866000);
				builder1.setGPI((short) 3);
				builder1.setMux1((byte) 1);
				builder1.setMux2((byte) 2);
				builder1.setPhase((short) 122);
				builder1.setRSSI((short) -50);
				builder1.setTimestamp(System.currentTimeMillis());
				builder1.setEPC(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
				builder1.setTID(new byte[] { 10, 11, 12, 13, 14, 15, 16 });
				builder1.setDeviceID("adrd-150".getBytes());
				DefaultTagDataX tag = new DefaultTagDataX();
				builder1.load(tag);
				System.out.println("antenna: " + tag.getAntenna());
				System.out.println("setBatch: " + tag.getBatchID());
				System.out.println("setAsynch: " +  tag.isAsynch());
				System.out.println("setFreq: " +  tag.getFreq());
				System.out.println("setGPI: " +  tag.getGPI());
				System.out.println("setMux1: " +  tag.getMux1());
				System.out.println("setMux2: " +  tag.getMux2());
				System.out.println("setPhase: " +  tag.getPhase());
				System.out.println("setRSSI: " +  tag.getRssi());
				System.out.println("setTimestamp: " +  tag.getTimestamp());
				System.out.println("setEPC: " +  tag.getEPC().toHexString());
				System.out.println("setTID: " +  tag.getTID().toHexString());
				System.out.println("setDeviceID: " +  tag.getDeviceID().toString());
				
				// This rewrites the device ID in place after the TID, using the current EPC and
				// TID lengths to find where it starts.
				tag.setDeviceID("adrd-60.04".getBytes());
				System.out.println("setDeviceID: " +  tag.getDeviceID().toString());
				// The builder is changed only after load, so this print shows whether the loaded
				// tag still depends on the builder.
				builder1.setAsynch(false);
				System.out.println("setAsynch: " +  tag.isAsynch());
			} catch (Exception e) {
				e.printStackTrace();
			}

			byte[] epc = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
			ByteBuffer bb = ByteBuffer.allocateDirect(epc.length);
			bb.put(epc);
			bb.flip();
			bb.slice();
			byte[] epc1 = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
			byte[] tid = new byte[] { 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7 };
			byte[] devid = "device_id".getBytes();
			byte[] data = new byte[128];
			long ts = System.currentTimeMillis();
			short readCount = 128;
			short rssi = 128;
			short phase = 128;
			byte antenna = 4;
			byte mux1 = 1;
			byte mux2 = 3;
			int freq = 866250;
			int batch = 1500;
			byte options = 1;
			// The layout written here is: timestamp at 0 (8 bytes), read count 8, RSSI 10, phase
			// 12, antenna 14, mux1 15, mux2 16, frequency 17, batch 21, options 25, then the EPC
			// length at 26 and the EPC at 28.
			ByteUtil.setLong(data, ts, 0);
			ByteUtil.setShort(data, readCount, 8);
			ByteUtil.setShort(data, rssi, 10);
			ByteUtil.setShort(data, phase, 12);
			ByteUtil.setByte(data, antenna, 14);
			ByteUtil.setByte(data, mux1, 15);
			ByteUtil.setByte(data, mux2, 16);
			ByteUtil.setInt(data, freq, 17);
			ByteUtil.setInt(data, batch, 21);
			ByteUtil.setByte(data, options, 25);
			ByteUtil.setShort(data, (short) epc1.length, 26);
			System.arraycopy(epc1, 0, data, 28, epc1.length);
			// With an 11-byte EPC the TID length goes at 28 + 11 = 39 and the 14 TID bytes at 41
			// to 54.
			ByteUtil.setShort(data, (short) tid.length, 28 + epc1.length);
			System.arraycopy(tid, 0, data, 28 + epc1.length + 2, tid.length);
			// The device ID length then goes at 30 + 11 + 14 = 55 and its 9 bytes at 57 to 65,
			// well inside the 128-byte array.
			ByteUtil.setShort(data, (short) devid.length, 30 + epc1.length + tid.length);
			System.arraycopy(devid, 0, data, 30 + epc1.length + tid.length + 2, devid.length);
			DefaultTagDataX tag = new DefaultTagDataX();
			// All 128 bytes are copied, so the tag's buffer must be at least that long or
			// arraycopy throws.
			tag.load(data, 0);
			System.out.println("ts " + (ts == tag.getTimestamp()));
			System.out.println("readCount " + (readCount == tag.getReadCount()));
			System.out.println("rssi " + (rssi == tag.getRssi()));
			System.out.println("phase " + (phase == tag.getPhase()));
			System.out.println("antenna " + (antenna == tag.getAntenna()));
			System.out.println("mux1 " + (mux1 == tag.getMux1()));
			System.out.println("mux2 " + (mux2 == tag.getMux2()));
			System.out.println("freq " + (freq == tag.getFreq()));
			System.out.println("asynch? " + (((options & 0x1) > 0) && tag.isAsynch()));
			System.out.println("batch(" + batch + ") " + (batch == tag.getBatchID()) + " (" + tag.getBatchID() + ")");
			System.out.println("epc " + HexStringX.printHex(epc1) + " epc2: " + tag.getEPC().toHexString());
			System.out.println("tid " + HexStringX.printHex(tid) + " tid: " + tag.getTID().toHexString());
			System.out.println("devid " + new String(devid) + " devid2: " + tag.getDeviceID().toString());

			// //////////////////////////////////////////////////
			// EMPTY TID TEST
			// //////////////////////////////////////////////////
			byte[] epc2 = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
			byte[] devid1 = "device_id".getBytes();
			byte[] data1 = new byte[128];
			long ts1 = System.currentTimeMillis();
			short readCount1 = 128;
			short rssi1 = 128;
			short phase1 = 128;
			byte antenna1 = 4;
			byte mux11 = 1;
			byte mux21 = 3;
			int freq1 = 866250;
			int batch1 = 1500;
			byte options1 = 1;
			ByteUtil.setLong(data1, ts1, 0);
			ByteUtil.setShort(data1, readCount1, 8);
			ByteUtil.setShort(data1, rssi1, 10);
			ByteUtil.setShort(data1, phase1, 12);
			ByteUtil.setByte(data1, antenna1, 14);
			ByteUtil.setByte(data1, mux11, 15);
			ByteUtil.setByte(data1, mux21, 16);
			ByteUtil.setInt(data1, freq1, 17);
			ByteUtil.setInt(data1, batch1, 21);
			ByteUtil.setByte(data1, options1, 25);
			ByteUtil.setShort(data1, (short) epc2.length, 26);
			System.arraycopy(epc2, 0, data1, 28, epc2.length);
			// A zero TID length means the device ID length follows directly at 41 and its bytes at
			// 43, which checks that the offset walk in getDeviceID handles an empty TID.
			ByteUtil.setShort(data1, (short) 0, 28 + epc2.length);
			ByteUtil.setShort(data1, (short) devid1.length, 30 + epc2.length);
			System.arraycopy(devid1, 0, data1, 30 + epc2.length + 2, devid1.length);
			DefaultTagDataX tag1 = new DefaultTagDataX();
			tag1.load(data1, 0);
			System.out.println("ts " + (ts1 == tag1.getTimestamp()));
			System.out.println("readCount " + (readCount1 == tag1.getReadCount()));
			System.out.println("rssi " + (rssi1 == tag1.getRssi()));
			System.out.println("phase " + (phase1 == tag1.getPhase()));
			System.out.println("antenna " + (antenna1 == tag1.getAntenna()));
			System.out.println("mux1 " + (mux11 == tag1.getMux1()));
			System.out.println("mux2 " + (mux21 == tag1.getMux2()));
			System.out.println("freq " + (freq1 == tag1.getFreq()));
			System.out.println("asynch? " + (((options1 & 0x1) > 0) && tag1.isAsynch()));
			System.out.println("batch(" + batch1 + ") " + (batch1 == tag1.getBatchID()) + " (" + tag1.getBatchID()
					+ ")");
			System.out.println("epc " + HexStringX.printHex(epc2) + " epc2: " + tag1.getEPC().toHexString());
			System.out.println("devid " + new String(devid1) + " devid2: " + tag1.getDeviceID().toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The configured size, 256 if unset, passes through MathUtil.findNextPositivePowerOfTwo and is
	 * fixed once per class load. Every instance uses it, which keeps export and copy between
	 * instances size-compatible.
	 */
	static final int BUFFER_LENGTH = MathUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.model.BufferLength", "com.welmevio.model.BufferLength", 256));
	protected final static ClassLog log = ClassLogFactory.getLog("[DATAX]");

	
	/**
	 * Public and live: writes through this array or getRawData change the tag directly.
	 */
	public byte[] data = new byte[BUFFER_LENGTH];
	/**
	 * The three views share data and hold no bytes of their own. The EPC view's offset is fixed
	 * just past the EPC length prefix, and only its length is refreshed, by getEPC.
	 */
	private ByteEPCImpl epc = new ByteEPCImpl(data, STATIC_DATA_LENGTH + 2, 0);
	/**
	 * The TID offset given here is only a starting value; getTID recomputes both offset and length
	 * on every call.
	 */
	private TIDEPCImpl tid = new TIDEPCImpl(data, epc.getOffset(), 0);
	private DefaultDeviceID devid = new DefaultDeviceID(data, 0, 0);
	/**
	 * Added as a base to every fixed-field position. It is never assigned here, so it stays 0 and
	 * positions are absolute in data.
	 */
	private int offset;

	/**
	 * Copies data.length - offset bytes to the start of this buffer. Bytes beyond that keep their
	 * old contents, and a source longer than the buffer makes arraycopy throw.
	 */
	public void load(byte[] data, int offset) throws TagDataException {
		AssertUtil.assertNotNull(data);
		System.arraycopy(data, offset, this.data, 0, data.length - offset);
	}

	@Override
	public void export(TagDataX event) {
		// The cast throws ClassCastException for any other TagDataX implementation. The target's
		// buffer must match this one's length before the full copy.
		DefaultTagDataX d = (DefaultTagDataX) event;
		AssertUtil.assertNotNullAndLength(d.data, this.data.length, -1);
		System.arraycopy(this.data, 0, d.data, 0, this.data.length);
	}

	public int exportToArray(byte[] array) {
		return exportToArray(array, 0);
	}

	@Override
	public int exportToArray(byte[] array, int offset) {
		// The array must hold offset + buffer length bytes. The whole buffer is copied even if the
		// blocks use only part of it, and that full length is returned.
		AssertUtil.assertNotNullAndLength(array, this.data.length + offset, -1);
		System.arraycopy(this.data, 0, array, offset, this.data.length);
		return this.data.length;
	}

	@Override
	public byte[] export() {
		// Returns an independent copy, so changes to the result do not reach this tag.
		byte[] exported = new byte[this.data.length];
		System.arraycopy(this.data, 0, exported, 0, this.data.length);
		return exported;
	}

	class ByteEPCImpl extends SubByte implements TagEPC {
		public ByteEPCImpl(byte[] array, int offset, int length) {
			super(array, offset, length);
		}

		/**
		 * Writes exactly the bytes the view covers now, which are the ones set by the latest
		 * getEPC call.
		 */
		public int export(OutputStream out) throws IOException {
			out.write(array, offset, length);
			return length;
		}
	};

	class TIDEPCImpl extends SubByte implements TagTID {
		public TIDEPCImpl(byte[] array, int offset, int length) {
			super(array, offset, length);
		}

		/**
		 * Writes the range most recently set by getTID.
		 */
		public int export(OutputStream out) throws IOException {
			out.write(array, offset, length);
			return length;
		}
	};

	@Override
	public String toString() {
		return "TagDataX[" + getEPC().toHexString() + "] " + getAntenna() + "," + getMux1() + "," + getMux2() + "," + getRssi() + "::" + getTimestamp();
	}

	@Override
	public TagEPC getEPC() {
		// Reads the EPC length prefix and returns the same shared view object on every call. A
		// reference kept from an earlier call shows the buffer's current contents.
		epc.setLength(ByteUtil.getShort(data, STATIC_DATA_LENGTH));
		return epc;
	}

	@Override
	public void replaceEPC(byte[] epc) {
		int epcLength = ByteUtil.getShort(data, STATIC_DATA_LENGTH);
		System.arraycopy(epc, 0, data, STATIC_DATA_LENGTH + 2, epcLength);
	}

	@Override
	public TagTID getTID() {
		// The EPC length is read from the 2 bytes just before the EPC. Its end plus 2 skips the
		// TID length prefix. For an 11-byte EPC at S + 2, the TID starts at S + 2 + 11 + 2.
		tid.setOffset(epc.getOffset() + ByteUtil.getShort(data, epc.getOffset() - 2) + 2);
		tid.setLength(ByteUtil.getShort(data, tid.getOffset() - 2));
		return tid;
	}

	@Override
	public DeviceID getDeviceID() {
		// Walks the prefixes from STATIC_DATA_LENGTH. With an 11-byte EPC and 14-byte TID the
		// device ID starts at STATIC_DATA_LENGTH + 31, and its length is read from the 2 bytes
		// before that.
		short epcLength = ByteUtil.getShort(data, STATIC_DATA_LENGTH);
		short tidLength = ByteUtil.getShort(data, STATIC_DATA_LENGTH + 2 + epcLength);
		devid.offset = STATIC_DATA_LENGTH + 2 + epcLength + 2 + tidLength + 2;
		devid.length = ByteUtil.getShort(data, devid.offset - 2);
		return devid;
	}

	@Override
	public void setDeviceID(byte[] devid) {
		// Same walk as getDeviceID. The new length and bytes are written at the end of the TID,
		// and bytes past the new ID are left as they were.
		short epcLength = ByteUtil.getShort(data, STATIC_DATA_LENGTH);
		short tidLength = ByteUtil.getShort(data, STATIC_DATA_LENGTH + 2 + epcLength);
		int offset = STATIC_DATA_LENGTH + 2 + epcLength + 2 + tidLength + 2;
		ByteUtil.setShort(data, (short) devid.length, offset - 2);
		System.arraycopy(devid, 0, data, offset, devid.length);
	}

	@Override
	public long getTimestamp() {
		return ByteUtil.getLong(data, offset + indexesAndLength[0][0]);
	}

	public void setTimestamp(long ts) {
		ByteUtil.setLong(data, ts, offset + indexesAndLength[0][0]);
	}

	public void setMux1(byte mux1) {
		ByteUtil.setByte(data, mux1, offset + indexesAndLength[5][0]);
	}
	public void setMux2(byte mux2) {
		ByteUtil.setByte(data, mux2, offset + indexesAndLength[6][0]);
	}

	public void setRSSI(short rssi) {
		ByteUtil.setShort(data, rssi, offset + indexesAndLength[2][0]);
	}

	public void setReadCount(short rc) {
		ByteUtil.setShort(data, rc, offset + indexesAndLength[1][0]);
	}
	@Override
	public short getReadCount() {
		return ByteUtil.getShort(data, offset + indexesAndLength[1][0]);
	}
	@Override
	public short getRssi() {
		return ByteUtil.getShort(data, offset + indexesAndLength[2][0]);
	}

	@Override
	public short getPhase() {
		return ByteUtil.getShort(data, offset + indexesAndLength[3][0]);
	}

	@Override
	public byte getAntenna() {
		return ByteUtil.getByte(data, offset + indexesAndLength[4][0]);
	}

	@Override
	public byte getMux1() {
		return ByteUtil.getByte(data, offset + indexesAndLength[5][0]);
	}

	@Override
	public byte getMux2() {
		return ByteUtil.getByte(data, offset + indexesAndLength[6][0]);
	}

	@Override
	public int getFreq() {
		return ByteUtil.getInt(data, offset + indexesAndLength[7][0]);
	}

	@Override
	public short getGPI() {
		return ByteUtil.getShort(data, offset + indexesAndLength[8][0]);
	}

	public int getBatchID() {
		return ByteUtil.getInt(data, offset + indexesAndLength[9][0]);
	}

	@Override
	public boolean isAsynch() {
		// main stores 1 in the options byte and expects this to report true.
		return ByteUtil.getBoolean(data, offset + indexesAndLength[10][0], 0);
	}

	@Override
	public EPCgen2Memory getMemory(EpcGen2.BANK bank) {
		return null;
	}

	/**
	 * Returns the live buffer, not a copy.
	 */
	public byte[] getRawData() {
		return this.data;
	}

	@Override
	public TagDataX copy() {
		// A fresh instance has a buffer of the same BUFFER_LENGTH, so the length check in export
		// passes.
		DefaultTagDataX copy = new DefaultTagDataX();
		export(copy);
		return copy;
	}

	@Override
	public int getDataLength() {
		return data.length;
	}
}
