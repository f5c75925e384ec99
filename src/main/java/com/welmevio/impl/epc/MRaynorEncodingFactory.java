/*
 * Converts between an EPC string and a decoded SKU using a configured header prefix. onInit must
 * run first, since it loads the header and the passNonConforming flag that encode, decode and
 * conforms read. encode appends the SKU to the header. decode strips the header when the EPC
 * starts with it and the rest parses as an int, and caches each result under the input string.
 */
package com.welmevio.impl.epc;

import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EncodingException;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;

public class MRaynorEncodingFactory extends EPCEncodingFactorySupport {
	private int epcBitLength;
	private String header;
	private boolean passNonConforming;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		epcBitLength = ch.getInt("epcLength", 96);
		header = ch.getString("header", "00000000000000000000");
		passNonConforming = ch.getBoolean("passNonConforming", true);
	}

	public String encode(EPCDecoded encoded) throws EncodingException {
		try {
			String epc = header;
			epc += encoded.getSKU();
			return epc;
		} catch (Exception e) {
			throw new EncodingException("UNKNOWN EXCEPTION: " + e.getMessage());
		}
	}

	@Override
	public EPCDecoded decode(String hexEPC) throws EncodingException {
		if (ObjectHelper.isVoid(hexEPC)) {
			return null;
		}
		DefaultEPCDecoded decoded = (DefaultEPCDecoded)getCached(hexEPC);
		if(decoded==null){
			if (conforms(hexEPC)) {
				try {
					// With the default 20-character header, twenty zeros followed by 12345 yield
					// 12345; the parse only validates, and its value is not kept.
					String tmp = hexEPC.substring(header.length());
					Integer.parseInt(tmp);
					decoded = new DefaultEPCDecoded(getName(),tmp,null,0);
				} catch(NumberFormatException e){
					// When this is false, decoded stays null, and that null is passed to
					// putInCache and returned.
					if(passNonConforming){
						decoded = new DefaultEPCDecoded(getName(),hexEPC,null,0);	
					}
				} catch (Exception e) {
					throw new EncodingException("UNKNOWN EXCEPTION: "
							+ e.getMessage());
				}
			} else {
				decoded = new DefaultEPCDecoded(getName(),hexEPC,null,0);
			}
		}
		putInCache(hexEPC, decoded);
		return decoded;
	}

	public boolean conforms(String epc) {
		return epc.startsWith(header);
	}
}
