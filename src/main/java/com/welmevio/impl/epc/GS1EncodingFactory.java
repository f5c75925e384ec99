/*
 * Converts SGTIN-96 EPCs through the object factory of the global GS1Manager. decode(String)
 * builds a DefaultEPCDecoded carrying COMPANY_LENGTH, FILTER and an sgtin-96 URI and caches it
 * under the hex string. encode(EPCDecoded) needs COMPANY_LENGTH and FILTER, so a record from
 * decode can be encoded again. The byte-array decode caches GTIN96 objects in the expiring
 * byte-keyed cache and fills a reusable DefaultEPCDecodedX in place. encode(String) always throws,
 * because a bare SKU does not give the company prefix length.
 */
package com.welmevio.impl.epc;

import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.gs1.GS1Manager;
import com.welmevio.spec.gs1.GTIN96;
import com.welmevio.util.AssertUtil;

import net.ihg.util.HexStringX;

public class GS1EncodingFactory extends EPCEncodingFactorySupport {

  private static final byte[] SGTIN96_URI_HEADER = "urn:epc:tag:sgtin-96:".getBytes();

  public GS1EncodingFactory() {
    super();
  }

  public String encode(EPCDecoded encoded) throws EncodingException {
    if (encoded != null) {
      // COMPANY_LENGTH and FILTER are read from the record's extra values, which decode(String)
      // sets.
      byte[] bb = GS1Manager.getGlobal().getObjectFactory().epcGen2FromGtin96(encoded.getSKU(), (Integer) encoded.getValue("COMPANY_LENGTH")
          , Long.valueOf(encoded.getSerial()), (Integer) encoded.getValue("FILTER")
      );
      return HexStringX.printHex(bb);
    }
    else {
      return null;
    }
  }

  public EPCDecoded decode(String epc) throws EncodingException {
    if (epc != null) {
      DefaultEPCDecoded decoded = (DefaultEPCDecoded) getCached(epc);
      if (decoded == null) {
        GTIN96 gtin = GS1Manager.getGlobal().getObjectFactory().gtin96FromEPCGen2(epc);
        decoded = (DefaultEPCDecoded) build(getName(), gtin.getGTIN14(), null, gtin.getSerialNumber());
        // Stores the number of characters in the company prefix, for example 7 for "0614141".
        decoded.put("COMPANY_LENGTH", gtin.getCompanyPrefix().length());
        decoded.put("FILTER", gtin.getFilter().getValue());
        // Example: filter 3, prefix 0614141, item 812345 and serial 6789 give
        // "urn:epc:tag:sgtin-96:3.0614141.812345.6789".
        decoded.put("URI"
            , "urn:epc:tag:sgtin-96:"
                + gtin.getFilter().getValue() + "."
                + gtin.getCompanyPrefix() + "."
                + gtin.getItemReference() + "."
                + gtin.getSerialNumber()
            );
        putInCache(epc, decoded);
      }
      return decoded;
    }
    else {
      return null;
    }
  }

  @Override
  public boolean conforms(String epc) {
    // A case-sensitive match of the first two characters against GTIN96.CHAR_HEADER; a shorter
    // string throws.
    return epc.charAt(0) == GTIN96.CHAR_HEADER[0] && epc.charAt(1) == GTIN96.CHAR_HEADER[1];
  }

  @Override
  public boolean conforms(byte[] epc) {
    // Only the first byte is checked; it must be ASCII '0'.
    return epc[0] == '0';
  }

  @Override
  public void decode(byte[] epc, EPCDecodedX decoded) throws EncodingException {
    AssertUtil.assertNotNull(epc, decoded);
    // On a hit within the 120-second lifetime, parsing is skipped.
    GTIN96 gtin = (GTIN96) getCachedX(epc);
    if (gtin == null) { 
      gtin = GS1Manager.getGlobal().getObjectFactory().gtin96FromEPCGen2(epc);
      putInCacheX(epc, gtin);
    }
    decoded.setSerial(gtin.getSerialNumber());
    decoded.setSKU(gtin.getGTIN14ByteArray());
    // Writes into the holder's uri array the same URI text that decode(String) builds.
    decoded.setURI(SGTIN96_URI_HEADER, gtin.getFilter().getValue(),
        gtin.getCompanyPrefixByteArray(),
        gtin.getItemReferenceByteArray(),
        gtin.getSerialNumber()
        );
  }

  @Override
  public EPCDecodedX buildx() {
    // Empty holder tagged GTIN96, with a null SKU and serial -1.
    return new DefaultEPCDecodedX(TagEncoding.GTIN96, null, -1);
  }

  public String encode(String sku) throws EncodingException {
    // Always throws RuntimeException, not EncodingException.
    throw new RuntimeException("NOT_IMPLEMENTED: this is not available in SGTIN96, company length missing");
  }

}
