package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.DefaultDeviceEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.MessageUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvanNet3177ClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/** A message as the agent's data stream frames it. */
	private static byte[] frame() throws Exception {
		DefaultDeviceEvent e = new DefaultDeviceEvent();
		e.setType(DeviceEvent.EventType.DEVICE_START);
		e.setDeviceId("d1");
		byte[] body = MessageUtil.toByteArray(e.getMessage());
		String head = "ADVANNET/1.0 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-length: " + body.length + "\r\n\r\n";
		byte[] b = new byte[head.length() + body.length];
		System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, b, 0, head.length());
		System.arraycopy(body, 0, b, head.length(), body.length);
		return b;
	}

	@Test
	public void readsEachFramedMessageFromTheStreamPortGiven() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread agent = new Thread(() -> {
				try (Socket s = ss.accept(); OutputStream os = s.getOutputStream()) {
					for (int i = 0; i < 3; i++)
						os.write(frame());
					os.flush();
					Thread.sleep(3000);
				} catch (Exception e) {
					// the client went away
				}
			});
			agent.setDaemon(true);
			agent.start();
			String port = String.valueOf(ss.getLocalPort());
			String out = ConsoleRunner.run("", "Received Event type", 10000, () -> {
				try {
					AdvanNet3177Client.main(new String[] { "-h", "127.0.0.1", "-p", port, "-d" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertTrue(out, out.contains("[127.0.0.1] connection established."));
			assertTrue(out, out.contains("Received Event type"));
		}
	}

	@Test
	public void validatesACapturedStreamFile() throws Exception {
		File f = tmp.newFile("stream.bin");
		byte[] one = frame();
		byte[] two = new byte[one.length * 2];
		System.arraycopy(one, 0, two, 0, one.length);
		System.arraycopy(one, 0, two, one.length, one.length);
		Files.write(f.toPath(), two);
		String out = ConsoleRunner.run("", "VALIDATED", 10000, () -> {
			try {
				AdvanNet3177Client.main(new String[] { "-y", f.getAbsolutePath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.contains("Validated message 2"));
		assertEquals(-1, out.indexOf("Validated message 3"));
	}
}
