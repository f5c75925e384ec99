/*
 * Stores a Gen2 memory area as a bank, an offset and data bytes, and also keeps a packed byte form
 * that setMemory builds. The packed form has the bank value in byte 0, the offset in byte 1 and
 * the data after that. fromByteArray parses that layout back into the fields. fromXMap reads the
 * bank, the offset and hex data. clone copies the data into a new instance.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.model.EPCgen2Memory;
import com.welmevio.spec.model.EPCgen2MemorySetter;
import com.welmevio.spec.protocol.EpcGen2.BANK;
import com.welmevio.util.ByteUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultEPCgen2Memory implements EPCgen2Memory, EPCgen2MemorySetter {
	
	private static byte OFFSET = 0, FIELD_LENGTH = 1;
	private static byte MEM_BANK_INDEX = 0;
	private static byte MEM_OFFSET_INDEX = 1;
	private static byte MEM_DATA_INDEX = 2;
	
	/**
	 * Gives the start position and length of the bank, offset and data fields in the packed form.
	 * Only the start positions are read here.
	 */
	private static int[][] indexesAndLength = {
		{0, 1}, /*memory bank offset and field length respectively*/
		{1, 1}, /*memory offset offset and field length respectively*/
		{2, 8}, /*memory data offset and field length respectively*/				
	};
	
	
	private int offset;
	private byte[] data;
	private BANK bank;
	private byte[] content;
	
	
	public DefaultEPCgen2Memory(){}
	public DefaultEPCgen2Memory(BANK bank, int offset, byte[] data) {setMemory(bank, offset, data);}
	
	/**
	 * Copies the data so the clone does not share the array, then builds through the constructor
	 * so its packed content is fresh.
	 */
	public DefaultEPCgen2Memory clone(){
		
		//Data
		 byte[] bb=new byte[getData().length];
			System.arraycopy(getData(), 0, bb,
					0, getData().length);
		
		DefaultEPCgen2Memory clone=new DefaultEPCgen2Memory(getBank(),
				getOffset(), bb);
		
		return clone;
	}
	
	/**
	 * Collects attribute names passed to the hide methods; toXMap does not consult it.
	 */
	Collection<String> hidden = new HashSet<String>();
	static {ClassFactoryManager.getGlobal().getInstance("EPCGen2Mem");}

	
	public void addHiddenAttribute(String att) {hidden.add(att);}

	public void addHiddenAttributes(Collection<String> atts) {if (atts != null) hidden.addAll(atts);}

	public Map toXMap() {
		Map m = new LinkedHashMap();
				 XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this));
		
		XMLMarshallableUtil.setEnum(m, "bank", getBank());
		XMLMarshallableUtil.setInt(m, "offset", getOffset());
		XMLMarshallableUtil.setString(m, "data", HexStringX.printHex(getData()));
		
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
  	bank = XMLMarshallableUtil.getEnum(m, "bank", BANK.class);
  	offset = XMLMarshallableUtil.getInt(m, "offset");
  	String s = XMLMarshallableUtil.getString(m, "data");
  	// Data is replaced only when the hex string is non-void. The packed content is left as it was.
  	if (!ObjectHelper.isVoid(s)) data = HexStringX.getArrayFromHexString(s);
	}
  	
  public void setMemory(BANK bank, int offset, byte[] data) {
  	this.bank = bank;
  	this.offset = offset;
  	this.data = data;
  	// Two header bytes plus the data, so five data bytes give a seven-byte array.
  	this.content = new byte[2 + data.length];
  	
  	ByteUtil.setByte(this.content, (byte)bank.getValue(), indexesAndLength[MEM_BANK_INDEX][OFFSET]);
  	// Only the low 8 bits of offset are stored, e.g. 270 is written as 14.
  	ByteUtil.setByte(this.content, (byte)offset, indexesAndLength[MEM_OFFSET_INDEX][OFFSET]);
  	ByteUtil.setByteArray(this.content, data, indexesAndLength[MEM_DATA_INDEX][OFFSET]);
  }
  
	public int getOffset() { return offset;}
	public byte[] getData() {return data;}
	public BANK getBank() {return bank;}
	
  /**
   * Returns the array that setMemory built, not a copy.
   */
  public byte[] toByteArray() {return content;}
  
  public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
  	int value = ByteUtil.getByte(content, offset);
  	// A value that matches no BANK leaves bank null.
  	this.bank = getBank(value);
  	this.offset = ByteUtil.getByte(content, offset + 1);
  	// The data is every byte after the two-byte header, so length must be at least 2.
  	this.data = ByteUtil.getByteArray(content, offset + 2, length - 2);
  }
  
  private BANK getBank(int value) {
  	for(BANK b : BANK.values()) {
  		if(b.getValue() == value) return b;
  	}
  	return null;
  }

  public void fromByteArray(byte[] content) throws InvalidFormatException {fromByteArray(content, 0, content.length);  }
  
  
  public static void main(String[] args) {
  	try {
			DefaultEPCgen2Memory m = new DefaultEPCgen2Memory(BANK.EPC, 14, new byte[] {1, 2, 3, 4, 5});
			byte[] bb = m.toByteArray();
  		DefaultEPCgen2Memory m2 = new DefaultEPCgen2Memory();
  		m2.fromByteArray(bb);
  		System.out.println(m2.bank);
  		System.out.println(HexStringX.printHex(m2.data));
  		System.out.println(m2.offset);
  	} catch(Exception e) {e.printStackTrace();}
  }
  
}
