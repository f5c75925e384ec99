/*
 * Keeps one Busclient per host and token pair, keyed on both joined by a newline, so equal pairs
 * share one client and its connected flag; the method is synchronized because the map is shared.
 */
package com.welmevio.busclient;

import java.util.HashMap;
import java.util.Map;

/**
 * One bus client per host and token.
 */
public class BusclientManager {

	private static final Map<String, Busclient> clients = new HashMap<String, Busclient>();

	public static synchronized Busclient getBusclient(String host, String token) {
		String key = host + "\n" + token;
		Busclient c = clients.get(key);
		if (c == null) {
			c = new Busclient(host, token);
			clients.put(key, c);
		}
		return c;
	}
}
