/*
 * Device whose onInit, after the DeviceSupport steps, sets the reader's IP; both GPI trigger
 * factories return null.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;

public class ImpinjDevice extends DeviceSupport{

	@Override
	public void onInit() {
		super.onInit();

		getConfigurationHelper();
		reader.setIP(ip);
		
	}

	@Override
	protected ReadTrigger getGPITrigger(String id, int[] lines) {
		return null;
	}

	@Override
	protected ReadTrigger getGPITrigger(String id, ReadTriggerConf conf) {
		return null;
	}
}
