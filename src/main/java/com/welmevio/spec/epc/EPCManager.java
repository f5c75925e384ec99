package com.welmevio.spec.epc;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.welmevio.impl.epc.BCEncodingFactory;
import com.welmevio.impl.epc.EPCBasedEASEncodingFactory;
import com.welmevio.impl.epc.EPCEncodingFactorySupport;
import com.welmevio.impl.epc.GS1EncodingFactory;
import com.welmevio.impl.epc.MRaynorEncodingFactory;

/**
 * Gives the encoding factory of each tag encoding. Each factory is named after its encoding in
 * lower case ("gtin96", "bc", "mraynor", "eas"), the type its decoded EPCs carry.
 */
public class EPCManager {

	private static final EPCManager global = new EPCManager();

	private final Map<TagEncoding, EPCEncodingFactory> factories = new EnumMap<>(TagEncoding.class);

	private EPCManager() {
		register(TagEncoding.GTIN96, new GS1EncodingFactory());
		register(TagEncoding.BC, new BCEncodingFactory());
		register(TagEncoding.MRAYNOR, new MRaynorEncodingFactory());
		register(TagEncoding.EAS, new EPCBasedEASEncodingFactory());
	}

	private void register(TagEncoding encoding, EPCEncodingFactorySupport factory) {
		Map<String, Object> conf = new HashMap<>();
		conf.put("name", encoding.name().toLowerCase());
		factory.init(conf);
		factories.put(encoding, factory);
	}

	public static EPCManager getGlobal() {
		return global;
	}

	/** The factory of the encoding, or null for AUTO, which has none of its own. */
	public EPCEncodingFactory getEncodingFactory(TagEncoding encoding) {
		return factories.get(encoding);
	}
}
