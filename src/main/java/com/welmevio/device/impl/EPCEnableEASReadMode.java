/*
 * Read mode for EPC_EAS_ENABLE: getEnable reports true, and alarmMaskHex falls back to "0x3008"
 * when the configuration gives none.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.RFIDOperationMode;

import net.ihg.util.ConfigurationHelper;

public class EPCEnableEASReadMode extends EPCSetReadModeNonEmbeddedOp {

	public EPCEnableEASReadMode() {
		super(RFIDOperationMode.EPC_EAS_ENABLE);
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		alarmMaskHex = ch.getString("alarmMaskHex", "0x3008");
	}
	
	protected boolean getEnable() {
		return true;
	}
}
