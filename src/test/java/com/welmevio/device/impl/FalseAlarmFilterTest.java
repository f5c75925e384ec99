/*
 * Checks the anti-repeat filter of FalseAlarmFilter: applyADFilter returns false while a tag
 * should still alarm and true once it is filtered out. Each test builds an enabled filter from an
 * option map whose state file lies in a fresh temporary folder. It then feeds DefaultTagData with
 * hand-set timestamps, so time passes without any waiting.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.impl.model.DefaultTagData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The anti-repeat filter: a tag alarms while its light lasts, then stays quiet. */
public class FalseAlarmFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A filter on, keeping its state in tmp. */
	private FalseAlarmFilter filter() throws Exception {
		// The relative path resolves against the working directory, and it is set before the
		// filter is made.
		ApplicationName.setAppDeployDir("deploy/conf");
		FalseAlarmFilter f = new FalseAlarmFilter();
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("enableADFilter", "true");
		// newFile creates an empty file, and the filter keeps its state there, inside this test's
		// own folder.
		m.put("adStateFileName", tmp.newFile("adfilter.bin").getAbsolutePath());
		f.fromXMap(m);
		return f;
	}

	@Test
	public void tagAlarmsThenIsFilteredOut() throws Exception {
		FalseAlarmFilter f = filter();
		byte[] epc = HexStringX.getArrayFromHexString("3008AB000000000000000001");
		// Only the tags' own timestamps count here: t + 30000 ms is still inside the light time,
		// and t + 90000 ms is past it.
		long t = System.currentTimeMillis();
		assertFalse("first read alarms", f.applyADFilter(new DefaultTagData(epc, t, 1, 2300, 0, 0, 1, 0, 0, null, null)));
		assertFalse("still in its light time", f.applyADFilter(new DefaultTagData(epc, t + 30000, 1, 2300, 0, 0, 1, 0, 0, null, null)));
		assertTrue("seen again after it", f.applyADFilter(new DefaultTagData(epc, t + 90000, 1, 2300, 0, 0, 1, 0, 0, null, null)));
	}

	@Test
	public void savedFilterIsStillOnWhenReloaded() throws Exception {
		FalseAlarmFilter f = filter();
		Map saved = f.toXMap();
		// Points the reloaded filter at the same state file that filter() created under the
		// temporary root.
		saved.put("adStateFileName", new File(tmp.getRoot(), "adfilter.bin").getAbsolutePath());
		FalseAlarmFilter g = new FalseAlarmFilter();
		g.fromXMap(saved);
		byte[] epc = HexStringX.getArrayFromHexString("3008AB000000000000000002");
		long t = System.currentTimeMillis();
		assertFalse("first read alarms", g.applyADFilter(new DefaultTagData(epc, t, 1, 2300, 0, 0, 1, 0, 0, null, null)));
		assertTrue("filtered after its light time", g.applyADFilter(new DefaultTagData(epc, t + 90000, 1, 2300, 0, 0, 1, 0, 0, null, null)));
	}
}
