/*
 * NXP EAS read mode bound to NXP_EAS_DISABLE, reporting false from getEnable so the EAS bit is
 * cleared.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.RFIDOperationMode;

public class NXPDisableEASReadMode extends NXPEASSetReadMode{

	public NXPDisableEASReadMode() {
		super(RFIDOperationMode.NXP_EAS_DISABLE);
	}
	
	@Override
	protected boolean getEnable() {
		return false;
	}
	
	@Override
	public void onInit() {
		super.onInit();

		getConfigurationHelper();
	}
}
