/*
 * Converts between Gen2 EPC data and GTIN96 objects in both directions, using one of two encodings
 * chosen by a boolean setting. onInit reads that setting once, so it must run before any
 * conversion; until then the flag stays false and the default encoding is used.
 */
package com.welmevio.impl.gs1;

import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.gs1.GS1ObjectFactory;
import com.welmevio.spec.gs1.GTIN96;
import com.welmevio.util.AssertUtil;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class DefaultGS1ObjectFactory extends InitializableBase implements GS1ObjectFactory {
	private static final ClassLog log = ClassLogFactory.getLog("[GS1]");
	
	/**
	 * Stays false unless configuration enables it, which selects DefaultGTIN96 in every method.
	 */
	private boolean useTagIngenierosEncoding;

	ThreadLocal<DefaultGTIN96> local = new ThreadLocal<DefaultGTIN96>() {
		protected DefaultGTIN96 initialValue() {
			return new DefaultGTIN96();
		}
	};

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// A missing setting yields false, keeping the default encoding.
		useTagIngenierosEncoding = ch.getBoolean("useTagIngenierosEncoding", false);
	}

	@Override
	public GTIN96 gtin96FromEPCGen2(String hexEPC) throws EncodingException {
		GTIN96 gtin;
		if (useTagIngenierosEncoding) {
			gtin = TagIngenierosGTIN96.fromEPCgen2(hexEPC);
		} else {
			gtin = DefaultGTIN96.fromEPCgen2(hexEPC);
		}
		if (log.isDebugEnabled()) {
			// The toString text is built only when debug logging is on.
			log.debug(gtin.toString());
		}
		return gtin;
	}

	@Override
	public GTIN96 gtin96FromEPCGen2(byte[] epc) throws EncodingException {
		if (useTagIngenierosEncoding) {
			// Byte-array input is handled only by the default encoding.
			return (GTIN96) AssertUtil.notImplemented();
		} else {
			DefaultGTIN96 gtin = new DefaultGTIN96();
			// Fills the newly created instance in place, so each call returns a separate object.
			DefaultGTIN96.loadEPCgen2(gtin, epc);
			return gtin;
		}
	}

	@Override
	public byte[] epcGen2FromGtin96(String ean, int companyLength, long serial, int filter) throws EncodingException {
		GTIN96 gtin;
		if (useTagIngenierosEncoding) {
			gtin = TagIngenierosGTIN96.fromParameters(ean, companyLength, serial, filter);
		} else {
			gtin = DefaultGTIN96.fromParameters(ean, companyLength, serial, filter);
		}
		// The bytes come from the GTIN96 built by whichever encoding the flag selected.
		return gtin.getEPC();
	}

}
