/*
 * Pairs a tag's EPC with the antenna that read it and a location, and serializes all three to an
 * XML map or to a keyed byte container. The EPC lives in one reused StringBuilder that is emptied
 * and refilled by setTagData, fromXMap, fromByteArray and clear. The pool methods mark the object
 * active or inactive, and passivating also clears its data, so a pooled instance carries nothing
 * over to its next use.
 */
package com.welmevio.impl.model;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallableUtil;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.LocatedTagDataSetter;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultLocatedTagData implements LocatedTagData, LocatedTagDataSetter {
	static {ClassFactoryManager.getGlobal().getInstance("LOCATED_TAG_DATA");}
	protected static final ClassLog log = ClassLogFactory.getLog("[DATA]");
	
	/*******************
	 * IMPLEMENTATIONS *
	 *******************/
  private StringBuilder epc = new StringBuilder();
  private Location l;
  private Antenna antenna;
	
	/**
	 * The antenna is built by the global factory from the reader's antenna number, both mux values
	 * and the device id, with 0 and two nulls for the remaining arguments.
	 */
	public void setTagData(TagDataX data, String deviceId, boolean figureAntenna) {
    this.epc.setLength(0);
    this.epc.append(data.getEPC());
    this.antenna = WelmevioObjectFactory.getGlobal().createAntenna(data.getAntenna(), data.getMux1(), data.getMux2(), deviceId, 0, null, null);
  }

  public void setLocation(Location l) {this.l = l;}
  public Location getLocation() {return l;}
  
  public Map toXMap() {
    Map m = new LinkedHashMap();
    // The "class" entry holds the alias of the runtime class name. The antenna and the location
    // are stored as nested objects.
    XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
    XMLMarshallableUtil.setString(m, "epc", epc.toString());
    XMLMarshallableUtil.setObject(m, "antenna", antenna);
    XMLMarshallableUtil.setObject(m, "location", l);
    
    return m;
  }

  public void fromXMap(Map m) throws InvalidFormatException {
    epc.setLength(0);
    // The builder is emptied first so that text from an earlier fill does not remain.
    epc.append(XMLMarshallableUtil.getString(m, "epc"));
    antenna = (Antenna)XMLMarshallableUtil.getObject(m, "antenna");
    l = (Location)XMLMarshallableUtil.getObject(m, "location");
  }
 
	public void addHiddenAttribute(String att) {}
	public void addHiddenAttributes(Collection<String> atts) {}
	
	/**********
   * GETTER *
   **********/
  public String getEPC() {return epc.toString();}
  public Antenna getAntenna() {return antenna;}

  
	/*****************
	 * SERIALIZABLES *
	 *****************/
  public byte[] toByteArray() {
  	// The same container key "1" and the entry keys "e", "a" and "l" are used in fromByteArray,
  	// and both sides must agree.
  	ByteArrayContainer encoder = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
  	encoder.put("e", epc);
  	encoder.put("a", antenna);
  	encoder.put("l", l);
  	

  	return encoder.toByteArray();
  }

  public void fromByteArray(byte[] content) throws InvalidFormatException {fromByteArray(content, 0, content.length);}

  public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
  	// A fresh container is decoded from the given slice, then each field is read back under its
  	// key.
  	ByteArrayContainer container = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
  	container.fromByteArray(content, offset, length);
    this.epc.setLength(0);
    this.epc.append(ByteArrayMarshallableUtil.getString(container, "e", true));
    this.antenna = (Antenna)ByteArrayMarshallableUtil.getObject(container, "a", true);
    this.l = (Location)ByteArrayMarshallableUtil.getObject(container, "l", true);
  }

  public static void main(String[] args){
  	try{
  		// Builds an antenna, an EPC and a location, serializes them, decodes them into a second
  		// object and prints the fields.
  		DefaultAntenna c = new DefaultAntenna("controller_id", 3, 1, 2, -55, new Location(23L, 45L, 67L, "loc_id"), new DefaultAntennaConf(new BigDecimal("30"), new BigDecimal("-50"), 200));
  		DefaultLocatedTagData tagdata = new DefaultLocatedTagData();
  		tagdata.antenna = c;
  		tagdata.epc = new StringBuilder("34583475987693863426");
  		tagdata.l = new Location(23L, 45L, 67L, "loc_id2");
  		byte[] bb = tagdata.toByteArray();
  		
  		DefaultLocatedTagData c2 = new DefaultLocatedTagData();
  		c2.fromByteArray(bb);
  		
  		System.out.println(c2.epc);
  		System.out.println(c2.l);
      System.out.println(c2.antenna);
      
  	} catch(Exception e) {e.printStackTrace();}
  }


	public void setAntenna(Antenna a) {this.antenna = a;}
	/**
	 * Empties the EPC in place and drops the antenna and location references.
	 */
	public void clear() {
		this.epc.setLength(0);
		this.antenna = null;
		this.l = null;
	}
	
	private boolean active;
	/**
	 * The object is its own pool entry.
	 */
	@Override
	public LocatedTagData getPoolObject() {return this;}
  public void passivate() {clear();active = false;}
  public void activate() {active = true;}
  public boolean isActive() {return active;}
	
	/**
	 * Both timestamps are fixed at 0.
	 */
	public long getPassivation(){return 0;}
	public long getCreation(){return 0;}
}
