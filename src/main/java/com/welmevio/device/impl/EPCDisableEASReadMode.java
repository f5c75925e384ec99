/*
 * Read mode for EPC_EAS_DISABLE: getEnable reports false, and alarmMaskHex falls back to "0x0000"
 * when the configuration gives none.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.RFIDOperationMode;

import net.ihg.util.ConfigurationHelper;

public class EPCDisableEASReadMode extends EPCSetReadModeNonEmbeddedOp {

	public EPCDisableEASReadMode() {
		super(RFIDOperationMode.EPC_EAS_DISABLE);
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		alarmMaskHex = ch.getString("alarmMaskHex", "0x0000");
	}
	protected boolean getEnable() {
		return false;
	}
}
