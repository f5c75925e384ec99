package com.welmevio.mcu.impl.linux;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** A Linux board's sensor keeps its id, the configured sensor type when no id is set, through its saved form. */
public class LinuxSensorFeatureTest {

	@Test
	public void aRestoredSensorKeepsItsId() throws Exception {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("sensorType", "SENSOR_VOLTAGE");
		LinuxSensorFeature saved = new LinuxSensorFeature();
		saved.init(conf);
		LinuxSensorFeature restored = new LinuxSensorFeature();
		restored.fromXMap(saved.toXMap());
		assertEquals("SENSOR_VOLTAGE", restored.getSensor().getId());
	}
}
