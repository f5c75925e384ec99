/*
 * Checks StrayTagsCalibrator in three ways. A calibration on a FakeDevice that reads the given
 * EPCs returns them under EPC_LIST. A later calibration leaves an earlier result unchanged. A
 * calibrator written with toXMap and read back by XMLMarshallableUtil keeps its id. Results are
 * compared as sets, so order and duplicates in the list don't matter.
 */
package com.welmevio.device.impl.calibrator;

import static org.junit.Assert.assertEquals;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.spec.device.calibrator.CalibrationResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import net.ihg.util.ApplicationName;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class StrayTagsCalibratorTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	@Test
	public void synchronousCalibrationListsEveryEpcRead() throws Exception {
		StrayTagsCalibrator c = new StrayTagsCalibrator();
		// An empty option map is passed, so the calibrator runs with whatever defaults init
		// applies.
		c.init(new java.util.HashMap<String, Object>());
		CalibrationResult r = c.calibrate(FakeDevice.of("E1", "E2"), null);
		assertEquals(new HashSet<String>(Arrays.asList("E1", "E2")), new HashSet<String>((Collection<String>) r.get("EPC_LIST")));
	}

	@Test
	public void laterCalibrationLeavesAnEarlierResultAlone() throws Exception {
		StrayTagsCalibrator c = new StrayTagsCalibrator();
		c.init(new java.util.HashMap<String, Object>());
		CalibrationResult r = c.calibrate(FakeDevice.of("E1", "E2"), null);
		// The second call must neither reuse nor refill the first result, so r is checked again
		// afterwards.
		c.calibrate(FakeDevice.of("E3"), null);
		assertEquals(new HashSet<String>(Arrays.asList("E1", "E2")), new HashSet<String>((Collection<String>) r.get("EPC_LIST")));
	}

	@Test
	public void aCalibratorReadBackFromItsXMapKeepsItsId() throws Exception {
		StrayTagsCalibrator c = new StrayTagsCalibrator();
		// singletonMap cannot be changed, so init may only read from it.
		c.init(java.util.Collections.singletonMap("id", "stray"));
		// The id survives only if the map from toXMap carries it.
		assertEquals("stray", ((StrayTagsCalibrator) XMLMarshallableUtil.getObjectFromMap(c.toXMap())).getId());
	}
}
