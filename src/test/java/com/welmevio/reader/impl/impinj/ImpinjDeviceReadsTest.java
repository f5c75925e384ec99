/*
 * Starts an agent from a copied deployment whose connectors.xml replaces the aliases-files
 * initializer with a template resolver and an address-typed aliases-files discoverer. An aliases
 * file adds device imp1, read through ImpinjSpeedway at 127.0.0.2. ImpinjSpeedwayTest's ReaderPeer
 * answers on that address. The test drains DeployCopy.Seen.invs until both reported EPCs arrive,
 * then checks that each came from its own antenna.
 */
package com.welmevio.reader.impl.impinj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent finds an Impinj device of its deploy folder through the aliases-files discoverer (the
 * Impinj resolver for ipv4 addresses) and reads it autonomously over LLRP: the reports of the
 * peer on 127.0.0.2 reach the processor with their antennas.
 */
public class ImpinjDeviceReadsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A deploy copy whose Impinj device imp1, found by the discoverer, has that reader part, antennas and read mode. */
	static DeployCopy impinjDeploy(Path root, String reader, String antennas, String readMode) throws Exception {
		DeployCopy copy = new DeployCopy(root);
		copy.replace("conf/META-INF/connectors.xml", "<initializer><class>com.welmevio.device.impl.AliasesFilesDeviceInitializer</class></initializer>",
				"<resolver><class>com.welmevio.impl.device.discovery.TemplateBasedDeviceResolver</class></resolver>"
				+ "<discoverer><class>com.welmevio.impl.device.discovery.AliasesFilesDeviceDiscoverer</class><useAddressType>true</useAddressType>"
				+ "<ipv4><class>com.welmevio.impl.device.discovery.ImpinjTCPDeviceDiscoverer</class></ipv4></discoverer>");
		// Each comma-separated entry becomes a DefaultAntenna whose definition is the entry
		// followed by -0;0;0, so "1:0,2:0" yields two antennas.
		String antennaList = "";
		for (String a : antennas.split(","))
			antennaList += "<antenna><class>com.welmevio.impl.model.DefaultAntenna</class><definition>" + a + "-0;0;0</definition></antenna>";
		// The reader ip must equal the peer's bind address. The reader argument is spliced inside
		// the reader element, so callers such as the mux test can add settings like muxDevice.
		copy.write("conf/imp/META-INF/devices/imp1.xml", "<aliases><imp1><class>com.welmevio.device.impl.ImpinjDevice</class><id>imp1</id><ip>127.0.0.2</ip>"
				+ "<spec><class>DEVICE_SPEC</class><family>SIM</family><numericalCode>101001</numericalCode></spec>"
				+ "<firmware><class>com.welmevio.spec.model.FirmwareInfo</class><version>1</version><revision>0</revision><code>0101001</code></firmware><forceSpec>true</forceSpec>"
				+ "<forceReadModes>true</forceReadModes><reader><class>" + ImpinjSpeedway.class.getName() + "</class><ip>127.0.0.2</ip><doNotSynchTime>true</doNotSynchTime>"
				+ reader + "</reader><antennas>" + antennaList + "</antennas>"
				+ "<readModes><readMode><class>" + readMode + "</class><default>true</default></readMode></readModes></imp1></aliases>");
		return copy;
	}

	@Test(timeout = 60000)
	public void autonomousReportsOfTwoAntennasReachTheProcessor() throws Exception {
		DeployCopy copy = impinjDeploy(tmp.getRoot().toPath(), "", "1:0,2:0", "com.welmevio.device.impl.AsynchReadMode");
		// The peer listens from its constructor on, before the agent starts, so the driver's first
		// connection finds it.
		ImpinjSpeedwayTest.ReaderPeer peer = new ImpinjSpeedwayTest.ReaderPeer();
		Start start = copy.start();
		try {
			Map<String, Integer> antennas = new TreeMap<String, Integer>();
			// Each wait is bounded to 30 seconds, and a null poll fails with the antennas gathered
			// so far. Inventories of other devices are skipped.
			while (antennas.size() < 2) {
				Inventory inv = DeployCopy.Seen.invs.poll(30, TimeUnit.SECONDS);
				assertNotNull("read " + antennas, inv);
				if (!"imp1".equals(inv.getDeviceId())) continue;
				for (ReadEvent r : inv.getItems().values()) {
					// The map is keyed by EPC, so a tag read again only overwrites its port, and
					// the loop ends once two distinct EPCs are seen.
					antennas.put(r.getEPC(), r.getFirst().getIntDataForId(TagDataValueId.ANTENNA_PORT));
				}
			}
			// TreeMap orders entries by EPC, which makes the string comparison stable.
			assertEquals("{" + ImpinjSpeedwayTest.EPC1 + "=1, " + ImpinjSpeedwayTest.EPC2 + "=2}", antennas.toString());
		} finally {
			start.stop();
			// Closing the server socket makes the peer's accept loop throw and end.
			peer.server.close();
		}
	}
}
