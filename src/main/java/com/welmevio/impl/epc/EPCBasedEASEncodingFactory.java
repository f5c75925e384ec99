/*
 * Packs a numeric SKU and a serial into a fixed bit layout and prints it as hex: serial in bits
 * 0–35 and SKU in bits 36–79. Decoding also reads bits 80–95 as an EAS portion. Decoded records
 * are cached by their hex string. conforms ignores its input and returns a global configuration
 * flag, so when that flag is on this factory accepts every EPC. onInit must run first to set
 * epcLength, which sizes the BitSet and the hex output.
 */
package com.welmevio.impl.epc;

import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EncodingException;
import com.welmevio.util.BitUtil;
import com.welmevio.util.ByteUtil;

import java.security.SecureRandom;
import java.util.BitSet;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;

public class EPCBasedEASEncodingFactory extends EPCEncodingFactorySupport {
  /**
   * Read once at class load from the global configuration and false by default; it is shared by
   * all instances.
   */
  private static final boolean ENABLED = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.epc.EPCBasedEASEncoding.Enabled", "com.welmevio.epc.EPCBasedEASEncoding.Enabled", false);
  private int epcLength;
  private String easEnabled;
  private String easDisabled;

  private static SecureRandom sr = new SecureRandom();

  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = getConfigurationHelper();
    // Total EPC size in bits, 96 by default, which matches the highest bit range used, 80–95.
    epcLength = ch.getInt("epcLength", 96);
    easEnabled = ch.getString("easEnabled", "0000");
    easDisabled = ch.getString("easDisabled", "0050");
  }

  public String encode(EPCDecoded encoded) throws EncodingException {
    try {
      BitSet bs = new BitSet(epcLength);
      bs.set(0, epcLength / 8 - 1, false);

      // The SKU is parsed as a decimal long, so a non-numeric SKU fails and is rethrown as
      // EncodingException.
      BitUtil.bitSetOr(bs, BitUtil.fromLong(Long.parseLong(encoded.getSKU())), 36, 79);
      BitUtil.bitSetOr(bs, BitUtil.fromLong(Long.valueOf(encoded.getSerial())), 0, 35);

      return BitUtil.toHexString(bs, 0, epcLength);
    }
    catch (Exception e) {
      // Every failure is wrapped into EncodingException, which keeps only the original message.
      throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
    }
  }

  public EPCDecoded decode(String hexEPC) throws EncodingException {
    if (ObjectHelper.isVoid(hexEPC)) {
      return null;
    }
    else {
      DefaultEPCDecoded decoded = (DefaultEPCDecoded) getCached(hexEPC);
      if (decoded == null) {
        try {
          BitSet epc = BitUtil.fromHexString(hexEPC);
          // The value of bits 80–95 is kept as a decimal string under EPCEAS_PORTION.
          long epcEas = BitUtil.toLong(epc, 80, 95);
          long gtin = BitUtil.toLong(epc, 36, 79);
          long serial = BitUtil.toLong(epc, 0, 35);

          // The SKU comes back through Long.toString, so leading zeros are lost: "00012345678905"
          // decodes as "12345678905".
          decoded = new DefaultEPCDecoded(getName(), Long.toString(gtin), null, serial);
          decoded.put("EPCEAS_PORTION", Long.toString(epcEas));
        }
        catch (Exception e) {
          throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
        }
      }
      // Runs on cache hits as well, so it stores the same entry again.
      putInCache(hexEPC, decoded);
      return decoded;
    }
  }

  @Override
  public boolean conforms(String epc) {
    // The EPC is not examined.
    return ENABLED;
  }

  public String encode(String sku) throws EncodingException {
    try {
      BitSet bs = new BitSet(epcLength);
      bs.set(0, epcLength / 8 - 1, false);

      BitUtil.bitSetOr(bs, BitUtil.fromLong(Long.parseLong(sku)), 36, 79);
      byte[] bb = new byte[8];
      sr.nextBytes(bb);
      // A random 64-bit value is combined into the serial range, bits 0–35.
      BitUtil.bitSetOr(bs, BitUtil.fromLong(ByteUtil.getLong(bb, 0)), 0, 35);

      return BitUtil.toHexString(bs, 0, epcLength);
    }
    catch (Exception e) {
      throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
    }
  }

}
