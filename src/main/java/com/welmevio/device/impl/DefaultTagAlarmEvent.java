/*
 * Alarm event about one tag, whose EPC, antenna port and multiplexer values can come from more
 * than one source. A TagDataX passed to the constructor wins; after it come a TagEPC from setEPC,
 * then raw bytes from setEPC or fromXMap, and every EPC method checks them in that order. toXMap
 * stores the EPC as hex under "epcs" and the port under "readerPort", and fromXMap restores them
 * as raw bytes and a port.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagEPC;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.BitUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import net.ihg.util.HexStringX;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultTagAlarmEvent
  extends AlarmEventSupport
  implements TagAlarmEvent
{
  /**
   * -1 means no port; getAntennaPort also reports -1 when this holds 0 or a negative value.
   */
  private       int                antennaPort = -1;
  private       int                mux1 = 0;
  private       int                mux2 = 0;

  /**
   * Set only at construction. When present, it overrides the EPC, antenna and mux values set here
   * and the device id of the base event.
   */
  private final TagDataX           tag;
  private       byte[]             epcBytes;
  private       TagEPC             tagEPC;

  
  public DefaultTagAlarmEvent(){ 
    this(null, null); 
  }
  
  public DefaultTagAlarmEvent(AlarmEvent.AlarmType type){
    this(type, null);
  }
  
  public DefaultTagAlarmEvent(AlarmEvent.AlarmType type, TagDataX tag) {
    this.type = DeviceEvent.EventType.TAG_ALARM;
    this.alarmType = type;
    this.tag = tag;
  }
  
  @Override
  public Map toXMap()
  {
    Map m = super.toXMap();
    
    // A fixed 512-byte scratch buffer, so the EPC must fit in 512 bytes.
    byte[] tmp = new byte[512];
    
    // l is the number of EPC bytes actually written, and only those are printed as hex.
    int l = loadEPC(tmp);
    
    XMLMarshallableUtil.setString(m, "epcs", HexStringX.printHex(tmp, 0, l));
    XMLMarshallableUtil.setInt(m, "readerPort", getAntennaPort());
    
    return m;
  }
  
  @Override
  public void fromXMap(Map m)
  {
    super.fromXMap(m);
    
    String tmp = XMLMarshallableUtil.getString(m, "epcs");
    
    // Only raw bytes are restored, so after a round trip loadEPC uses them when neither a tag nor
    // a TagEPC is present.
    epcBytes = HexStringX.getArrayFromHexString(tmp);
    
    antennaPort = XMLMarshallableUtil.getInt(m, "readerPort");
  }
  
  /**
   * Copies the EPC into the caller's array and returns its byte count, or 0 when no source is set.
   * The array must be at least that long.
   */
  public int loadEPC(byte[] epc) 
  {
    if (tag != null) {
      tag.getEPC().toByteArray(epc);
      return tag.getEPC().getLength();
    }
    else if (tagEPC != null) {
      tagEPC.toByteArray(epc);
      return tagEPC.getLength();
    }
    else if (epcBytes != null) {
      System.arraycopy(epcBytes, 0, epc, 0, epcBytes.length);
      return epcBytes.length;
    }
    
    return 0;
  }
  
  /**
   * Writes the EPC as hex characters, two per byte, so the returned count is the byte length
   * shifted left by one; a 12-byte EPC gives 24.
   */
  public int loadEPCAsHexString(byte[] epc) 
  {
    if (tag != null) {
      tag.getEPC().toHexByteArray(epc);
      return tag.getEPC().getLength() << 1;
    }
    else if (tagEPC != null) {
      tagEPC.toHexByteArray(epc);
      return tagEPC.getLength() << 1;
    }
    else if (epcBytes != null) {
      BitUtil.toHexByteArray(epcBytes, 0, epcBytes.length, epc, 0);
      return epcBytes.length << 1;
    }
    
    return 0;
  }
  
  @Override
  public void setEPC(byte[] epc) {
    this.epcBytes = epc;
  }
  
  public void setEPC(TagEPC epc) {
    this.tagEPC = epc;
  }
  
  @Override
  public int getAntennaPort() 
  {
    // A port of 0 counts as unset: antennaPort 0 gives -1 and antennaPort 3 gives 3. A tag's
    // antenna is used whatever antennaPort holds.
    return (tag != null) ? 
        (int)tag.getAntenna() : 
        (antennaPort > 0) ? antennaPort : -1;
  }
  
  @Override
  public void setAntennaPort(int antenna){
    this.antennaPort = antenna;
  }

  
  @Override
  public String getDeviceId(){
    return (tag != null) ? tag.getDeviceID().toString() : super.getDeviceId();
  }
  
  @Override
  public DeviceID getDeviceIdStatic(){
    return (tag != null) ? tag.getDeviceID() : super.getDeviceIdStatic();
  }

  @Override
  public int exportEPC(OutputStream os) throws IOException {
    if (tag != null) {
      return tag.getEPC().exportAsHexByteArray(os);
    }
    else if (tagEPC != null) {
      return tagEPC.exportAsHexByteArray(os);
    }
    else if (epcBytes != null) {
      HexStringX.exportHex(epcBytes, 0, epcBytes.length, os);
      return epcBytes.length << 1;
    }
    
    return 0;
  }

  @Override
  public int exportEPC(ByteBuffer buffer) throws IOException {
    if (tag != null) {
      return tag.getEPC().exportAsHexByteArray(buffer);
    }
    else if (tagEPC != null) {
      return tagEPC.exportAsHexByteArray(buffer);
    }
    else if (epcBytes != null) {
      HexStringX.exportHex(epcBytes, 0, epcBytes.length, buffer);
      return epcBytes.length << 1;
    }
    
    return 0;
  }

  @Override
  public TagDataX getTag() {
    return tag;
  }

  @Override
  public byte[][] getEPCBytes() {
    // Wraps the single EPC, passed through its hex form, as a one-element array.
    return new byte[][]{HexStringX.getArrayFromHexString(getEPC())};
  }

  @Override
  public void setEPC(String epc) {
    // Only one EPC is expected, so a comma-separated list is passed to AssertUtil.notAllowed
    // before the string is parsed as hex.
    if(epc.indexOf(',') >= 0){
      AssertUtil.notAllowed();
    }
    
    setEPC(HexStringX.getArrayFromHexString(epc));
  }

  @Override
  public String getEPC() {
    byte[] tmp = new byte[512];
    
    int l = loadEPC(tmp);
    
    return HexStringX.printHex(tmp, 0, l);
  }

  @Override
  public int getMux1() {
    return (tag != null) ? (int)tag.getMux1() : mux1;
  }

  @Override
  public int getMux2() {
    return (tag != null) ? (int)tag.getMux2() : mux2;
  }

  @Override
  public void setMux1(int mux1) {
    this.mux1 = mux1;
  }

  @Override
  public void setMux2(int mux2) {
    this.mux2 = mux2;
  }

  @Override
  public int getEPCLength() {
    if (tag != null) {
      return tag.getEPC().getLength();
    }
    else if (tagEPC != null) {
      return tagEPC.getLength();
    }
    else if (epcBytes != null) {
      return epcBytes.length;
    }
    
    return 0;
  }
  
  
}
