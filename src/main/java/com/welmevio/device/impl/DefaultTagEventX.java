/*
 * Tag event holding tag data, raw EPC bytes and the old and new EPC strings of an EPC change. The
 * object is pooled, so passivate clears all four before reuse. toXMap writes the EPC as hex along
 * with the old and new values.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.model.TagDataX;

import java.util.Map;

import net.ihg.util.HexStringX;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultTagEventX
  extends DefaultDeviceEvent
  implements TagEventX
{
  // pooled
  protected TagDataX tag;
  private byte[] epc;
  private String oldepc;
  private String newEPC;
  
  public String toString(){
    return "TYPE[" + this.type + "] " 
        + ((tag != null) ? "TAG[" + this.tag +"]" : "");
  }
  
  
  /**
   * Needs a tag to be set, because the id is the tag's EPC and its timestamp joined by a dot.
   */
  public String getContextId() {
    return tag.getEPC() + "." + tag.getTimestamp();
  }
  

  @Override 
  public void passivate() {
    super.passivate();
    // Clears tag, epc, oldepc and newEPC before the next use of the object.
    tag = null;
    epc = null;
    oldepc = null;
    newEPC = null;
  }
  
  
  @Override
  public byte[] getEPCBytes(){
    
    // With a tag, a new array sized to the EPC length is filled from it; without one, the array
    // given to setEPC is returned as it was given.
    if (tag != null) {
      byte[] epc = new byte[tag.getEPC().getLength()];
      tag.getEPC().toByteArray(epc);
      return epc;
    }
    
    return epc;
  }

  @Override
  public TagDataX getTagData(){
    return tag;
  }

  
  @Override
  public void setTagDataX(TagDataX tagdata){
    this.tag = tagdata;
  }
  
  
  @Override
  public void setEPC(byte[] epc){
    this.epc = epc;
  }

  
  @Override
  public void setOldEpc(String epc){
    this.oldepc = epc;
  }
  
  
  @Override
  public String getOldEpc(){
    return oldepc;
  }

  @Override
  public void setNewEpc(String epc){
    this.newEPC = epc;
  }
  
  @Override
  public String getNewEpc(){
    return newEPC;
  }

  public Map toXMap()
  {
    Map m = super.toXMap();
    
    // The tag's EPC, or without a tag the bytes given to setEPC.
    XMLMarshallableUtil.setString(m, "epc", HexStringX.printHex(getEPCBytes()));
    XMLMarshallableUtil.setString(m, "oldepc", this.oldepc);
    XMLMarshallableUtil.setString(m, "newepc", this.newEPC);
    
    return m;
  }
  

}
