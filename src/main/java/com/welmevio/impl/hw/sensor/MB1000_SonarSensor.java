package com.welmevio.impl.hw.sensor;

public class MB1000_SonarSensor extends MB_SonarSupport {
	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	/**
	 * Example: raw 100 with vcc 3.3 gives 1.289 V, then 131.5 in, then 334.1 cm.
	 */
	@Override
	protected float convert(float measure) {
		// raw reading is a fraction of vcc in 1/256 steps; 0.0098 V per inch
        float realMeasure = measure / 256f;
        realMeasure *= this.vcc;							// to volts
        realMeasure = (float) (realMeasure / 0.0098);		// volts to inches
        realMeasure = (float) (realMeasure * 2.54);			// inches to cm
		return realMeasure;
	}
}
