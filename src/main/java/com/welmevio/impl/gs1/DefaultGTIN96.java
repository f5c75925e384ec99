/*
 * Converts between 96-bit EPC tag data and GTIN-14 item numbers split into filter, company prefix,
 * item reference and serial. Decoding turns hex or bytes into a BitSet, reads header, filter,
 * partition, company prefix, item reference and serial from fixed bit positions, then rebuilds the
 * GTIN-14 with its check digit. Encoding goes the other way through fromParameters and buildEPC.
 * The partitionTable row chosen by the partition value supplies the widths M, L and N that every
 * later field step uses, so the partition must be set first. A per-thread EncoderContext gives the
 * byte-array decoders and digit formatters a reusable BitSet and byte stream, and loadEPCgen2
 * refills an existing object, reusing its arrays when their lengths fit.
 */
package com.welmevio.impl.gs1;

import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.gs1.GTIN96;
import com.welmevio.util.BitUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.GS1Util;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

import javolution.lang.MathLib;

import net.ihg.util.HexStringX;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

class DefaultGTIN96 implements GTIN96{
	
	
	/**
	 * Per-thread scratch buffers: bitSet holds the decoded 96 bits for the byte-array decoders,
	 * and baos collects ASCII digits in the parse helpers; each user clears or resets it first so
	 * content from an earlier call cannot carry over.
	 */
	private static class EncoderContext {
		BitSet bitSet=new BitSet(96);
		ByteArrayOutputStream baos=new ByteArrayOutputStream(32);
	}

	
	private static final ClassLog log = ClassLogFactory.getLog("welmevio.core.gs1");

	

	/**
	 * Read from bit 88 upward; the decoders accept only 48, the same value buildEPC writes into
	 * those bits.
	 */
	private int header;
	
	private Filter filter;
	private int partition;
	/**
	 * ASCII digit bytes, left-padded with '0' to L digits when decoded; getCompanyPrefix builds a
	 * String from them.
	 */
	private byte[] companyPrefix;
	/**
	 * ASCII digits, padded to 13-L when decoded; its first digit is the first GTIN-14 digit, and
	 * the rest follow the company prefix digits.
	 */
	private byte[] itemReference;
	private long serialNumber;
	/**
	 * Set together from one partitionTable row: M is the bit width of the company field ending at
	 * bit 81, L the number of company prefix digits, and N the width buildEPC gives the item
	 * reference starting at bit 38.
	 */
	private int M,L,N;

	/**
	 * 14 ASCII digits, the last being the check digit.
	 */
	private byte[] gtin14;
	
	/**
	 * Raw EPC bytes; fromEPCgen2(byte[]) keeps the caller's array itself, loadEPCgen2 copies into
	 * it, and buildEPC replaces it with newly packed bytes.
	 */
	private byte[] epc; 
 

	/**
	 * Creates an object from an epcGen2 hex representation. 
	 * 
	 * @param hexEPC
	 * @return
	 * @throws EncodingException
	 */
	public static GTIN96 fromEPCgen2(String hexEPC) throws EncodingException{
		DefaultGTIN96 gtin=new DefaultGTIN96();
		// Uses a fresh BitSet rather than the thread-local one, and parses the hex string twice:
		// once into bits for field extraction and once into the bytes kept as epc.
		try{
			//DATA
			BitSet epc=BitUtil.fromHexString(hexEPC);
			
			
			//HEADER
			gtin.header=BitUtil.toInt(epc,88,96);
			
			
			gtin.epc=HexStringX.getArrayFromHexString(hexEPC);
			
			// The header is checked only after header and epc are stored; on a mismatch the new
			// object is simply dropped with the exception.
			if (gtin.header!=48){
				throw new EncodingException("INVALID HEADER: " + gtin.header);
			}
			//FILTER
			gtin.filter=parseFilter(BitUtil.toByte(epc,85,87));
			// Filter codes 4 to 7 decode to the RESERVED values and are refused here, so only 0 to
			// 3 get through.
			if (Filter.RESERVED_100.equals(gtin.filter)||
				Filter.RESERVED_101.equals(gtin.filter)||
				Filter.RESERVED_110.equals(gtin.filter)||
				Filter.RESERVED_111.equals(gtin.filter)){
				throw new EncodingException("INVALID Filter: " + gtin.filter);
			}
			//PARTITION
			gtin.partition=parsePartition(BitUtil.toByte(epc,82,84));
			// The partition value is the row index; columns 1, 3 and 2 give M, N and L, which
			// parseCompany and parseItemReference need to find and pad their fields.
			gtin.M=partitionTable[gtin.partition][1];
			gtin.N=partitionTable[gtin.partition][3];
			gtin.L=partitionTable[gtin.partition][2];
			//COMPANY PREFIX
			gtin.companyPrefix=parseCompany(epc, gtin.M,gtin.L);
			//ITEM REFERENCE
			gtin.itemReference=parseItemReference(epc, gtin.M,gtin.L);
			
			//Serial
			gtin.serialNumber=BitUtil.toLong(epc,0,37);
			
			//EAN
			String s = calculateEAN(epc,gtin);
			// The string holds only digits, so each becomes one byte.
			gtin.gtin14=s.getBytes();
			if (log.isDebugEnabled()){
				log.debug("ean: " + new String(gtin.gtin14));
			}
			return gtin;
		}catch (EncodingException e){
			throw e;
		}catch (Exception e){
			// Any other failure is rewrapped keeping only its message; the original exception is
			// not attached as a cause.
			throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
		}
	}
	
	/**
	 * Each thread lazily gets its own EncoderContext, so threads decoding at once never share the
	 * BitSet or stream; within one thread, the decoders and parse helpers use it one after
	 * another.
	 */
	static ThreadLocal<EncoderContext> bitSetLocal=new ThreadLocal<EncoderContext>(){
		@Override 
		protected EncoderContext initialValue() {
			return new EncoderContext();
		}
	};
	
	/**
	 * creates an SGTIN from an epcGen2 representation.
	 * 
	 * @param epcArray epc representation as a byte array.
	 * @return
	 * @throws EncodingException
	 */
	public static GTIN96 fromEPCgen2(byte[] epcArray) throws EncodingException{
		DefaultGTIN96 gtin=new DefaultGTIN96();
		try{
			//DATA
			BitSet epc=bitSetLocal.get().bitSet;
			// The BitSet is reused on each call from this thread, so clearing it keeps bits of the
			// previously decoded EPC out of the new fields.
			epc.clear();
			BitUtil.loadToBitSet(epcArray,epc,true);
			
			//HEADER
			gtin.header=BitUtil.toInt(epc,88,96);
			
			
			// Stores the caller's array without copying, so later changes to epcArray show through
			// getEPC.
			gtin.epc=epcArray;
			
			if (gtin.header!=48){
				throw new EncodingException("INVALID HEADER: " + gtin.header);
			}
			//FILTER
			gtin.filter=parseFilter(BitUtil.toByte(epc,85,87));
			if (Filter.RESERVED_100.equals(gtin.filter)||
				Filter.RESERVED_101.equals(gtin.filter)||
				Filter.RESERVED_110.equals(gtin.filter)||
				Filter.RESERVED_111.equals(gtin.filter)){
				throw new EncodingException("INVALID Filter: " + gtin.filter);
			}
			//PARTITION
			gtin.partition=parsePartition(BitUtil.toByte(epc,82,84));
			gtin.M=partitionTable[gtin.partition][1];
			gtin.N=partitionTable[gtin.partition][3];
			gtin.L=partitionTable[gtin.partition][2];
			//COMPANY PREFIX
			gtin.companyPrefix=parseCompany(epc, gtin.M,gtin.L);
			//ITEM REFERENCE
			gtin.itemReference=parseItemReference(epc, gtin.M,gtin.L);
			
			//Serial
			gtin.serialNumber=BitUtil.toLong(epc,0,37);
			
			//EAN
			String s = calculateEAN(epc,gtin);
			gtin.gtin14=s.getBytes();
			if (log.isDebugEnabled()){
				log.debug("ean: " + new String(gtin.gtin14));
			}
			return gtin;
		}catch (EncodingException e){
			throw e;
		}catch (Exception e){
			throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
		}
	}
	
	
	
	
	/**
	 * loads an epcGen2 representation into the given SGTIN, reusing its buffers where possible.
	 * 
	 * @param gtin object to fill.
	 * @param epcArray epc representation as a byte array.
	 * @throws EncodingException
	 */
	protected static void loadEPCgen2(DefaultGTIN96 gtin,byte[] epcArray) throws EncodingException{
		try{
			//DATA
			BitSet epc=bitSetLocal.get().bitSet;
			epc.clear();
			BitUtil.loadToBitSet(epcArray,epc,true);
			
			//HEADER
			gtin.header=BitUtil.toInt(epc,88,96);
			
			
			// The target's epc array is reused when its length matches and then overwritten; this
			// happens before the header check, so a rejected EPC still leaves its bytes and header
			// in the target.
			if (gtin.epc==null || gtin.epc.length!=epcArray.length){
				gtin.epc=new byte[epcArray.length];
			}
			System.arraycopy(epcArray, 0, gtin.epc, 0, epcArray.length);
			
			if (gtin.header!=48){
				throw new EncodingException("INVALID HEADER: " + gtin.header);
			}
			//FILTER
			gtin.filter=parseFilter(BitUtil.toByte(epc,85,87));
			if (Filter.RESERVED_100.equals(gtin.filter)||
				Filter.RESERVED_101.equals(gtin.filter)||
				Filter.RESERVED_110.equals(gtin.filter)||
				Filter.RESERVED_111.equals(gtin.filter)){
				throw new EncodingException("INVALID Filter: " + gtin.filter);
			}
			//PARTITION
			gtin.partition=parsePartition(BitUtil.toByte(epc,82,84));
			gtin.M=partitionTable[gtin.partition][1];
			gtin.N=partitionTable[gtin.partition][3];
			gtin.L=partitionTable[gtin.partition][2];
			//COMPANY PREFIX
			long l=BitUtil.toLong(epc, 82-gtin.M,81);
			
			// The company field is the M bits just below the partition, ending at bit 81; values
			// greater than 10^L are refused.
			if (l > Math.pow(10,gtin.L)){
				throw new EncodingException("COMPANY PREFIX TOO LONG: " + l);
			}
			// Buffer length is the larger of L and the value's digit count; for example L=7 and
			// value 12345 give 7 bytes, filled as "0012345" by parseCompany.
			int companyLength=Math.max(gtin.L,MathLib.digitLength(l));
			if (gtin.companyPrefix==null || gtin.companyPrefix.length!=companyLength){
				gtin.companyPrefix=new byte[companyLength];
			}
			parseCompany(epc,l,gtin.L,gtin.companyPrefix);
			
			//ITEM REFERENCE
			
			l=BitUtil.toLong(epc, 38,81-gtin.M);
			
			// The item field runs from bit 38 to just below the company field; its digit budget is
			// 13-L because company and item digits together fill 13 GTIN-14 positions.
			if (l > Math.pow(10,13-gtin.L)){
				throw new EncodingException("ITEM REFERENCE TOO LONG: " + l);
			}
			// Same sizing rule as the prefix: with L=7 the budget is 6, so item value 90123
			// becomes "090123".
			int itemLength=Math.max(13-gtin.L,MathLib.digitLength(l));
			if (gtin.itemReference==null || gtin.itemReference.length!=itemLength){
				gtin.itemReference=new byte[itemLength];
			}
			parseItemReference(epc,l, gtin.L,gtin.itemReference);
			
			//Serial
			gtin.serialNumber=BitUtil.toLong(epc,0,37);
			
			//EAN
			if (gtin.gtin14==null || gtin.gtin14.length!=14){
				gtin.gtin14=new byte[14];
			}
			// Writes the 13 data digits and the check digit straight into gtin14, allocating only
			// when the array is missing or not 14 long.
			calculateEAN(epc,gtin,gtin.gtin14);
			if (log.isDebugEnabled()){
				log.debug("ean: " + new String(gtin.gtin14));
			}
		}catch (EncodingException e){
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
		}
	}
	
	
	
	/**
	 * Creates an object using the needed parameters to encode
	 * @param gtin
	 * @param companyLength
	 * @param serial
	 * @param filter
	 * @return
	 * @throws EncodingException
	 */
	public static GTIN96 fromParameters(String gtin, int companyLength,
			long serial, int filter) throws EncodingException{
		// Only the upper bound is tested here; a negative filter reaches parseFilter, whose
		// default branch throws.
		if (filter>7){
			throw new EncodingException("INVALID FILTER: " + filter);
		}
		String gtin14=GS1Util.EANXXToGTIN14(gtin);
		DefaultGTIN96 sgtin96=null;
		try{
			sgtin96 = new DefaultGTIN96();
			// The steps run in a fixed order: the partition lookup sets L, M and N, the prefix and
			// item builders slice gtin14 by L, and buildEPC needs all of them.
			sgtin96.gtin14=gtin14.getBytes();
			
			//FILTER
			sgtin96.filter=parseFilter((byte)filter);
			
			//PARTITION
			parsePartition(sgtin96,companyLength);
			//COMPANY PREFIX
			buildCompanyPrefix(sgtin96);
			//ITEM REFERENCE
			buildItemReference(sgtin96);
			
			//Serial
			sgtin96.serialNumber=serial;
			
			//EPC
			buildEPC(sgtin96,false);
			return sgtin96;
		}catch (EncodingException e){
			throw e;
		}catch (Exception e){
			throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
		}
		
	}
	


	
	/**
	 * Each field is ORed into a fresh BitSet at the same positions the decoders read: header from
	 * 88, filter 85 to 87, partition 82 to 84, company prefix M bits ending at 81, item reference
	 * from 38, serial from 0.
	 */
	private static void buildEPC(DefaultGTIN96 gtin, boolean fixOrder)
			throws EncodingException {
		BitSet bs=new BitSet(96);
		bs.set(0,11,false);
		
		//HEADER
		BitUtil.bitSetOr(bs, BitUtil.fromInt(48), 88, 95);
		
		//Filter
		BitUtil.bitSetOr(bs, BitUtil.fromInt(getFilterAsInt(gtin.filter)), 85, 87);
		
		//PARTITION
		BitUtil.bitSetOr(bs, BitUtil.fromInt(gtin.partition), 82, 84);
		
		//MANAGER NUMBER
		BitUtil.bitSetOr(bs, BitUtil.fromInt(Integer.parseInt(gtin.getCompanyPrefix())), 82-gtin.M, 81);
		
		//ITEM REFERENCE
		BitUtil.bitSetOr(bs, BitUtil.fromInt(Integer.parseInt(gtin.getItemReference())), 38,38+gtin.N);
		
		//Serial Number
		BitUtil.bitSetOr(bs, BitUtil.fromLong(gtin.serialNumber), 0,38);
		
		// Packs the assembled bits into the byte array kept as epc, replacing any earlier one.
		gtin.epc=BitUtil.toByteArray(bs, 0,12,true);
	}

	/**
	 * Takes GTIN-14 digit 0 and then digits L+1 to 12, giving 13-L digits; for "12345678901231"
	 * with L=7 the result is "1" plus "90123", that is "190123".
	 */
	private static void buildItemReference(DefaultGTIN96 gtin) {
		StringBuffer sb=new StringBuffer("");
		sb.append((char)gtin.gtin14[0]);
		for (int i=gtin.L+1;i<13;++i){
			sb.append((char)gtin.gtin14[i]);
		}
		gtin.itemReference=sb.toString().getBytes();
	}

	/**
	 * Takes GTIN-14 digits 1 to L; for "12345678901231" with L=7 the result is "2345678", and the
	 * check digit at index 13 is never copied.
	 */
	private static void buildCompanyPrefix(DefaultGTIN96 gtin) {
		StringBuffer sb=new StringBuffer("");
		for (int i=1;i<(gtin.L+1);++i){
			sb.append((char)gtin.gtin14[i]);
		}
		gtin.companyPrefix=sb.toString().getBytes();
	}

	/**
	 * Picks the first partitionTable row whose column 2 equals the requested prefix length; its
	 * index becomes the partition, and no match raises an EncodingException.
	 */
	private static void parsePartition(DefaultGTIN96 gtin, int companyLength)
			throws EncodingException {
		int l=partitionTable.length;
		for (int i=0;i<l;++i){
			if (partitionTable[i][2]==companyLength){
				gtin.partition=i;
				gtin.M=partitionTable[i][1];
				gtin.L=partitionTable[i][2];
				gtin.N=partitionTable[i][3];
				return;
			}
		}
		throw new EncodingException("INVALID COMPANY LENGTH: " + companyLength);
	}
	
	/**
	 * Reverses the two builders: item digit 0, then L prefix digits, then item digits 1 to 12-L,
	 * giving 13 digits; prefix "2345678" and item "190123" with L=7 give "1234567890123", followed
	 * by the check digit from GS1Util.
	 */
	private static String calculateEAN(BitSet epc, DefaultGTIN96 gtin)  {
		String companyPrefix=gtin.getCompanyPrefix();
		String itemReference=gtin.getItemReference();
		int L=gtin.L;
		
		StringBuffer ean=new StringBuffer();
		ean.append(itemReference.charAt(0));
		for (int i=0;i<L;++i){
			ean.append(companyPrefix.charAt(i));
		}
		for (int i=1;i<13-L;++i){
			ean.append(itemReference.charAt(i));
		}
		
		int crc = GS1Util.calculateCheckDigitGTIN(ean.toString());
		
		return ean.toString()+crc;
		
	
	}
	
/**
 * Byte version of the method above, writing into ean, which needs at least 14 bytes; after the
 * loops counter is 1+L+(12-L)=13, and the check digit goes there as ASCII by adding 48, the code
 * of '0'.
 */
private static void calculateEAN(BitSet epc, DefaultGTIN96 gtin,byte[] ean)  {
		
		
		byte[] companyPrefix=gtin.getCompanyPrefixByteArray();
		byte[] itemReference=gtin.getItemReferenceByteArray();
		int L=gtin.L;
		
		int counter=0;
		ean[counter++]=itemReference[0];
		for (int i=0;i<L;++i){
			ean[counter++]=companyPrefix[i];
		}
		for (int i=1;i<13-L;++i){
			ean[counter++]=itemReference[i];
		}
		
		int crc= GS1Util.calculateCheckDigitGTIN(ean);
		
		ean[counter]=(byte)(crc+48);
		
		
		
	
	}
	
	
	/**
	 * Reads the M-bit company value ending at bit 81, writes its decimal digits into the
	 * thread-local stream and, if they are fewer than L, prefixes 0x30 ('0') bytes to reach
	 * exactly L; longer results are returned as they are.
	 */
	private static byte[] parseCompany(BitSet epc, int M, int L) throws Exception{
		long l=BitUtil.toLong(epc, 82-M,81);
		if (l > Math.pow(10,L)){
			throw new EncodingException("COMPANY PREFIX TOO LONG: " + l);
		}
		EncoderContext ec=bitSetLocal.get();
		ec.baos.reset();
		int length=ByteUtil.exportAsASCII(l,ec.baos);
		if (L>length){
			byte[] bb=new byte[length+(L-length)];
			int i=0;
			int n=0;
			for (i=0,n=L-length;i<n;++i){
				bb[i]=0x30;
			}
			System.arraycopy(ec.baos.toByteArray(), 0, bb, i, length);
			return bb;
		}
		return ec.baos.toByteArray();
	}
	
	/**
	 * Fills out from the start: L minus the digit count '0' bytes, then the digits at that offset
	 * via ByteUtil.addAsASCII; the caller must size out, as loadEPCgen2 does.
	 */
	private static void parseCompany(BitSet epc,long companyValue, int L, byte[] out) throws Exception{
		
		EncoderContext ec=bitSetLocal.get();
		ec.baos.reset();
		int length=MathLib.digitLength(companyValue);
		
		if (L>length){
			int n=0;
			int i=0;
			for (i=0,n=L-length;i<n;++i){
				out[i]=(byte)'0';
			}
			
			ByteUtil.addAsASCII(companyValue, out, i);
		}else{
			ByteUtil.addAsASCII(companyValue, out, 0);
		}
	}
	
	/**
	 * Same pattern as the company version, but for the value from bit 38 up to just below the
	 * company field, padded with '0' to 13-L digits.
	 */
	private static byte[] parseItemReference(BitSet epc, int M, int L) throws Exception{
		long l=BitUtil.toLong(epc, 38,81-M);
		if (l>Math.pow(10,13-L)){
			throw new EncodingException("ITEM REFERENCE TOO LONG: " + l);
		}
		EncoderContext ec=bitSetLocal.get();
		ec.baos.reset();
		int length=ByteUtil.exportAsASCII(l,ec.baos);
		
		if (13-L>length){
			byte[] bb=new byte[length+(13-L-length)];
			int i=0;
			int n=0;
			for (i=0,n=13-L-length;i<n;++i){
				bb[i]=0x30;
			}
			System.arraycopy(ec.baos.toByteArray(), 0, bb, i, length);
			return bb;
		}
		return ec.baos.toByteArray();
	}
	
	/**
	 * Writes 13-L minus the digit count zeros, then the digits; out must already be sized by
	 * loadEPCgen2.
	 */
	private static void parseItemReference(BitSet epc,long referenceValue, int L, byte[] out) throws Exception{
		EncoderContext ec=bitSetLocal.get();
		ec.baos.reset();
		
		int length=MathLib.digitLength(referenceValue);
		
		if (13-L>length){
			int n=0;
			int i=0;
			for (i=0,n=13-L-length;i<n;++i){
				out[i]=(byte)'0';
			}
			
			ByteUtil.addAsASCII(referenceValue, out, i);
		}else{
			ByteUtil.addAsASCII(referenceValue, out, 0);
		}
	}
	
	/**
	 * The partition is a 3-bit field; 7 is refused, and 0 to 6 are returned for use as the
	 * partitionTable row index.
	 */
	private static int parsePartition(byte partition) throws EncodingException{
		if (partition>=7){
			throw new EncodingException("PARTITION NOT SUPPORTED: " + partition);
		}
		return (int)partition;
		
	}
	
	/**
	 * Maps the 3-bit filter code to a Filter; values outside 0 to 7 throw, and the decoders then
	 * reject 4 to 7 themselves.
	 */
	private static Filter parseFilter(byte filter) throws EncodingException{
		switch(filter){
		case 0:
			return Filter.ALL_OTHERS;
		case 1:
			return Filter.RETAIL_CONS_TRADE;
		case 2: 
			return Filter.RETAIL_TRADE_ITEM;
		case 3:
			return Filter.SINGLE_SHIPPING;
		case 4:
			return Filter.RESERVED_100;
		case 5: 
			return Filter.RESERVED_101;
		case 6: 
			return Filter.RESERVED_110;
		case 7:
			return Filter.RESERVED_111;
		default : 
			throw new EncodingException("WRONG FILTER: " + filter);
		}
		
		
	}

	/**
	 * Inverse of parseFilter, used by buildEPC to write the filter back into its bits.
	 */
	private static int getFilterAsInt(Filter filter) throws EncodingException{
		switch(filter){
		case ALL_OTHERS:
			return 0;
		case RETAIL_CONS_TRADE:
			return 1;
		case RETAIL_TRADE_ITEM: 
			return 2;
		case SINGLE_SHIPPING:
			return 3;
		case RESERVED_100:
			return 4;
		case RESERVED_101: 
			return 5;
		case RESERVED_110: 
			return 6;
		case RESERVED_111:
			return 7;
		default: 
			throw new EncodingException("WRONG FILTER: " + filter);
		}
	}

	public int getHeader() {
		return header;
	}

	public Filter getFilter() {
		return filter;
	}

	public int getPartition() {
		return partition;
	}

	/**
	 * Builds a new String from the stored ASCII bytes on every call.
	 */
	public String getCompanyPrefix() {
		return new String(companyPrefix);
	}
	
	public String getItemReference(){
		return new String(itemReference);
	}
	/**
	 * Returns the internal array, not a copy; loadEPCgen2 may overwrite it in place when this
	 * object is reloaded.
	 */
	public byte[] getCompanyPrefixByteArray() {
		return companyPrefix;
	}
	
	public byte[] getItemReferenceByteArray(){
		return itemReference;
	}

	public long getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Returns the stored array itself, which may be the array the caller passed to fromEPCgen2.
	 */
	public byte[] getEPC() {
		return epc;
	}
	

	
	/**
	 * The output ends with the platform line separator.
	 */
	public String toString(){
		StringBuffer sb=new StringBuffer("GTIN96[");
		sb.append("f:"+filter+",p:"+partition+",c:"+companyPrefix + ",i:"+itemReference + ",s:" + serialNumber+",ean:"+gtin14+",epc:" + HexStringX.printHex(epc));
		sb.append("]" + System.getProperty("line.separator"));
		return sb.toString();
	}

	public String getGTIN14() {
		return new String(gtin14);
	}
	
	/**
	 * Internal array, rewritten in place by loadEPCgen2.
	 */
	public byte[] getGTIN14ByteArray() {
		return gtin14;
	}
	
	
	/**
	 * Encodes ean with serial 100 and filter 1, takes the prefix length from the length of
	 * companydigits, and returns the EPC as hex.
	 */
	public static String getRandomEpc(String ean,String companydigits) throws EncodingException{
		long l=100;
		GTIN96 gtin = fromParameters(ean, companydigits.length(), l, 1);
		return HexStringX.printHex(gtin.getEPC());
	}
	


	
	/**
	 * Demonstration: decodes a sample EPC, encodes GTIN-13, GTIN-8 and EAN samples with rising
	 * serials, decodes some results back, and prints the GTINs, prefixes and tag URIs.
	 */
	public static void main(String[] args){
		
		try{
			
			String epc="30543103A4379380000003E8";
			byte[] epcbytes = HexStringX.getArrayFromHexString(epc);
			DefaultGTIN96 gtin96 = new DefaultGTIN96();
			DefaultGTIN96.loadEPCgen2(gtin96,epcbytes);
			String sku=gtin96.getGTIN14();
			long serial=gtin96.getSerialNumber();
			System.out.println("EPC1:" + epc + " SKU: " + sku + " ("+serial+") Company prefix: " + gtin96.getCompanyPrefix() + " Item reference: " + gtin96.getItemReference());
			// The tag URI joins the filter value, company prefix, item reference and serial with
			// dots.
			System.out.println("URI urn:epc:tag:sgtin-96:"+gtin96.getFilter().getValue()+"."+gtin96.getCompanyPrefix()+"."+gtin96.getItemReference()+"."+gtin96.getSerialNumber());
			
			
			{
				long loops=100000000;
				while (loops-->0){
				DefaultGTIN96.loadEPCgen2(gtin96,epcbytes);
				Thread.sleep(1);
				}
			}
			
			
			String gtin13="8030495691073";
			int length=7;
			int nextSerial=1000;
			GTIN96 sgtinA = fromParameters(gtin13,length,nextSerial++, Filter.RETAIL_CONS_TRADE.getValue());

			
			String epcA=HexStringX.printHex(sgtinA.getEPC());
			System.out.println("EPC(GTIN12) " + epcA);
			System.out.println("URI urn:epc:tag:sgtin-96:"+sgtinA.getFilter().getValue()+"."+sgtinA.getCompanyPrefix()+"."+sgtinA.getItemReference()+"."+sgtinA.getSerialNumber());
			
			
			// Same item with the next serial, so this EPC differs from the first only in its
			// serial bits.
			GTIN96 sgtinB = fromParameters(gtin13,length,nextSerial++, Filter.RETAIL_CONS_TRADE.getValue());


			String epcB=HexStringX.printHex(sgtinB.getEPC());
			System.out.println("EPC(GTIN12) " + epcB);
			
			
			//decoding
			GTIN96 decodedA=fromEPCgen2(epcA);
			String skuA=decodedA.getGTIN14();
			long serialA=decodedA.getSerialNumber();
			System.out.println("EPC1:" + epcA + " SKU: " + skuA + " (" + serialA + ") Company prefix: " + decodedA.getCompanyPrefix());
			
	System.out.println("***************************************************");
	System.out.println("***************************************************");
			String gtin8="21583384";
			System.out.println("GTIN8 " + gtin8);
			sgtinA = fromParameters(gtin8,length,nextSerial++, Filter.RETAIL_CONS_TRADE.getValue());
			epcA=HexStringX.printHex(sgtinA.getEPC());
			System.out.println("EPC(GTIN8) " + epcA);
			decodedA=fromEPCgen2(epcA);
			skuA=GS1Util.GTIN8fromGTIN14(sgtinA.getGTIN14());
			serialA=sgtinA.getSerialNumber();
			System.out.println("EPC1:" + epcA + " SKU: " + skuA + " ("+serialA+")");
			
			
			
	System.out.println("***************************************************");
	System.out.println("***************************************************");	
			String[] eans=new String[]{
				"5901234000499"
			};
			long nextEanSerial=0;
			
			int companyLengthEan=7;
			for (String ean:eans){
				GTIN96 sgtinEan = fromParameters(ean,companyLengthEan,nextEanSerial++, Filter.RETAIL_CONS_TRADE.getValue());
				String epcEan=HexStringX.printHex(sgtinEan.getEPC());
				System.out.println(epcEan);
				DefaultGTIN96 gtin= (DefaultGTIN96)fromEPCgen2(epcEan);
			}
			String epcDecoded="30543103A4379380000003E8";
			GTIN96 sgtinDecoded = fromEPCgen2(epcDecoded);
			String sku2=sgtinDecoded.getGTIN14();
			long serialDecoded=sgtinDecoded.getSerialNumber();
			System.out.println("EPC1:" + epcDecoded + " SKU: " + sku2 + " (" + serialDecoded + ") Company prefix: " + sgtinDecoded.getCompanyPrefix());
			
			System.out.println("URI urn:epc:tag:sgtin-96:"+sgtinDecoded.getFilter().getValue()+"."+sgtinDecoded.getCompanyPrefix()+"."+sgtinDecoded.getItemReference()+"."+sgtinDecoded.getSerialNumber());
		
		}catch (Exception e){e.printStackTrace();}
	}

}
