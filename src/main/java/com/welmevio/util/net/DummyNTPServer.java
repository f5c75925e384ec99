package com.welmevio.util.net;

/**
 * An NTP server or pool given by its address.
 */
public class DummyNTPServer implements NTPServer {

	private final String address;
	private final boolean pool;

	public DummyNTPServer(String address, boolean pool) {
		this.address = address;
		this.pool = pool;
	}

	public String getAddress() {
		return address;
	}

	public boolean isPool() {
		return pool;
	}

	public String toString() {
		return (pool ? "pool " : "server ") + address;
	}
}
