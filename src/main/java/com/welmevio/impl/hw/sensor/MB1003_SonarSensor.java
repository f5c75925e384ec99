/*
 * Sonar sensor whose readings pass through convert unchanged, using inherited serial polling.
 */
package com.welmevio.impl.hw.sensor;

public class MB1003_SonarSensor extends MB_SonarSupport {
	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	@Override
	protected float convert(float measure) {
		return measure;
	}
}
