package com.welmevio.spec.protocol;

/** EPC Class 1 Gen 2 air protocol values. */
public interface EpcGen2 {

	enum BANK {
		RESERVED(0), EPC(1), TID(2), USER(3);

		private final int value;

		BANK(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	enum SESSION {
		S0(0),
		S1(1),
		S2(2),
		S3(3);

		private final int value;

		SESSION(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	enum TARGET {
		A, B, AB, BA, SINGLE_WITH_SUPRESSION
	}

	/** Initial Q of the inventory rounds; Q_DYNAMIC lets the reader adapt it. */
	enum Q {
		Q_DYNAMIC(-1), Q_0(0), Q_1(1), Q_2(2), Q_3(3), Q_4(4), Q_5(5), Q_6(6), Q_7(7), Q_8(8), Q_9(9), Q_10(10), Q_11(11), Q_12(12), Q_13(13), Q_14(14), Q_15(15);

		private final int value;

		Q(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	enum BLF {
		BLF250
	}

	/** Tari in nanoseconds. */
	enum TARI {
		TARI25(25000),
		TARI12_5(12500);

		private final int value;

		TARI(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Tag to reader encoding; the value is the Miller subcarrier count. */
	enum ENCODING {
		M2(2);

		private final int value;

		ENCODING(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** A group of channels of a region. */
	interface SubBand {
		int[] getCarriers();
	}

	enum REGION {
		ETSI, FCC, JAPAN;

		/** The sub-band the region is limited to; these regions use all their channels. */
		public SubBand getSubBand() {
			return null;
		}
	}

	/** The region named by text (any case), or def when it names none. */
	static REGION regionFromString(String region, REGION def) {
		if (region == null) {
			return def;
		}
		try {
			return REGION.valueOf(region.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	/** What a Select does with the EPC that follows the mask. */
	enum TRUNCATE_ACTION {
		UNSPECIFIED, TRUNCATE, DO_NOT_TRUNCATE
	}

	/** A Gen2 Select filter. */
	interface Select {
	}

	/** Values a reader starts with. */
	final class Defaults {
		public static SESSION session = SESSION.S0;
		public static TARGET target = TARGET.A;
		public static Q defaultQ = Q.Q_DYNAMIC;
		public static BLF blf = BLF.BLF250;
		public static TARI tari = TARI.TARI25;
		public static ENCODING encoding = ENCODING.M2;
		public static REGION region = REGION.ETSI;
		public static Select filter = null;

		private Defaults() {
		}
	}
}
