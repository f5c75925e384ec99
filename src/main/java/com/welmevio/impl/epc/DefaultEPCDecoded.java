/*
 * Holds one decoded tag: a type name, SKU, serial and payload, plus a map of extra named values
 * that factories fill through the protected put. The record converts to and from an XML map and a
 * version "1" byte container. Neither form keeps the payload. Of the extra values, only the XML
 * map keeps URI. fromXMap reads back only the SKU, serial and URI, so the type is lost on an XML
 * round trip. Outside the package the record can only be read.
 */
package com.welmevio.impl.epc;

import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;
import com.welmevio.serializable.ByteArrayMarshallableUtil;
import com.welmevio.spec.epc.EPCDecoded;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultEPCDecoded implements EPCDecoded {

  static {
    // Runs once at class load and looks up the EPC_DECODED entry in the global class factory.
    ClassFactoryManager.getGlobal().getInstance("EPC_DECODED");
  }

  /**
   * Extra attributes by key; factories use keys such as URI, EAS_ENABLED, COMPANY_LENGTH, FILTER
   * and EPCEAS_PORTION.
   */
  private Map<String, Object> values = new HashMap<String, Object>();
  private String sku;
  private String type;
  private long serial;
  private String payload;

  public DefaultEPCDecoded() {
  }

  public DefaultEPCDecoded(String type, String sku, String payload, long serial) {
    this.type = type;
    this.sku = sku;
    this.serial = serial;
    this.payload = payload;
  }

  protected void put(String key, Object value) {
    values.put(key, value);
  }

  public Set<String> getKeys() {
    // Returns the HashMap's live key view, so later calls to put show up in it.
    return values.keySet();
  }

  @Override
  public Object getValue(String key) {
    return values.get(key);
  }

  public Class getValueType(String key) {
    Object obj = getValue(key);
    // Returns null both when the key is absent and when it maps to null.
    return obj == null ? null : obj.getClass();
  }

  public Map toXMap() {
    Map m = new LinkedHashMap();
    XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this));
    XMLMarshallableUtil.setString(m, "type", type);
    XMLMarshallableUtil.setString(m, "sku", sku);
    // URI comes from the values map and is null when no factory set it.
    XMLMarshallableUtil.setString(m, "uri", (String) values.get("URI"));
    XMLMarshallableUtil.setLong(m, "serial", serial);
    return m;
  }

  public void fromXMap(Map m) throws InvalidFormatException {
    // The type and payload are not read back, so both keep whatever the instance already held.
    sku = XMLMarshallableUtil.getString(m, "sku", null);
    serial = XMLMarshallableUtil.getLong(m, "serial");

    String tmp = XMLMarshallableUtil.getString(m, "uri", null);
    // An empty or missing uri leaves the values map without a URI entry.
    if (ObjectHelper.isNotVoid(tmp)) {
      values.put("URI", tmp);
    }
  }

  /**
   * Does nothing; hidden attributes are not tracked.
   */
  public void addHiddenAttribute(String att) {
  }

  public void addHiddenAttributes(Collection<String> atts) {
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getSKU() {
    return sku;
  }

  @Override
  public String getPayload() {
    return payload;
  }

  @Override
  public long getSerial() {
    return serial;
  }

  protected void setType(String type) {
    this.type = type;
  }

  protected void setSKU(String sku) {
    this.sku = sku;
  }

  protected void setSerial(long serial) {
    this.serial = serial;
  }

  public byte[] toByteArray() {
    // Only type, sku and serial are written; the payload and the values map are dropped.
    ByteArrayContainer encoder = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
    encoder.put("type", type);
    encoder.put("sku", sku);
    encoder.put("serial", serial);

    return encoder.toByteArray();
  }

  public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
    ByteArrayContainer container = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
    container.fromByteArray(content, offset, length);
    // Reads the same three fields that toByteArray writes, using null when sku or type is absent.
    this.sku = ByteArrayMarshallableUtil.getString(container, "sku", false, null);
    this.type = ByteArrayMarshallableUtil.getString(container, "type", false, null);
    this.serial = ByteArrayMarshallableUtil.getLong(container, "serial");
  }

  public void fromByteArray(byte[] content) throws InvalidFormatException {
    // Decodes the whole array; a null array throws NullPointerException.
    fromByteArray(content, 0, content.length);
  }

  public String getURI() {
    return (String) values.get("URI");
  }
}
