package com.welmevio.reader.impl.impinj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.device.impl.SynchReadMode;
import com.welmevio.reader.impl.mux.NetworkRFIDMux;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.TagDataValueId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An Impinj device found through the discoverer reads its antennas 1:2 and 1:3 in a sequential
 * read mode with the reader's muxDevice set: each read first switches the mux to the antenna's
 * port (the stand-in logs it), and the reads of the LLRP peer on 127.0.0.2 reach the processor
 * with that port, in the order of the antennas.
 */
public class ImpinjMuxDeviceReadsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void eachReadSwitchesTheMuxToItsAntennasPort() throws Exception {
		DeployCopy copy = ImpinjDeviceReadsTest.impinjDeploy(tmp.getRoot().toPath(),
				"<muxDevice><class>" + NetworkRFIDMux.class.getName() + "</class><ip>127.0.0.3</ip></muxDevice>", "1:2,1:3", SynchReadMode.class.getName());
		copy.replace("templates/systems/sim.xml", "</deviceModes>", "<deviceMode><class>com.welmevio.conf.DefaultDeviceMode</class><id>m2</id>"
				+ "<readModes><readMode><class>" + SynchReadMode.class.getName() + "</class></readMode></readModes></deviceMode></deviceModes>");
		ImpinjSpeedwayTest.ReaderPeer peer = new ImpinjSpeedwayTest.ReaderPeer();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		Start start = copy.start();
		String muxes = null;
		try {
			while (muxes == null) {
				Inventory inv = DeployCopy.Seen.invs.poll(30, TimeUnit.SECONDS);
				assertNotNull("no read", inv);
				if ("imp1".equals(inv.getDeviceId()) && Inventory.Type.SYNCHRONOUS.equals(inv.getType())) {
					muxes = Arrays.toString(inv.getItems().get(ImpinjSpeedwayTest.EPC1).getFirst().getAllDataForId(TagDataValueId.MUX1));
				}
			}
		} finally {
			start.stop();
			peer.server.close();
			System.setOut(out);
		}
		assertEquals("[2, 3]", muxes);
		String s = log.toString();
		assertTrue("no switch to port 2, then 3", s.indexOf("switched to port 2") >= 0 && s.indexOf("switched to port 2") < s.indexOf("switched to port 3"));
	}
}
