package com.welmevio.impl.hw.sensor;

import static org.junit.Assert.assertEquals;

import com.welmevio.os.io.SensorCalculation;

import org.junit.Test;

/** A sensor's raw reading to its measure through the BeanShell formula. */
public class BeanShellSensorCalculationTest {

	@Test
	public void theScriptFormulaGivesTheMeasureAndNoScriptPassesTheRawValue() {
		BeanShellSensorCalculation c = new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.OTHER,
				"getMeasure(raw){return raw*2.5*((287d+10d+75d)/287d);}");
		assertEquals(0.324, c.getMeasure(0.1), 0.001);
		assertEquals(0.1, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.OTHER).getMeasure(0.1), 0);
	}
}
