/*
 * Boots the agent from a copy of the deploy tree in a temporary folder. connectors.xml is
 * rewritten to discover devices from aliases files, through a template resolver and a serial
 * discoverer, and the sim template's read mode is switched. A written aliases file declares one
 * M6eSerial reader on /dev/ttyS1 with antennas 1 and 2 and NXPEASAlarmReadMode as its default.
 * System properties place one tag on each antenna and mark the antenna-2 tag for EAS. The test
 * waits for the agent to start, then listens for TAG_ALARM events and expects an NXP_EAS alarm on
 * port 2.
 */
package com.welmevio.reader.impl.thingmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An M6e module on a serial port, found by the aliases-files discoverer (serial addresses), reads
 * from boot in the NXP EAS alarm mode: the simulated tag with its EAS bit set, on antenna 2,
 * raises the alarm there.
 */
public class M6eSerialDeviceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void theEASTagOfAntennaTwoRaisesTheAlarmFromBoot() throws Exception {
		// Entries are port-prefixed EPCs; the tag on port 2 is the one the next property names.
		System.setProperty("thingmagic.sim.tags", "1:E20000000000000000000001,2:E20000000000000000000002");
		System.setProperty("thingmagic.sim.eas", "E20000000000000000000002");
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		// The aliases-files initializer is replaced by a resolver plus a discoverer;
		// useAddressType true with the nested serial discoverer lets the /dev/ttyS1 address below
		// be found as a serial device.
		copy.replace("conf/META-INF/connectors.xml", "<initializer><class>com.welmevio.device.impl.AliasesFilesDeviceInitializer</class></initializer>",
				"<resolver><class>com.welmevio.impl.device.discovery.TemplateBasedDeviceResolver</class></resolver>"
				+ "<discoverer><class>com.welmevio.impl.device.discovery.AliasesFilesDeviceDiscoverer</class><useAddressType>true</useAddressType>"
				+ "<serial><class>com.welmevio.impl.device.discovery.SerialDeviceDiscoverer</class></serial></discoverer>");
		// Makes the sim template use the same read mode that the aliases file sets as its default.
		copy.replace("templates/systems/sim.xml", "AsynchReadMode", "NXPEASAlarmReadMode");
		copy.write("conf/sim/META-INF/devices/sim1.xml", "<aliases><m6e><class>com.welmevio.product.ADRD_M_150_M6E</class><id>m6e</id>"
				+ "<spec><class>DEVICE_SPEC</class><family>SIM</family><numericalCode>101001</numericalCode></spec>"
				+ "<reader><class>" + M6eSerial.class.getName() + "</class><ip>/dev/ttyS1</ip></reader><mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu>"
				+ "<antennas><antenna><class>com.welmevio.impl.model.DefaultAntenna</class><definition>1:0-0;0;0</definition></antenna>"
				+ "<antenna><class>com.welmevio.impl.model.DefaultAntenna</class><definition>2:0-0;0;0</definition></antenna></antennas>"
				+ "<readModes><readMode><class>com.welmevio.device.impl.NXPEASAlarmReadMode</class><default>true</default></readMode></readModes></m6e></aliases>");
		BlockingQueue<TagAlarmEvent> alarms = new LinkedBlockingQueue<TagAlarmEvent>();
		// Registered for TAG_ALARM only, so each event it gets is cast to TagAlarmEvent.
		EventListener l = e -> alarms.add((TagAlarmEvent) e);
		Start start = copy.start();
		// The start loop polls every 50 ms; the test's 60 second timeout bounds this wait if the
		// agent never reports started.
		try {
			while (!start.isStarted()) Thread.sleep(50);
			AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
			// Returns null if no alarm comes within 20 seconds, which the next assertion reports
			// as a failure.
			TagAlarmEvent alarm = alarms.poll(20, TimeUnit.SECONDS);
			assertNotNull("no NXP EAS alarm", alarm);
			assertEquals(AlarmEvent.AlarmType.NXP_EAS, alarm.getAlarmType());
			assertEquals(2, alarm.getAntennaPort());
		} finally {
			// Stopping in finally shuts the agent down even when an assertion fails.
			start.stop();
		}
	}
}
