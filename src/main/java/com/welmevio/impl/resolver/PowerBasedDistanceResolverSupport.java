/*
 * Adds three power settings read in onInit, minPowerThreshold, minPower and powerNoise, which
 * default to -61, -72 and 3 when unconfigured.
 */
package com.welmevio.impl.resolver;

import net.ihg.util.ConfigurationHelper;

public abstract class PowerBasedDistanceResolverSupport extends DistanceResolverSupport {

	protected double minPowerThreshold;
	
	protected double minPower;
	
	protected double powerNoise;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		minPowerThreshold = ch.getDouble("minPowerThreshold",-61);
		minPower = ch.getDouble("minPower",-72);
		powerNoise = ch.getDouble("powerNoise", 3d); 
	}
}
