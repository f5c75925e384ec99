/*
 * Holds LLRP setting names and typed values: sessions as two-bit fields, reader modes as unsigned
 * shorts, manufacturer IDs as unsigned integers, and default settings built from these. Each enum
 * wraps one fixed LTK value and returns it from getValue.
 */
package com.welmevio.reader.util;

import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.SignedShort;
import org.llrp.ltk.types.TwoBitField;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;

public final class LLRPConstants {
	/**
	 * The keys "tagPopulation" and "tagTransitTime" match the configuration keys that ROSpecUtil
	 * reads as literals.
	 */
	public static final String TAG_POPULATION = "tagPopulation";
	public static final String TAG_TRANSIT_TIME = "tagTransitTime";
	public static final String READER_MODE = "ReaderMode";
	public static final String SESSION = "session";
	
	public static final String IMPINJ_FIRMWARE_4_8 = "4.8";
	public static final String IMPINJ_FIRMWARE_4_6 = "4.6";

	/**
	 * TwoBitField takes the most significant bit first, so { 0, 1 } is session 1.
	 */
	public static enum Session {
		SESSION_0(new TwoBitField(new Bit[] { new Bit(0), new Bit(0) })), 
		SESSION_1(new TwoBitField(new Bit[] { new Bit(0), new Bit(1) })),
		SESSION_2(new TwoBitField(new Bit[] { new Bit(1), new Bit(0) })), 
		SESSION_3(new TwoBitField(new Bit[] { new Bit(1), new Bit(1) }));
		/**
		 * Each constant builds its bits once when the enum loads, so getValue always returns the
		 * same TwoBitField instance.
		 */
		private TwoBitField bits;

		Session(TwoBitField bits) {
			this.bits = bits;
		}

		public TwoBitField getValue() {
			return bits;
		}

	};

	/**
	 * The values 0 to 4, 1000 and 1001 are sent as given, and nothing here maps a number back to a
	 * constant.
	 */
	public static enum ReaderMode {
		HIGH_SPEED(new UnsignedShort(0)), 
		HYBRID(new UnsignedShort(1)), 
		DRM_M4(new UnsignedShort(2)), 
		DRM_M8(new UnsignedShort(3)), 
		MAX_MILLER(new UnsignedShort(4)), 
		AUTO_DRM(new UnsignedShort(1000)), 
		AUTO_SINGLE(new UnsignedShort(1001));;
		private UnsignedShort value;

		ReaderMode(UnsignedShort value) {
			this.value = value;
		}

		public UnsignedShort getValue() {
			return value;
		}

	};

	public static enum Manufacturer {
		IMPINJ(new UnsignedInteger(25882)), UNKNOWN(new UnsignedInteger(0));

		private UnsignedInteger value;

		Manufacturer(UnsignedInteger value) {
			this.value = value;
		}

		public UnsignedInteger getValue() {
			return value;
		}

	};
	
	@SuppressWarnings("deprecation")
	public static class Defaults {
		public static final ReaderMode READER_MODE = ReaderMode.DRM_M4;
		public static final Session SESSION = Session.SESSION_2;
		public static final UnsignedShort TAG_POPULATION = new UnsignedShort(32);
		public static final SignedShort TAG_TRANSIT_TIME = new SignedShort(2000);
		
		private Defaults() {
			//nothing;
		}
	}

}
