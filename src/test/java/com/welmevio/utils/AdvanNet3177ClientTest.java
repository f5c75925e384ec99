/*
 * Tests AdvanNet3177Client through its main method, run by ConsoleRunner. A local server thread
 * plays the agent's data stream and sends framed XML reads; the test checks the console output for
 * the connection and the read count. It also validates a captured stream file of two frames and
 * one with a broken body.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		// Sets the deploy folder once, before any test in the class runs.
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/** A frame as the agent's data stream writes it: headers, then the body (none for the first frame). */
	private static byte[] frame(String body) {
		// Content-Length is the body's character count, which equals its byte count in US-ASCII.
		// Only a non-empty body is followed by a blank line.
		return ("ADVANNET/1.1\r\nContent-Length:" + body.length() + "\r\nContent-Type:text/xml\r\n\r\n" + body
				+ (body.isEmpty() ? "" : "\r\n\r\n")).getBytes(StandardCharsets.US_ASCII);
	}

	/** A tag read as the XML encoder's TAG_READ template writes it. */
	private static byte[] read(String epc) {
		return frame("<event><class>TAG_READ</class><ts>1</ts><advannetId>a1</advannetId><deviceId>sim1</deviceId><tag><class>TAG_DATA</class>"
				+ "<reader>sim1</reader><epc>" + epc + "</epc><decoded></decoded><ts>1</ts><rssi>-70</rssi><phase>0</phase><antenna>1</antenna>"
				+ "<mux1>2</mux1><mux2>0</mux2><freq>0</freq><gpi>{0:0:0:0}</gpi><readCount>1</readCount><locTs></locTs></tag></event>");
	}

	@Test
	public void readsEachFramedMessageFromTheStreamPortGiven() throws Exception {
		// Listens on a free loopback port with a backlog of 1.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Sends an empty frame, then three reads with distinct EPCs. It keeps the socket open
			// for 3 s so the client can read everything before the connection closes.
			Thread agent = new Thread(() -> {
				try (Socket s = ss.accept(); OutputStream os = s.getOutputStream()) {
					os.write(frame(""));
					for (int i = 0; i < 3; i++)
						os.write(read("E2000000000000000000000" + i));
					os.flush();
					Thread.sleep(3000);
				} catch (Exception e) {
					// the client went away
				}
			});
			// Being a daemon, the thread does not keep the JVM alive after the test.
			agent.setDaemon(true);
			agent.start();
			String port = String.valueOf(ss.getLocalPort());
			// Gives no console input and waits up to 10000 for the read count of 3 to appear in
			// the output.
			String out = ConsoleRunner.run("", "Total reads so far: 3", 10000, () -> {
				try {
					AdvanNet3177Client.main(new String[] { "-h", "127.0.0.1", "-p", port, "-d" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertTrue(out, out.contains("[127.0.0.1] connection established."));
			assertTrue(out, out.contains("Received Inventory. Total reads so far: 3"));
		}
	}

	@Test
	public void validatesACapturedStreamFileAndRefusesABrokenOne() throws Exception {
		File f = tmp.newFile("stream.bin");
		byte[] one = read("E20000000000000000000001");
		// Two copies of the same framed read, back to back.
		byte[] two = new byte[one.length * 2];
		System.arraycopy(one, 0, two, 0, one.length);
		System.arraycopy(one, 0, two, one.length, one.length);
		Files.write(f.toPath(), two);
		String out = validate(f);
		assertTrue(out, out.contains("Validated message 2"));
		// Exactly two messages are validated, with no third from leftover bytes.
		assertEquals(-1, out.indexOf("Validated message 3"));
		assertTrue(out, out.contains("=========== VALIDATED"));

		// A frame whose body stops after the class element.
		Files.write(f.toPath(), frame("<event><class>TAG_READ</class>"));
		out = validate(f);
		assertTrue(out, out.contains("ERROR VALIDATING"));
	}

	private static String validate(File f) throws Exception {
		// "VALIDAT" matches both the "VALIDATED" and the "VALIDATING" output, so one wait serves
		// the good file and the broken one.
		return ConsoleRunner.run("", "VALIDAT", 10000, () -> {
			try {
				AdvanNet3177Client.main(new String[] { "-y", f.getAbsolutePath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
