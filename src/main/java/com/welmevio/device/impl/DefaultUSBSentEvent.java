/*
 * Device event for data sent over USB, holding the sent data, an EAN and an EPC string. toXMap
 * writes the EPC under "epc" and the EAN under "sku", and fromXMap reads the same keys back.
 */
package com.welmevio.device.impl;

import com.welmevio.mutil.HexStringX;
import com.welmevio.spec.event.USBSentEvent;
import com.welmevio.spec.hid.Sendable;

import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

@SuppressWarnings("unchecked")
public class DefaultUSBSentEvent
  extends DefaultDeviceEvent
  implements USBSentEvent
{ 
  
  static {
    ClassFactoryManager.getGlobal().getInstance("USB_SENT_EVENT");
  }


  /**
   * These fields are package-private, so classes in this package can set them without the setters.
   */
  Sendable data;
  String   ean;
  String   epc;
  
  /**
   * Shows only the type and the data, not the EAN or the EPC.
   */
  public String toString()
  {
    return "TYPE[" + type + "] " + getData();
  }


  public Sendable getData()
  {
    return data;
  }


  public void setData(Sendable data)
  {
    this.data = data;
  }
  
  public String getEAN()
  {
    return ean;
  }

  public void setEAN(String ean)
  {
    this.ean = ean;
  }


  public String getEPC()
  {
    return epc;
  }

  public void setEPC(String epc)
  {
    this.epc = epc;
  }


  public Map toXMap()
  {
    Map m = super.toXMap();
    
    XMLMarshallableUtil.setString(m, "epc", this.getEPC());
    XMLMarshallableUtil.setString(m, "sku", this.getEAN());
    
    return m;
  }
  
  public void fromXMap(Map m)
  {
    // Restores the base event fields, ean and epc. data is not read back.
    super.fromXMap(m);
    this.setEPC(XMLMarshallableUtil.getString(m, "epc"));
    this.setEAN(XMLMarshallableUtil.getString(m, "sku"));
  }

  public byte[] getEPCBytes() {
    // Parses the hex EPC set through setEPC, using the com.welmevio.mutil HexStringX.
    return HexStringX.getArrayFromHexString(this.getEPC());
  }
  
}
