package com.welmevio.impl.device.discovery;

import static org.junit.Assert.assertEquals;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_AR;
import com.welmevio.impl.device.discovery.lantronix.XPort;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.device.discovery.WelmevioDiscoveryProtocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ihg.util.ApplicationName;

import org.junit.After;
import org.junit.Test;

/**
 * A module at a known address: series 50 is an XPort with placeholder firmware; series 100 is a
 * MatchPort AR whose firmware is asked to the MCU behind it, a peer on the module's tunnel port
 * (fixed by the protocol) of loopback.
 */
public class LantronixTCPDeviceDiscovererTest {

	private final ExecutorService peer = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		peer.shutdownNow();
	}

	private static DefaultDeviceSpec spec(String series) {
		DefaultDeviceSpec spec = new DefaultDeviceSpec();
		spec.init(Collections.singletonMap("def", "{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"" + series + "\",\"code\":\"0091202\"}"));
		return spec;
	}

	@Test(timeout = 20000)
	public void moduleModelFromSpecAndFirmwareFromTheMcu() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		LantronixTCPDeviceDiscoverer dd = new LantronixTCPDeviceDiscoverer();
		dd.init(new HashMap<String, Object>());

		NetworkDevice xport = dd.getNetworkDevice("127.0.0.1", true, spec("50"));
		assertEquals(XPort.class, xport.getClass());
		assertEquals(0, xport.getFirmwareInfo().getFirmwareVersion());

		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WelmevioDiscoveryProtocol.TCP_PORT));
			peer.submit(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					// the flush run, then the request, which ends with its CRC
					int b, last = 0;
					while ((b = in.read()) != -1 && !(last == 0x1D && b == 0xFF)) last = b;
					OutputStream out = s.getOutputStream();
					// header, length, opcode, status, code 09 12 02, version 3, revision 7, CRC
					out.write(new byte[] { (byte) 0xFF, 5, (byte) 0xF0, 0, 0, 0x09, 0x12, 0x02, 3, 7, 0, 0 });
					out.flush();
					in.read();
				}
				return null;
			});
			NetworkDevice nd = dd.getNetworkDevice("127.0.0.1", true, spec("100"));
			assertEquals(MatchPort_AR.class, nd.getClass());
			assertEquals("091202", nd.getFirmwareInfo().getWelmevioCode());
			assertEquals(3, nd.getFirmwareInfo().getFirmwareVersion());
			assertEquals(7, nd.getFirmwareInfo().getFirmwareRevision());
		}
	}
}
