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
		S0, S1, S2, S3
	}

	enum TARGET {
		A, B, AB, SINGLE_WITH_SUPRESSION
	}

	enum Q {
		Q_DYNAMIC
	}

	enum BLF {
		BLF250
	}

	enum TARI {
		TARI25, TARI12_5
	}

	enum ENCODING {
		M2
	}

	enum REGION {
		ETSI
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
