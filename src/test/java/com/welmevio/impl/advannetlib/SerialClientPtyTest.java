package com.welmevio.impl.advannetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.welmevio.agent.impl.service.SQLServiceTest;
import com.welmevio.spec.model.TagDataX;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/**
 * The connector's serial client writes each read to a serial port (a pseudo-terminal made in the JVM
 * through libc stands in for the device): the first configured port that opens is kept.
 */
public class SerialClientPtyTest {

	interface LibC extends Library {
		LibC INSTANCE = Native.load("c", LibC.class);

		int posix_openpt(int flags);

		int grantpt(int fd);

		int unlockpt(int fd);

		String ptsname(int fd);

		int read(int fd, byte[] buf, long n);

		int close(int fd);
	}

	@Test(timeout = 20000)
	public void aReadGoesOutOnTheSerialPortAsStxHexEtx() throws Exception {
		int master = LibC.INSTANCE.posix_openpt(2 | 0400); // O_RDWR | O_NOCTTY
		assertTrue(master >= 0 && LibC.INSTANCE.grantpt(master) == 0 && LibC.INSTANCE.unlockpt(master) == 0);
		String pty = LibC.INSTANCE.ptsname(master);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] b = new byte[64];
			int n;
			while ((n = LibC.INSTANCE.read(master, b, b.length)) > 0) {
				synchronized (got) {
					got.write(b, 0, n);
				}
			}
		});
		reader.setDaemon(true);
		reader.start();

		Map<String, Object> serial = new HashMap<String, Object>();
		serial.put("class", DefaultSerialClient.class.getName());
		serial.put("serialPort", "/dev/ttyNoSuchPort9," + pty);
		serial.put("baudrate", "115200");
		serial.put("stx", "0x01");
		serial.put("etx", "0x04");
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", TCPNIOSocketMultiClientAdvanNetLibConnector.class.getName());
		try (ServerSocket s = new ServerSocket(0)) {
			conf.put("port", String.valueOf(s.getLocalPort()));
		}
		conf.put("serialClient", serial);
		conf.put("clientThread", Map.of("class", TCPClientNIOSocketAdvanNetLibX.class.getName()));
		TCPNIOSocketMultiClientAdvanNetLibConnector connector = (TCPNIOSocketMultiClientAdvanNetLibConnector) ClassFactoryManager.getGlobal().getInstance(conf);

		// the port is opened by the scheduler; reads before that are dropped
		TagDataX tag = SQLServiceTest.tag("300833b2ddd9014000000001", 1);
		String frame;
		do {
			connector.process(tag);
			Thread.sleep(20);
			synchronized (got) {
				frame = new String(got.toByteArray(), StandardCharsets.US_ASCII);
			}
		} while (!frame.endsWith("\u0004"));
		LibC.INSTANCE.close(master);
		assertEquals("\u0001300833B2DDD9014000000001\u0004", frame.toUpperCase());
	}
}
