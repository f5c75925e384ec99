/*
 * Converts between a 96-bit GTIN EPC and its parts. fromEPCgen2 decodes a hex EPC into header,
 * filter, partition, company prefix, item reference and serial, then rebuilds a 13-digit code plus
 * check digit. fromParameters goes the other way: it splits a digit string at the company length
 * and packs the fields into a 12-byte array through buildEPC. Both paths pick one row of
 * partitionTable, and its M, L and N set the bit widths and digit counts that every later step
 * uses. Failures surface as EncodingException, and unexpected exceptions are wrapped with their
 * message only.
 */
package com.welmevio.impl.gs1;

import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.gs1.GTIN96;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.BitUtil;

import java.util.BitSet;
import java.util.List;

import net.ihg.util.HexStringX;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * GTIN 96 EPC
 *  
 */
class TagIngenierosGTIN96 implements GTIN96{
	private static final ClassLog log = ClassLogFactory.getLog("welmevio.core.gs1");
 
	/**
	 * Written by buildEPC into the top byte, and compared against the value read from bits 88 to
	 * 96 when decoding.
	 */
	private static byte HEADER = 0x30;
	private static int EPC_BYTE_LENGTH = 12;
	private static int EPC_BIT_LENGTH = EPC_BYTE_LENGTH*8;
	private static int partitionTable_M = 1;	
	private static int partitionTable_L = 2;	
	private static int partitionTable_N = 3;
	/**
	 * The row index equals the partition value in column 0; columns 1 to 3 are M (prefix bits), L
	 * (prefix digits) and N (item reference bits). M+N is 44 in every row, and L plus the last
	 * column is 13. Example: partition 5 gives M=24, L=7, N=20.
	 */
	private static int partitionTable[][] = 
	{
	{ 0,40,12, 4,  1},
	{ 1,37,11, 7,  2},
	{ 2,34,10,10,  3},
	{ 3,30, 9,14,  4},
	{ 4,27, 8,17,  5},
	{ 5,24, 7,20,  6},
	{ 6,20, 6,24,  7}
	};
	
	/**
	 * Only fromEPCgen2 assigns header, so an object built by fromParameters returns 0 from
	 * getHeader.
	 */
	private int header;
	private Filter filter;
	private int partition;
	private String companyPrefix;
	private String itemReference;	
	private long serialNumber;

	private int M;
	private int L;
	private int N;

	/**
	 * Holds 13 characters without a check digit when decoded, or the caller's string unchanged
	 * when built by fromParameters.
	 */
	private String ean;
	/**
	 * Check digit as a one-character string; set only on the decode path.
	 */
	private String crc;
	private byte[] epc;

	private TagIngenierosGTIN96(){
	}
	
	public static GTIN96 fromEPCgen2(String hexEPC) throws EncodingException{		
		TagIngenierosGTIN96 gtin = new TagIngenierosGTIN96();
		try{
			BitSet epc = BitUtil.fromHexString(hexEPC);
			gtin.header = BitUtil.toInt(epc,88,96);
			// Keeps the input bytes themselves, so getEPC returns what was supplied rather than a
			// re-encoded array.
			gtin.epc = HexStringX.getArrayFromHexString(hexEPC);
			if (gtin.header!=HEADER){
				throw new EncodingException("INVALID HEADER: "+gtin.header);
			}
			gtin.filter = parseFilter(BitUtil.toByte(epc,85,87));
			gtin.partition = parsePartition(BitUtil.toByte(epc,82,84));
			// parsePartition has already rejected values of 7 and above, so the index stays inside
			// the 7-row table.
			gtin.M = partitionTable[gtin.partition][partitionTable_M];
			gtin.N = partitionTable[gtin.partition][partitionTable_N];
			gtin.L = partitionTable[gtin.partition][partitionTable_L];

			gtin.companyPrefix = parseCompany(epc,gtin.M,gtin.L);
			gtin.itemReference = parseItemReference(epc,gtin.M,gtin.L);
			// The serial takes the low bits from 0 upward, below the item reference, which begins
			// at bit 38.
			gtin.serialNumber = BitUtil.toLong(epc,0,37); 
		
			// Example: prefix "3282779" and item reference "405485" give "32827794054854", so ean
			// becomes "3282779405485" and crc becomes "4".
			String s = calculateEAN(epc,gtin.companyPrefix,gtin.itemReference,gtin.L);
			gtin.ean = s.substring(0,13);
			gtin.crc = s.substring(13,14);
			
			if (log.isDebugEnabled()) log.debug("ean: "+gtin.ean);
			
			return gtin;
		}
		catch(EncodingException t){
			throw t;
		}
		catch(Exception t){
			throw new EncodingException("UNKNOWN EXCEPTION: "+t.getMessage());
		}
	}
	public static GTIN96 fromParameters(
		String ean,
		int companyLength,
		long serial,
		int filter
		) throws EncodingException{
		// Negative values pass this check but are rejected in parseFilter as WRONG FILTER.
		if (filter>7){
			throw new EncodingException("INVALID FILTER: "+filter);
		}
		TagIngenierosGTIN96 gtin = null;
		try{
			gtin = new TagIngenierosGTIN96();		
			gtin.ean = ean;

			gtin.filter = parseFilter((byte)filter);

	
			// Example: companyLength 7 selects row 5, giving the prefix 24 bits and the item
			// reference 20 bits; any length outside 6 to 12 is rejected.
			parsePartition(gtin, companyLength);

			// Both builders index the first 13 characters of ean, so a shorter string fails with
			// an index error reported as UNKNOWN EXCEPTION; characters after the 13th are ignored.
			buildCompanyPrefix(gtin);
	
			buildItemReference(gtin);
		
			gtin.serialNumber = serial; 
					
			buildEPC(gtin);
		}
		catch(EncodingException t){
			throw t;
		}
		catch(Exception t){
			throw new EncodingException("UNKNOWN EXCEPTION: "+t.getMessage());
		}
		return gtin;
	}

	private static void buildEPC(TagIngenierosGTIN96 gtin) throws EncodingException{
		// Each field is ORed into a cleared set at a fixed position; M and N from the partition
		// row decide where prefix and item reference sit. The prefix goes through Long.parseLong
		// and the item reference through Integer.parseInt, so a value that does not fit fails and
		// is reported as UNKNOWN EXCEPTION.
		BitSet bs = new BitSet(EPC_BIT_LENGTH);
		bs.set(0,EPC_BYTE_LENGTH-1,false);
		System.out.println("Initial: "+BitUtil.toString(bs,0,EPC_BIT_LENGTH));

		// header
		BitUtil.bitSetOr(bs, BitUtil.fromInt(HEADER),95-7,95);
		
		// filter
		BitUtil.bitSetOr(bs,BitUtil.fromInt(getFilterAsInt(gtin.filter)),88-3,88-1);
		
		// partition
		BitUtil.bitSetOr(bs,BitUtil.fromInt(gtin.partition),85-3,85-1);
						
		// Comnpany Prefix
		BitUtil.bitSetOr(bs,BitUtil.fromLong(Long.parseLong(gtin.companyPrefix)),82-gtin.M,82-1);
		
		// Item Reference
		BitUtil.bitSetOr(bs, BitUtil.fromInt(Integer.parseInt(gtin.itemReference)),38,38+gtin.N);

		// SerialNumber
		BitUtil.bitSetOr(bs, BitUtil.fromLong(gtin.serialNumber), 0, 38);
		System.out.println("serialNumber: "+BitUtil.toString(bs,0,EPC_BIT_LENGTH));
		
		gtin.epc = BitUtil.toByteArray(bs,0,EPC_BYTE_LENGTH,true);
	}

	/**
	 * Takes characters L through 12, giving 13-L digits, e.g. "405485" from "3282779405485" with
	 * L=7.
	 */
	private static void buildItemReference(TagIngenierosGTIN96 gtin) {
		StringBuffer sb = new StringBuffer("");
		for (int i=gtin.L;i<13;i++){
			sb.append(gtin.ean.charAt(i));
		}
		gtin.itemReference = sb.toString();
	}

	private static void buildCompanyPrefix(TagIngenierosGTIN96 gtin) {
		StringBuffer sb = new StringBuffer("");
		for (int i=0;i<gtin.L;i++){
			sb.append(gtin.ean.charAt(i));
		}
		gtin.companyPrefix = sb.toString();
	}

	/**
	 * Linear search on the digit-count column; each L appears in only one row, so at most one row
	 * matches.
	 */
	private static void parsePartition(TagIngenierosGTIN96 gtin, int companyLength)
			throws EncodingException {
		int l = partitionTable.length;
		for (int i=0;i<l;i++){
			if (partitionTable[i][partitionTable_L]==companyLength){
				gtin.partition = i;

				gtin.M = partitionTable[i][partitionTable_M];
				gtin.L = partitionTable[i][partitionTable_L];
				gtin.N = partitionTable[i][partitionTable_N];
				return;
			}
		}
		throw new EncodingException("INVALID COMPANY LENGTH: "+companyLength);
	}
	/**
	 * Joins L prefix characters and 13-L item reference characters into 13 digits; charAt throws
	 * if either string is shorter.
	 */
	private static String calculateEAN(BitSet epc,String companyPrefix,String itemReference, int L){
		StringBuffer ean = new StringBuffer();
		for (int i=0;i<L;i++){
			ean.append(companyPrefix.charAt(i));
		}
		ean.append(itemReference.charAt(0));
		for (int i=1;i<13-L;i++){
			ean.append(itemReference.charAt(i));
		}
		// Digits at even positions 0 to 12 carry weight 3 and odd positions weight 1; the total is
		// negated so the remainder is the digit that brings the weighted sum to a multiple of 10.
		int crc = 	Character.digit(ean.charAt(0),10)+
					Character.digit(ean.charAt(2),10)+
					Character.digit(ean.charAt(4),10)+
					Character.digit(ean.charAt(6),10)+
					Character.digit(ean.charAt(8),10)+
					Character.digit(ean.charAt(10),10)+
					Character.digit(ean.charAt(12),10);
		crc = -3*crc -(Character.digit(ean.charAt(1),10)+
					Character.digit(ean.charAt(3),10)+
					Character.digit(ean.charAt(5),10)+
					Character.digit(ean.charAt(7),10)+
					Character.digit(ean.charAt(9),10)+
					Character.digit(ean.charAt(11),10));
		crc %= 10;
		// Java's % keeps the dividend's sign, so for "3282779405485" the value -136 % 10 is -6,
		// and adding 10 gives check digit 4.
		if (crc<0) crc += 10;
					
		return ean.toString()+crc;
	}
	private static String parseCompany(BitSet epc, int M, int L) throws Exception {
		// The value must fit in L decimal digits, e.g. with L=7 anything from 10,000,000 up is
		// rejected; calculateEAN then needs the expandString result to have at least L characters.
		long l = BitUtil.toLong(epc,82-M,81);
		if (l>=Math.pow(10,L)){
			throw new EncodingException("COMPANY PREFIX TOO LONG: "+l);
		}
		return StringUtil.expandString(Long.toString(l),L,'0',0);
	}
	private static String parseItemReference(BitSet epc, int M, int L) throws Exception {
		// The item reference bits lie between bit 38 and the prefix and are limited to 13-L
		// digits, i.e. below 1,000,000 for L=7.
		long l = BitUtil.toLong(epc,38,81-M);
		if (l>=Math.pow(10,13-L)){
			throw new EncodingException("ITEM REFERENCE TOO LONG: "+l);
		}
		return StringUtil.expandString(Long.toString(l),13-L,'0',0);
	}
	private static int parsePartition(byte partition) throws EncodingException {
		// Three bits can encode 7, but the table has no row for it.
		if (partition>=7){
			throw new EncodingException("PARTITION NOT SUPPORTED: "+partition);
		}
		return partition;
	}
	/**
	 * Inverse of getFilterAsInt; the two switches must stay in step.
	 */
	private static Filter parseFilter(byte filter) throws EncodingException {
		switch (filter){
		case 0x00: return Filter.ALL_OTHERS;
		case 0x01: return Filter.RETAIL_CONS_TRADE;
		case 0x02: return Filter.RETAIL_TRADE_ITEM;
		case 0x03: return Filter.SINGLE_SHIPPING;
		case 0x04: return Filter.RESERVED_100;
		case 0x05: return Filter.RESERVED_101;
		case 0x06: return Filter.RESERVED_110;
		case 0x07: return Filter.RESERVED_111;
		}
		throw new EncodingException("WRONG FILTER: "+filter);
	}
	private static int getFilterAsInt(Filter filter) throws EncodingException {
		switch (filter){
		case ALL_OTHERS: return 0;
		case RETAIL_CONS_TRADE: return 1;
		case RETAIL_TRADE_ITEM: return 2;
		case SINGLE_SHIPPING: return 3;
		case RESERVED_100: return 4;
		case RESERVED_101: return 5;
		case RESERVED_110: return 6;
		case RESERVED_111: return 7;
		}
		throw new EncodingException("WRONG FILTER: "+filter);
	}
	public int getHeader() {
		return header;
	}
	@Override
	public Filter getFilter() {
		return filter;
	}
	public int getPartition() {
		return partition;
	}
	/**
	 * String version on this GS1-96 standard
	 */
	@Override
	public String getCompanyPrefix() {
		return companyPrefix;
	}
	/**
	 * String version on this GS1-96 standard
	 */
	@Override
	public String getItemReference() {
		return itemReference;
	}
	@Override
	public byte[] getCompanyPrefixByteArray() {
		return(byte[]) AssertUtil.notImplemented();
	}
	@Override
	public byte[] getItemReferenceByteArray() {
		return(byte[]) AssertUtil.notImplemented();
	}
	@Override
	public byte[] getGTIN14ByteArray(){
		return(byte[]) AssertUtil.notImplemented();
	}
	
	@Override
	public long getSerialNumber() {
		return serialNumber;
	}
	@Override
	public byte[] getEPC() {
		return epc;
	}
	@Override
	public String toString(){
		// Ends with the line separator, so repeated prints appear on separate lines.
		StringBuffer sb = new StringBuffer("GTIN96[");
		sb.append("f:"+filter+",p:"+partition+",c:"+companyPrefix+",i:"+itemReference+",s:"+serialNumber+",ean:"+ean+",epc:"+HexStringX.printHex(epc));
		
		sb.append("]"+System.getProperty("line.separator"));
		return sb.toString();
	}
	
	@Override
	public String getGTIN14() {
		return ean;
	}
	
	/**
	 * The serial is always 100 and the filter 1 (RETAIL_CONS_TRADE); only the length of
	 * companydigits is used.
	 */
	public static String getRandomEpc(String ean, String companydigits)throws EncodingException {
		long l = 100l;
		GTIN96 gtin = fromParameters(ean,companydigits.length(),l,1);
		return HexStringX.printHex(gtin.getEPC());
	}
	/**
	 * Encodes four 13-digit codes with a 7-digit prefix and serials 1 to 4, printing each EPC in
	 * hex.
	 */
	public static void main(String args[]){
		try{
			List<String> l = StringUtil.toList("3282779405485,3282779402705,3282779335188,3282779310529",",");
			int serial =1;
			for (String ean:l){
				GTIN96 gtin = fromParameters(ean, 7, serial++, Filter.RETAIL_TRADE_ITEM.getValue());
				System.out.println(HexStringX.printHex(gtin.getEPC()));

			}
		}
		catch(Exception t){
			t.printStackTrace();
		}
	}
	/**
	 * Decodes a fixed hex EPC and prints the toString form.
	 */
	public static void main2(String args[]){
		try{
			GTIN96 gtin96 = TagIngenierosGTIN96.fromEPCgen2("303602C25C20CB4000000003");
			System.out.print(gtin96);
		}
		catch(Exception t){
			t.printStackTrace();
		}
	}
}
