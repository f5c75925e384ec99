/*
 * Builds a DeviceSpec from a JSON definition through the DEVICE_SPEC class factory alias and
 * checks the codes and the firmware version derived from it. A second test checks that a device's
 * antenna tree is present in its cache and that a repeated get returns the same instance.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectCache;

import org.junit.Test;

/** The description of a device and the cache of what is derived from it. */
public class DefaultDeviceSpecTest {

	@Test
	public void specFromItsCompactDefinition() {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("class", "DEVICE_SPEC");
		m.put("def", "{\"fname\":\"AdvanSafe\",\"fcode\":\"ADSF\",\"rel\":\"2\",\"series\":\"200\",\"code\":\"101001\",\"fwv\":\"1.4\",\"fwr\":\"7\"}");
		DeviceSpec spec = (DeviceSpec) ClassFactoryManager.getGlobal().getInstance(m);
		// From the def fields, fcode ADSF, rel 2 and series 200 join with dashes into ADSF-2-200;
		// the full compact code then adds the product revision, whose value this test does not
		// pin.
		assertEquals("ADSF-2-200", spec.getCompactCodeWithoutRevision());
		assertEquals("ADSF-2-200-" + spec.getCode().getProductRevision(), spec.getCompactCode());
		assertEquals("200", spec.getTechSeries());
		// fwv 1.4 and fwr 7 join into 1.4-7.
		assertEquals("1.4-7", spec.getFirmware().getCompleteVersion());
	}

	@Test
	public void antennaTreeIsBuiltOnceAndCached() {
		ApplicationName.setAppDeployDir("deploy/conf");
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(DeviceSupportTest.deviceConf("tower@20", SynchReadMode.class.getName()));
		ObjectCache cache = DeviceUtil.getCache(d);
		Object tree = cache.get(DefaultDeviceCache.ANTENNA_TREE);
		assertNotNull(tree);
		// assertSame rather than assertEquals, so a second get must return the cached object
		// instead of a rebuilt tree.
		assertSame(tree, cache.get(DefaultDeviceCache.ANTENNA_TREE));
	}
}
