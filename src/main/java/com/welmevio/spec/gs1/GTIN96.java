package com.welmevio.spec.gs1;

/** An SGTIN-96 EPC: header 0x30, filter, partition, company prefix, item reference and serial. */
public interface GTIN96 {

	/** The first two hex characters of every SGTIN-96 EPC. */
	char[] CHAR_HEADER = { '3', '0' };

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
