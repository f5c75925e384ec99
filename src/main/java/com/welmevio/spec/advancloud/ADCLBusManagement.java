package com.welmevio.spec.advancloud;

/**
 * Connection to the cloud bus for one host and token.
 */
public interface ADCLBusManagement {
	public boolean connect(String host, String token);

	public void postMessage(String host, String token, String fromid, String toid, String opid, String content);
}
