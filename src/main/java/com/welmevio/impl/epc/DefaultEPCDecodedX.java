/*
 * Byte-array counterpart of DefaultEPCDecoded, which factory decode(byte[], EPCDecodedX) methods
 * fill in place. setSKU and setURI reuse the existing arrays when the lengths match, so one
 * instance can be refilled for many tags without allocating. The getters return those internal
 * arrays, so a caller holding one sees later overwrites. The XML form writes sku and uri as hex
 * text. fromXMap restores the sku, serial and uri but not the type.
 */
package com.welmevio.impl.epc;

import com.welmevio.mutil.HexStringX;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.util.ByteUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javolution.lang.MathLib;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultEPCDecodedX implements EPCDecodedX {

  private byte[] sku;
  private byte[] uri;
  private TagEncoding type;
  private long serial;

  public DefaultEPCDecodedX() {
  }

  public DefaultEPCDecodedX(TagEncoding type, byte[] sku, long serial) {
    this.type = type;
    this.sku = sku;
    this.serial = serial;
  }

  public Map toXMap() {
    Map m = new LinkedHashMap();
    XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this));
    XMLMarshallableUtil.setEnum(m, "type", type);
    XMLMarshallableUtil.setString(m, "sku", HexStringX.printHex(sku));
    XMLMarshallableUtil.setString(m, "uri", HexStringX.printHex(uri));
    XMLMarshallableUtil.setLong(m, "serial", serial);
    return m;
  }

  public void fromXMap(Map m) throws InvalidFormatException {
    String tmp = XMLMarshallableUtil.getString(m, "sku", null);
    if (ObjectHelper.isNotVoid(tmp)) {
      this.sku = net.ihg.util.HexStringX.getArrayFromHexString(tmp);
    }
    serial = XMLMarshallableUtil.getLong(m, "serial");

    tmp = XMLMarshallableUtil.getString(m, "uri", null);
    if (ObjectHelper.isNotVoid(tmp)) {
      this.uri = net.ihg.util.HexStringX.getArrayFromHexString(tmp);
    }
  }

  public void addHiddenAttribute(String att) {/**NA**/
  }

  public void addHiddenAttributes(Collection<String> atts) { /**NA**/
  }

  @Override
  public TagEncoding getType() {
    return type;
  }

  @Override
  public byte[] getSKU() {
    return sku;
  }

  @Override
  public long getSerial() {
    return serial;
  }

  @Override
  public void setSKU(byte[] sku) {
    // A new array is made only when none exists or the length differs; otherwise the bytes are
    // copied over the old ones. A null argument throws NullPointerException.
    if (this.sku == null || this.sku.length != sku.length) {
      this.sku = new byte[sku.length];
    }
    System.arraycopy(sku, 0, this.sku, 0, sku.length);
  }

  @Override
  public void setSerial(long serial) {
    this.serial = serial;
  }

  @Override
  public byte[] getURI() {
    return uri;
  }

  @Override
  public void setURI(byte[] header, int filter, byte[] companyPrefix, byte[] itemReference, long serialNumber) {
    // Adds the header, 4 bytes for one filter digit and three dots, the prefix, the item reference
    // and the serial's digit count. Example: a 21-byte sgtin-96 header, filter 3, prefix
    // "0614141", item "812345" and serial 6789 give 21+4+7+6+4 = 42.
    final int length = header.length + 4 + companyPrefix.length + itemReference.length + MathLib.digitLength(serialNumber);
    if (uri == null || uri.length != length) {
      uri = new byte[length];
    }
    int counter = 0;
    System.arraycopy(header, 0, uri, 0, header.length);
    counter += header.length;
    // addAsASCII returns the number of bytes it wrote, so counter moves past the filter digits; in
    // the example it goes from 21 to 22.
    counter += ByteUtil.addAsASCII(filter, uri, counter);
    uri[counter++] = (byte) '.';
    System.arraycopy(companyPrefix, 0, uri, counter, companyPrefix.length);
    counter += companyPrefix.length;
    uri[counter++] = (byte) '.';
    System.arraycopy(itemReference, 0, uri, counter, itemReference.length);
    counter += itemReference.length;
    uri[counter++] = (byte) '.';
    // In the example, counter ends at 42 with uri "urn:epc:tag:sgtin-96:3.0614141.812345.6789",
    // filling the array when the filter has one digit.
    counter += ByteUtil.addAsASCII(serialNumber, uri, counter);
  }
}
