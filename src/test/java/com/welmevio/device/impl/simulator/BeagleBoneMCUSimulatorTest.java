/*
 * Checks that the simulated MCU reports the current wall-clock time as its date-time parameter and
 * returns the time zone given in its init map.
 */
package com.welmevio.device.impl.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.mcu.MCUParam;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

public class BeagleBoneMCUSimulatorTest {

	@Test
	public void dateTimeIsNowAndTimeZoneComesFromTheSettings() throws Exception {
		BeagleBoneMCUSimulator mcu = new BeagleBoneMCUSimulator();
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("currentTimeZone", "UTC");
		mcu.init(conf);
		String now = (String) mcu.getParameter(MCUParam.MCU_DATETIME);
		// Parsing throws if the string does not match this pattern, and the ENGLISH locale keeps
		// the AM/PM marker readable whatever the host locale is.
		long t = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a", Locale.ENGLISH).parse(now).getTime();
		// A one-minute tolerance covers the gap between reading the parameter and this check, and
		// the raw string is the failure message.
		assertTrue(now, Math.abs(System.currentTimeMillis() - t) < 60000);
		assertEquals("UTC", mcu.getParameter(MCUParam.MCU_TIMEZONE));
	}
}
