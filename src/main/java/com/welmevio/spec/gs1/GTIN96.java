package com.welmevio.spec.gs1;

/** An SGTIN-96 EPC: header 0x30, filter, partition, company prefix, item reference and serial. */
public interface GTIN96 {

	/** The first two hex characters of every SGTIN-96 EPC. */
	char[] CHAR_HEADER = { '3', '0' };

	/**
	 * SGTIN-96 partitions: {partition, company prefix bits, company prefix digits, item reference
	 * bits, item reference digits}.
	 */
	int[][] partitionTable = { { 0, 40, 12, 4, 1 }, { 1, 37, 11, 7, 2 }, { 2, 34, 10, 10, 3 }, { 3, 30, 9, 14, 4 },
			{ 4, 27, 8, 17, 5 }, { 5, 24, 7, 20, 6 }, { 6, 20, 6, 24, 7 } };

	/** The 3 bit filter value of the EPC. */
	enum Filter {
		ALL_OTHERS, RETAIL_CONS_TRADE, RETAIL_TRADE_ITEM, SINGLE_SHIPPING, RESERVED_100, RESERVED_101, RESERVED_110, RESERVED_111;

		public int getValue() {
			return ordinal();
		}
	}

	Filter getFilter();

	String getCompanyPrefix();

	byte[] getCompanyPrefixByteArray();

	String getItemReference();

	byte[] getItemReferenceByteArray();

	long getSerialNumber();

	byte[] getEPC();

	String getGTIN14();

	byte[] getGTIN14ByteArray();
}
