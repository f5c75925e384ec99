/*
 * Implements the bus management contract by delegating to the bus client layer: connect reports
 * whether the client for that host and token is connected, and postMessage passes all six
 * arguments to the shared posting utility.
 */
package com.welmevio.product.adcl;

import com.welmevio.busclient.BusclientManager;
import com.welmevio.busclient.util.BusClientUtil;
import com.welmevio.spec.advancloud.ADCLBusManagement;

public class ADCLBusImpl implements ADCLBusManagement{

	public boolean connect(String host, String token) {
		return BusclientManager.getBusclient(host, token).getIsConnected();
	}

	public void postMessage(String host, String token, String fromid,
			String toid, String opid, String content) {
		BusClientUtil.postMessage(host, token, fromid, toid, opid, content);
	}

}
