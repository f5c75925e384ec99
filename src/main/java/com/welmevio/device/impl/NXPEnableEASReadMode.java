/*
 * Fixes the EAS mode to NXP_EAS_ENABLE and returns true, so the worker always sets the EAS bit.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.RFIDOperationMode;

public class NXPEnableEASReadMode extends NXPEASSetReadMode {

	public NXPEnableEASReadMode() {
		super(RFIDOperationMode.NXP_EAS_ENABLE);
	}

	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	protected boolean getEnable() {
		return true;
	}
}
