package com.welmevio.busclient.util;

import com.welmevio.busclient.BusclientManager;

import java.io.IOException;

/**
 * Posting to the cloud message bus.
 */
public class BusClientUtil {

	/** Posts the message; a failure is thrown as an unchecked exception. */
	public static void postMessage(String host, String token, String fromid, String toid, String opid, String content) {
		try {
			BusclientManager.getBusclient(host, token).post(fromid, toid, opid, content);
		} catch (IOException e) {
			throw new RuntimeException("Unable to post " + opid + " to " + host + ": " + e.getMessage(), e);
		}
	}
}
