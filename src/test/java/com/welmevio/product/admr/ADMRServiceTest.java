/*
 * Sends inventories through a MessageGeneratorProcessor whose HI_TAG messages go to an
 * ADMRService. The service is pointed at a loopback ServerSocket on a free port. One test checks
 * that the host receives hiTag XML with the EPC, an EAN and the location name. The other drops the
 * first connection and sends new inventories until the service connects again. hiTag reads each
 * connection only up to the first closing tag.
 */
package com.welmevio.product.admr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.reader.impl.inventory.MessageGeneratorProcessor;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventSetter;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.ReaderUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class ADMRServiceTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		// The agent's start normally sets this directory; the tests set it once for all cases.
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test(timeout = 20000)
	public void hiInventoryOfTheGeneratorReachesTheHostAsHiTagXml() throws Exception {
		// Port 0 picks a free port, and the backlog of 1 on loopback is enough for the single
		// client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			MessageGeneratorProcessor p = generator(server.getLocalPort());
			TagData td = ReaderUtil.createTagData("3035EA247C437CC0000003E8", System.currentTimeMillis(), 1, -50, 0, 0, 1, 0, 0, null, null);
			ReadEvent re = WelmevioObjectFactory.getGlobal().createReadEvent(td, "dev1", null);
			((ReadEventSetter) re).setLocatedData(WelmevioObjectFactory.getGlobal().createLocatedTagData(td, null, new Location(0, 0, 0, "A")));

			p.process(WelmevioObjectFactory.getGlobal().createInventory("dev1", List.of(re), Inventory.Type.SYNCHRONOUS, 100));

			try (Socket s = server.accept()) {
				String xml = hiTag(s);
				assertTrue(xml, xml.contains("<hiTag><time-stamp>"));
				// The location name A comes from the Location set on the read's located data.
				assertTrue(xml, xml.contains("<listEPC>3035EA247C437CC0000003E8</listEPC><listEAN>8030495691072</listEAN><vLocation>A</vLocation></hiTag>"));
			}
		}
	}

	/** The host drops the connection: the next hi inventories reach it on a new one. */
	@Test(timeout = 20000)
	public void aDroppedConnectionIsOpenedAgain() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			MessageGeneratorProcessor p = generator(server.getLocalPort());
			p.process(inventory(0));
			// The first inventory opens the service's connection; closing it at once is the drop
			// the service must recover from.
			server.accept().close();
			// With a 200 ms accept timeout, each round sends one more inventory until the service
			// reconnects, for at most 19 rounds.
			server.setSoTimeout(200);
			for (int i = 1; i < 20; i++) {
				p.process(inventory(i));
				try (Socket s = server.accept()) {
					String xml = hiTag(s);
					assertTrue(xml, xml.contains("<hiTag>"));
					// The first hiTag on a new connection is enough, so the test ends here.
					return;
				} catch (SocketTimeoutException e) {
					// not connected again yet
				}
			}
			fail("no new connection");
		}
	}

	/** A hi inventory generator whose ADMR service sends to the host on port. */
	private static MessageGeneratorProcessor generator(int port) {
		// The nested map for the service is built as the processor's service, in the same way as
		// the outer map.
		Map<String, Object> admr = new LinkedHashMap<String, Object>();
		admr.put("class", ADMRService.class.getName());
		admr.put("host", "localhost");
		admr.put("port", String.valueOf(port));
		Map<String, Object> conf = new LinkedHashMap<String, Object>();
		conf.put("class", MessageGeneratorProcessor.class.getName());
		// HI_TAG selects the hi inventory message that the ADMR service sends as hiTag XML.
		conf.put("inventoryTypeMsg", "HI_TAG");
		conf.put("service", admr);
		return (MessageGeneratorProcessor) ClassFactoryManager.getGlobal().getInstance(conf);
	}

	/** What the host reads up to the end of the first hiTag. */
	private static String hiTag(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		byte[] b = new byte[1024];
		// Reads 1 KB chunks until the text holds </hiTag> or the stream ends. A read of -1 at the
		// end of the stream stops the loop.
		for (int n; !sb.toString().contains("</hiTag>") && (n = in.read(b)) > 0;) {
			sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static Inventory inventory(int n) {
		// %09X pads n to nine hex digits, e.g. 10 gives 3035EA247C437CC00000000A, so each
		// inventory has its own 24-character EPC.
		TagData td = ReaderUtil.createTagData(String.format("3035EA247C437CC%09X", n), System.currentTimeMillis(), 1, -50, 0, 0, 1, 0, 0, null, null);
		return WelmevioObjectFactory.getGlobal().createInventory("dev1", List.of(WelmevioObjectFactory.getGlobal().createReadEvent(td, "dev1", null)), Inventory.Type.SYNCHRONOUS, 100);
	}
}
