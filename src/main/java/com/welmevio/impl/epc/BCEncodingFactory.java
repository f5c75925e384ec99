/*
 * Converts BC tag strings to and from decoded records through the object factory of the global
 * BCManager, with BcApiData carrying the SKU, the serial as a decimal string, the payload and the
 * EAS flag. The string decode checks the inherited cache first, builds a DefaultEPCDecoded through
 * build, and caches it under the exact input string. The byte-array decode runs the string decode
 * and copies its serial and SKU into a caller-supplied EPCDecodedX. When the inherited enabled
 * flag is false, encode and decode return null and the byte-array decode does nothing. onInit has
 * to run first because it sets enabled, the name and the cache.
 */
package com.welmevio.impl.epc;

import com.welmevio.spec.bc.BCManager;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.util.ByteUtil;
import com.welmevio.utils.epc.bc.BcApiData;

import java.security.SecureRandom;

/**
 * Encoding factory for dynamic barcode (BC) tags.
 */
public class BCEncodingFactory extends EPCEncodingFactorySupport {
  private static final byte HEADER = (byte) 0xBC;
  private static final char[] CHAR_HEADER = new char[] { 'B', 'C' };
  private static final char[] CHAR_HEADER2 = new char[] { 'b', 'c' };
  // mask applied to random bytes when generating a serial
  private static final long MASK_38BITS = 0x3FFFFFFFFFL;

  /**
   * Shared by all instances; it supplies the random serials for encode(String).
   */
  private static SecureRandom sr = new SecureRandom();

  @Override
  public void onInit() {
    super.onInit();
  }

  public String encode(EPCDecoded encoded) throws EncodingException {
    if (enabled && encoded != null) {
      // The serial is passed as its decimal string; EAS stays on unless EAS_ENABLED is false.
      BcApiData data = new BcApiData(encoded.getSKU(), Long.toString(encoded.getSerial()), encoded.getPayload(), !Boolean.FALSE.equals(encoded.getValue("EAS_ENABLED")));
      return BCManager.getGlobal().getObjectFactory().encode(data);
    }
    else {
      return null;
    }
  }

  public EPCDecoded decode(String epc) throws EncodingException {
    if (enabled && epc != null) {
      // The cache key is the exact input string, so "BC1" and "bc1" get separate entries.
      DefaultEPCDecoded decoded = (DefaultEPCDecoded) getCached(epc);
      if (decoded == null) {
        BcApiData data = BCManager.getGlobal().getObjectFactory().decode(epc);
        // The decoder's serial string is parsed as a long, so a non-numeric serial throws
        // NumberFormatException rather than EncodingException.
        decoded = (DefaultEPCDecoded) build(getName(), data.getEan(), data.getPayload(), Long.parseLong(data.getSerial()));
        // Stored under the same key that encode reads, so a decode followed by an encode keeps the
        // EAS flag.
        decoded.put("EAS_ENABLED", data.getEasActive());
        putInCache(epc, decoded);
      }
      return decoded;
    }
    else {
      return null;
    }
  }

  @Override
  public void decode(byte[] epc, EPCDecodedX decoded) throws EncodingException {
    if (enabled && epc != null && decoded != null) {
      // Converts the bytes with the platform default charset.
      EPCDecoded epcdec = decode(new String(epc));
      decoded.setSerial(epcdec.getSerial());
      decoded.setSKU(epcdec.getSKU().getBytes());
    }
  }

  @Override
  public boolean conforms(String epc) {
    // Accepts any string whose first two characters upper-case to 'B' and 'C', such as "bc12" or
    // "Bc12". A string shorter than two characters throws StringIndexOutOfBoundsException.
    return (Character.toUpperCase(epc.charAt(0)) == CHAR_HEADER[0] && Character.toUpperCase(epc.charAt(1)) == CHAR_HEADER[1])
        || (Character.toUpperCase(epc.charAt(0)) == CHAR_HEADER2[0] && Character.toUpperCase(epc.charAt(1)) == CHAR_HEADER2[1]);

  }

  public String encode(String sku) throws EncodingException {
    if (enabled && sku != null) {
      byte[] bb = new byte[8];
      sr.nextBytes(bb);
      // Reads 8 random bytes as a long and keeps the low 38 bits, so the serial lies in 0 to
      // 274877906943. The payload is null and EAS is off.
      BcApiData data = new BcApiData(sku, Long.toString((ByteUtil.getLong(bb, 0) & MASK_38BITS)), null, false);
      return BCManager.getGlobal().getObjectFactory().encode(data);
    }
    else {
      return null;
    }
  }

  @Override
  public EPCDecodedX buildx() {
    // Empty holder tagged BC, with a null SKU and serial -1, to be filled by decode(byte[],
    // EPCDecodedX).
    return new DefaultEPCDecodedX(TagEncoding.BC, null, -1);
  }

}
