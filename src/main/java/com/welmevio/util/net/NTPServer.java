package com.welmevio.util.net;

/**
 * An NTP time source: a server or a pool.
 */
public interface NTPServer {

	String getAddress();

	boolean isPool();
}
