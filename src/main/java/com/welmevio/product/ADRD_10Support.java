/*
 * Narrows the 200-series device support: GPI triggers are built only from a position array, the
 * configuration-based variant always yields null, and the IP lookup repeats the parent's.
 */
package com.welmevio.product;

import com.welmevio.device.impl.trigger.ADRD_Series200_GPIStartStopTrigger;
import com.welmevio.device.impl.trigger.ADRD_Series200_GPITrigger;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.util.LogUtil;

public abstract class ADRD_10Support extends ADRD_200Support {

	@Override
	protected abstract String getGPIOType();

	@Override
	public void onInit() {
		super.onInit();

	}

	@Override
	protected ReadTrigger getGPITrigger(String id, int[] positions) {
		ReadTrigger ret = null;
		if ("ADRD_Series200_GPITrigger".equals(id)) {
			ret = new ADRD_Series200_GPITrigger(this, positions, true);
		} else if ("ADRD_Series200_GPIStartStopTrigger".equals(id)) {
			ret = new ADRD_Series200_GPIStartStopTrigger(this, positions, true);
		}
		return ret;
	}

	protected ReadTrigger getGPITrigger(String id, ReadTriggerConf conf) {
		return null;
	}

	/**
	 * Falls back to the ip field when there is no MCU or the network lookup throws. The failure is
	 * logged only when LogUtil.shouldLogWithTimeFrequency allows it, using a 600000 ms period
	 * keyed by class name and device ID.
	 */
	public String getIP() {
		if (mcu != null) {
			try {

				return mcu.getNetworkDevice().getNetwork().getAddress()
						.getHostAddress();
			} catch (Exception e) {
				if (LogUtil.shouldLogWithTimeFrequency(getClass().getName()
						+ "" + getID() + "OIP", 600000L)) {
					log.info("Device["
							+ getID()
							+ "] Cannot retrieve device IP. Are we running networkless? Error message: "
							+ e.getMessage());
					if (log.isDebugEnabled()) {
						log.error("", e);
					}
				}
			}
		}

		return ip;
	}

}
