package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Both upgrade tools reach the module through a bridge on a loopback port; System.exit is turned into an exception. */
public class M6eFWUpgradeTest {

	/** Never printed: the runner waits until the tool has ended (and tried to exit) before the exit trap is lifted. */
	private static final String UNTIL_END = "\u0000";
	private static final String IMAGE = "M6E_MICRO-1.1.0.D3-2012-10-20-0114.sim";

	private ServerSocket bridge;
	private final List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());

	@Before
	public void setUp() throws Exception {
		bridge = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true)
					accepted.add(bridge.accept());
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		System.setSecurityManager(null);
		bridge.close();
	}

	private String address() {
		return "127.0.0.1:" + bridge.getLocalPort();
	}

	@Test
	public void fwUpgradeLoadsTheNamedImageThroughTheBridge() throws Exception {
		String out = ConsoleRunner.run("", UNTIL_END, 15000, () -> M6eFWUpgrade.main(new String[] { "tmr://" + address(), IMAGE }));
		assertTrue(out, out.contains("Reader current region. EU3"));
		assertTrue(out, out.contains("Sending: "));
		assertTrue(out, out.contains("Firmware upgraded successfully!"));
		assertTrue(out, !accepted.isEmpty());
	}

	@Test
	public void microFwUpgradeLoadsTheBundledImage() throws Exception {
		String out = ConsoleRunner.run("", UNTIL_END, 15000, () -> M6eMicroFWUpgrade.main(new String[] { address() }));
		assertTrue(out, out.contains("Upgrading firmware..."));
		assertTrue(out, out.contains("Firmware upgraded successfully!"));
		assertTrue(out, !accepted.isEmpty());
	}
}
