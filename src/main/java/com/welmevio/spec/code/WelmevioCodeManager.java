package com.welmevio.spec.code;

import java.util.HashMap;
import java.util.Map;

import com.welmevio.impl.code.WelmevioCodeFactory_V0;

/**
 * Gives the code factory for a product code. A 7 character code starts with its code version;
 * a 6 character code is version 0. A version with no factory of its own goes to the version 0
 * factory, which rejects it.
 */
public class WelmevioCodeManager {

	private static final WelmevioCodeManager global = new WelmevioCodeManager();

	private final Map<Integer, WelmevioCodeFactory> factories = new HashMap<>();
	private final WelmevioCodeFactory defaultFactory = new WelmevioCodeFactory_V0();

	private WelmevioCodeManager() {
		factories.put(0, defaultFactory);
	}

	public static WelmevioCodeManager getGlobal() {
		return global;
	}

	public WelmevioCodeFactory getFactoryForCode(String code) {
		int version = 0;
		if (code != null && code.length() == 7 && Character.isDigit(code.charAt(0))) {
			version = code.charAt(0) - '0';
		}
		WelmevioCodeFactory f = factories.get(version);
		return f != null ? f : defaultFactory;
	}
}
