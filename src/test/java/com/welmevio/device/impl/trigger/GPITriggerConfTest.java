package com.welmevio.device.impl.trigger;

import static org.junit.Assert.assertEquals;

import com.welmevio.impl.model.DefaultReadTriggerConf;

import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class GPITriggerConfTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** A trigger saved with toXMap comes back with the same on time and trigger conf. */
	@Test
	public void savedTriggerKeepsItsOnTimeAndConf() throws Exception {
		DefaultReadTriggerConf conf = new DefaultReadTriggerConf();
		conf.fromJSON("{\"onTime\":1200,\"trigger\":[{\"gpi\":1,\"conf\":{\"antennas\":\"1,2\"}}]}");
		ADRD_Series200_GPITrigger t = new ADRD_Series200_GPITrigger(null, conf, true);
		Map m = t.toXMap();
		ADRD_Series200_GPITrigger copy = new ADRD_Series200_GPITrigger();
		copy.fromXMap(m);
		assertEquals(m, copy.toXMap());
		assertEquals(1200, copy.triggerConf.getOnTime());
	}
}
