/*
 * Declares what a connector offers: initConnector, sending a Sendable with a byte payload and
 * reporting success as a boolean, checking the connection, and getting or setting integer
 * parameters by int id.
 */
package com.welmevio.product.adpy;

import com.welmevio.spec.hid.Sendable;
import com.welmevio.spec.mcu.MCUException;

import java.io.IOException;

public interface ADPYConnector {

	void initConnector() throws IOException;
	
	boolean send(Sendable sendable, byte[] data) throws IOException;
	
	boolean isConnected(boolean loglev) throws IOException;
	
	void setParameter(int param, int val) throws IOException, MCUException;
	
	int getParameter(int param) throws IOException, MCUException ;
}
