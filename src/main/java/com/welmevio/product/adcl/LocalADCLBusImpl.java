/*
 * Implements the bus management contract without a network: connect returns true, and postMessage
 * only logs the host and message fields, showing the token as ***.
 */
package com.welmevio.product.adcl;

import com.welmevio.spec.advancloud.ADCLBusManagement;

import net.ihg.util.log.ClassLog;

public class LocalADCLBusImpl implements ADCLBusManagement{
	private static final ClassLog log = ClassLog.getClassLog("[ADVANCLOUD_LOCAL]");
	
	public boolean connect(String host, String token) {
		return true;
	}

	public void postMessage(String host, String token, String fromid,
			String toid, String opid, String content) {
		log.info("["+host+"@***] from: "+fromid+" to: "+toid+" op: "+opid+" content: "+ content);
	}

}
