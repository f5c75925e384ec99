/*
 * Checks how a virtual zone parses its semicolon-separated antennas string, and how it matches
 * antennas with and without a device id.
 */
package com.welmevio.impl.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DefaultVirtualZoneTest {

	@Test
	public void antennasListGivesPortsWithTheirMuxPortsForTheZoneDevice() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("id", "fitting");
		conf.put("deviceId", "d1");
		// "1" means port 1 with mux ports 0 and 0, "2-1-3" means port 2 with mux 1 and 3, and "x"
		// is expected to be left out, which gives the size of 2.
		conf.put("antennas", "1;2-1-3;x");
		DefaultVirtualZone z = new DefaultVirtualZone();
		z.init(conf);
		assertEquals(2, z.getAntennas().size());
		assertTrue(z.containsAntenna(2, 1, 3));
		assertTrue(z.containsAntenna(1, 0, 0));
		// Port 2 with no mux ports is not the entry 2-1-3.
		assertFalse(z.containsAntenna(2, 0, 0));
		assertTrue(z.containsAntenna("d1", 2, 1, 3));
		// The same antenna under another device id does not match, since the zone belongs to d1.
		assertFalse(z.containsAntenna("d2", 2, 1, 3));
	}
}
