package com.welmevio.util;

import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation.CHIP_TYPE;
import com.welmevio.spec.device.DeviceSpec;

/**
 * Conversions of the readers' analog sensor readings, and speaker settings. A reading is the
 * fraction (0..1) of the ADC reference voltage that the chip type names (1.8, 2.5 or 3.3 V).
 */
public class ADRDUtil {

	private static final int MIN_FREQ = 20;
	private static final int MAX_FREQ = 20000;

	private ADRDUtil() {
	}

	private static float reference(Sensor sensor) {
		String t = String.valueOf(sensor.getSensorCalculator().getType());
		if (t.endsWith("1_8V"))
			return 1.8f;
		if (t.endsWith("2_5V"))
			return 2.5f;
		return 3.3f;
	}

	/** LM60: 424 mV at 0 °C, 6.25 mV/°C. */
	public static float volts2degrees(float measure, Sensor sensor, DeviceSpec spec) {
		float v = measure * reference(sensor);
		return (v - 0.424f) / 0.00625f;
	}

	/** APDS-9007: logarithmic output, one decade of lux every 0.27 V (10 µA/decade into 27 kΩ). */
	public static float volts2lux(float measure, Sensor sensor, DeviceSpec spec) {
		float v = measure * reference(sensor);
		return (float) Math.pow(10, v / 0.27f);
	}

	/** HIH-5030 at 3.3 V: (V - 0.5) * 34.48 %RH; NaN outside 0.5..3.3 V. */
	public static float volts2rh(float measure, Sensor sensor, DeviceSpec spec) {
		float v = measure * 3.3f;
		if (v < 0.5f || v > 3.3f)
			return Float.NaN;
		return (v - 0.5f) * 34.48f;
	}

	/** Input voltage behind the board's divider: PoE 75k+10k over 287k, VCC 75k+10k over 27k. */
	public static float volts2Volts(float measure, Sensor sensor, DeviceSpec spec) {
		float v = measure * reference(sensor);
		Object t = sensor.getSensorCalculator().getType();
		if (CHIP_TYPE.VOLTAGE_POE_BAS40_04___1_8V.equals(t))
			return v * (287f + 10f + 75f) / 287f;
		if (CHIP_TYPE.VOLTAGE_VCC_BAS40_04___1_8V.equals(t))
			return v * (27f + 10f + 75f) / 27f;
		return v;
	}

	/** A speaker frequency in Hz (20..20000), or -1 when out of range. */
	public static int parseFreq(int freq) {
		return freq >= MIN_FREQ && freq <= MAX_FREQ ? freq : -1;
	}

	/** A speaker volume (0..100), or -1 when out of range or null. */
	public static int parseVolume(Integer volume) {
		return volume != null && volume >= 0 && volume <= 100 ? volume : -1;
	}
}
