/*
 * Checks the measure BeanShellSensorCalculation makes from a raw value, and the error-code names
 * SensorUtil builds from a sensor's chip type.
 */
package com.welmevio.impl.hw.sensor;

import static org.junit.Assert.assertEquals;

import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.util.SensorUtil;

import org.junit.Test;

/** A sensor's raw reading to its measure through the BeanShell formula, and its error names. */
public class BeanShellSensorCalculationTest {

	@Test
	public void theScriptFormulaGivesTheMeasureAndNoScriptPassesTheRawValue() {
		BeanShellSensorCalculation c = new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.OTHER,
				"getMeasure(raw){return raw*2.5*((287d+10d+75d)/287d);}");
		// 0.1 × 2.5 = 0.25, and multiplied by 372/287 ≈ 1.2962 it gives about 0.3240.
		assertEquals(0.324, c.getMeasure(0.1), 0.001);
		assertEquals(0.1, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.OTHER).getMeasure(0.1), 0);
	}

	@Test
	public void errorCodesAreNamedByTheChipType() {
		Sensor s = new SensorImpl("temp", Sensor.SENSOR_TYPE.SENSOR_TEMPERATURE,
				new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___3_3V, "getMeasure(raw){return raw;}"));
		// Names join SENSOR_, the chip type and a suffix. Code 0 is OK, bit 4 has its own name,
		// and bit 1 falls to UNKNOWN_ERROR.
		assertEquals("SENSOR_TMP_LM60CIM3___3_3V_OK", SensorUtil.getStringErrorCode(s, 0));
		assertEquals("SENSOR_TMP_LM60CIM3___3_3V_ERROR_IO_PORT_IN_USE_OR_NOT_ENOUGH_PRIVILEGES", SensorUtil.getStringErrorCode(s, 1 << 4));
		assertEquals("SENSOR_TMP_LM60CIM3___3_3V_UNKNOWN_ERROR", SensorUtil.getStringErrorCode(s, 1 << 1));
	}
}
