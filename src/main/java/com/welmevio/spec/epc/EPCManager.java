package com.welmevio.spec.epc;

import java.util.EnumMap;
import java.util.Map;

import com.welmevio.impl.epc.BCEncodingFactory;
import com.welmevio.impl.epc.GS1EncodingFactory;

/** Gives the encoding factory of each tag encoding. */
public class EPCManager {

	private static final EPCManager global = new EPCManager();

	private final Map<TagEncoding, EPCEncodingFactory> factories = new EnumMap<>(TagEncoding.class);

	private EPCManager() {
		factories.put(TagEncoding.GTIN96, new GS1EncodingFactory());
		factories.put(TagEncoding.BC, new BCEncodingFactory());
	}

	public static EPCManager getGlobal() {
		return global;
	}

	/** The factory of the encoding, or null for AUTO, which has none of its own. */
	public EPCEncodingFactory getEncodingFactory(TagEncoding encoding) {
		return factories.get(encoding);
	}
}
