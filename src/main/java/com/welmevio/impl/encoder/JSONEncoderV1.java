/*
 * Serializes one tag read into a single CRLF-terminated line of US-ASCII JSON, written straight
 * into a reused 1024-byte array and then copied to an OutputStream or ByteBuffer. fillBuffer
 * writes an envelope (type, timestamp, message counter, AdvanNet id, status, version) and a nested
 * data object holding the read's fields. Both tag-data encode overloads call it and then use the
 * shared index as the message length. buffer, index and msgId are shared by every call on an
 * instance, so each message's bytes rely on calls not overlapping.
 */
package com.welmevio.impl.encoder;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.ihg.util.StringUtil;

public class JSONEncoderV1 extends AbstractEncoder{
	/**
	 * Keys and fixed key-value pairs are converted to ASCII bytes once, so each message only
	 * copies bytes.
	 */
	static final byte[] TYPE_INV = "\"type\":\"inventory\"".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] TS = "\"ts\":".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] DATA = "\"data\":".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] MSG_ID = "\"msg-id\":".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] DEV = "\"dev\":".getBytes(StringUtil.US_ASCII_CHARSET);	
	static final byte[] READS = "\"reads\":".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] EPC = "\"epc\":".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] DECODED = "\"decoded\":".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] SKU = "\"sku\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] SERIAL = "\"serial\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] ANTENNA = "\"antenna\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] MUX1 = "\"mux1\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] MUX2 = "\"mux2\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] RSSI = "\"rssi\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] READ_COUNT = "\"read-count\":".getBytes(StringUtil.US_ASCII_CHARSET);					
	static final byte[] FREQ = "\"freq\":".getBytes(StringUtil.US_ASCII_CHARSET);		
	
	static final byte[] STATUS_OKAY = "\"status\":\"OK\"".getBytes(StringUtil.US_ASCII_CHARSET);
	static final byte[] VERSION_JSONV1 = "\"version\":\"jv1\"".getBytes(StringUtil.US_ASCII_CHARSET);	
	
	/**
	 * Built lazily on the first fillBuffer from the AdvanNet status ID, so that status must be
	 * available by the first encode; it is then kept for the instance's life.
	 */
	private byte[] ID_ADVANNET = null;
	
	/**
	 * Every message must fit in these 1024 bytes, since nothing in this class grows the array.
	 */
	private byte[] buffer = new byte[1024];
	/**
	 * Holds the length of the last message written, which the encode methods use as the byte
	 * count.
	 */
	private int index = 0;
	/**
	 * Incremented before use, so the first message carries msg-id 1.
	 */
	private long msgId = 0;
	
	private int fillBuffer(TagDataX data) throws IOException{
		if(ID_ADVANNET == null){
			String ID_ADVANNET_STR = "\"id\":\""+AdvanNetManager.getGlobal().getAdvanNetStatus().getID()+"\"";
			ID_ADVANNET = ID_ADVANNET_STR.getBytes(StringUtil.US_ASCII_CHARSET);
		}
				
		// Resetting to zero makes every message start at offset 0, overwriting the previous one.
		index = 0;
		// Each addAsASCII returns the number of bytes it wrote, which advances index.
		index += ByteUtil.addAsASCII('{',buffer, index);
		index += ByteUtil.addAsASCII(TYPE_INV,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(TS,buffer, index);
		index += ByteUtil.addAsASCII(System.currentTimeMillis(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(MSG_ID,buffer, index);	
		// The mask clears the sign bit: incrementing past Long.MAX_VALUE wraps to Long.MIN_VALUE,
		// which the mask turns into 0, then 1, so ids stay non-negative.
		index += ByteUtil.addAsASCII(++msgId & 0x7FFFFFFFFFFFFFFFL,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(ID_ADVANNET,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(STATUS_OKAY,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(VERSION_JSONV1,buffer, index);
		//start data block
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(DATA,buffer, index);
		index += ByteUtil.addAsASCII('{',buffer, index);
		index += ByteUtil.addAsASCII(TS,buffer, index);
		index += ByteUtil.addAsASCII(data.getTimestamp(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(EPC,buffer, index);
		index += ByteUtil.addAsASCII('\"',buffer, index);
		//the EPC is written as hex, two characters per byte
		data.getEPC().toHexByteArray(buffer, index);
		// toHexByteArray's result is not used, so index is advanced by hand at two characters per
		// EPC byte; a 12-byte EPC adds 24.
		index += (data.getEPC().getLength() << 1);
		index += ByteUtil.addAsASCII('\"',buffer, index);
		//start optionals
		index += ByteUtil.addAsASCII(',',buffer, index);
		// The optional fields are always written, whatever their values.
		index += ByteUtil.addAsASCII(ANTENNA,buffer, index);
		index += ByteUtil.addAsASCII(data.getAntenna(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(MUX1,buffer, index);
		index += ByteUtil.addAsASCII(data.getMux1(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(MUX2,buffer, index);
		index += ByteUtil.addAsASCII(data.getMux2(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(RSSI,buffer, index);
		index += ByteUtil.addAsASCII(data.getRssi(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(READ_COUNT,buffer, index);
		index += ByteUtil.addAsASCII(data.getReadCount(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(FREQ,buffer, index);
		index += ByteUtil.addAsASCII(data.getFreq(),buffer, index);
		//end optionals
		if(!data.isAsynch()){
		
		}
		//end data block
		index += ByteUtil.addAsASCII('}',buffer, index);
		// Closes the outer object; the CRLF ends the line so a reader can split messages on it.
		index += ByteUtil.addAsASCII('}',buffer, index);
		index += ByteUtil.addAsASCII(StringUtil.CRLF_BYTES, buffer, index);
		
		return index;
	}
	
	@Override
	public int encode(TagDataX data, OutputStream os) throws IOException {
		//build the byte array that must be sent according to the protocol.
		fillBuffer(data);
		
		// With a null stream only the buffer is built, and the returned count still gives the
		// message size; otherwise each message is flushed at once.
		if(os != null){
			os.write(buffer,0, index);		
			os.flush();
		}
		
		return index;
	}

	@Override
	public int encode(AdvanNetEvent event, OutputStream os) throws IOException {
		return 0;
	}

	@Override
	public int encode(AdvanNetEvent event, ByteBuffer buffer) throws IOException {
		return 0;
	}

	/**
	 * Copies to the ByteBuffer's current position; put throws BufferOverflowException if fewer
	 * than index bytes remain.
	 */
	@Override
	public int encode(TagDataX data, ByteBuffer byteBuffer) throws IOException {
		fillBuffer(data);
		
		byteBuffer.put(buffer, 0, index);
		return index;
	}
	
	/**
	 * Prints the masked counter across the wrap starting three below Long.MAX_VALUE, then builds
	 * and prints an envelope-only line using a sample id.
	 */
	public static void main(String[] args) {
		try{
		long b = 0x7FFFFFFFFFFFFFFDL;		
		
		for(int i=0; i<10;i++){
			System.out.println((++b) & 0x7FFFFFFFFFFFFFFFL);
		}
		
		byte[] buffer = new byte[1024];
		long msgId = 0;
		int index = 0;
		
		String ID_ADVANNET_STR = "\"id\":\"advannet-id-234242332423\"";
		byte[] ID_ADVANNET = ID_ADVANNET_STR.getBytes(StringUtil.US_ASCII_CHARSET);
		
		index += ByteUtil.addAsASCII('{',buffer, index);
		index += ByteUtil.addAsASCII(TYPE_INV,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(TS,buffer, index);
		index += ByteUtil.addAsASCII(System.currentTimeMillis(),buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(MSG_ID,buffer, index);	
		index += ByteUtil.addAsASCII(++msgId,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(ID_ADVANNET,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(STATUS_OKAY,buffer, index);
		index += ByteUtil.addAsASCII(',',buffer, index);
		index += ByteUtil.addAsASCII(VERSION_JSONV1,buffer, index);
		index += ByteUtil.addAsASCII('}',buffer, index);
		index += ByteUtil.addAsASCII(StringUtil.CRLF_BYTES, buffer, index);
		
		System.out.println("Line: "+new String(buffer,0,index));		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
