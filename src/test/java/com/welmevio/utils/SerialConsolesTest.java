/*
 * Starts each serial console in its own JVM, with the pseudo-terminal's path passed through
 * gnu.io.rxtx.SerialPorts, while a serve callback on the pty plays the device. The newest process
 * is kept so its exit value can be read and so it is killed before the pty closes after each test.
 * crc recomputes the boards' checksum, letting the tests build replies and check the frames the
 * consoles send.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.comm.Pty;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ihg.util.HexStringX;

import org.junit.After;
import org.junit.Test;

/**
 * The serial consoles run as their user runs them (a JVM of their own) on a pseudo-terminal whose
 * other side plays the device.
 */
public class SerialConsolesTest {

	private final Pty pty = new Pty();
	/**
	 * The last process started by start; read for exitValue and killed in close.
	 */
	private Process p;

	@After
	public void close() {
		if (p != null) {
			p.destroyForcibly();
		}
		pty.close();
	}

	private Process start(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dgnu.io.rxtx.SerialPorts=" + pty.path, "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		// Assigns p on the way out, so exitValue and close see the newest process.
		return p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	private static String output(Process p) throws Exception {
		// Reading only after the process has ended within 30 s means readAllBytes gets all of its
		// output.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A device that answers each 3-byte command with the same bytes, each one more. */
	private void serveIncrementer() {
		pty.serve(() -> {
			byte[] b = pty.read(3);
			for (int i = 0; i < b.length; i++) {
				// A 0xFF byte wraps to 0x00.
				b[i]++;
			}
			pty.write(b);
		});
	}

	@Test(timeout = 30000)
	public void serialConsoleExitsZeroOnTheExpectedReplyAndOneOnAnother() throws Exception {
		serveIncrementer();
		// The device answers 0A0B0C with 0B0C0D, the expected reply, so the console exits 0.
		String out = output(start(SerialConsole.class, "-x", pty.path, "-h", "-i", "-c", "0A0B0C", "-r", "0B0C0D"));
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("Received expected response"));
		// Same command, but now 0A0B0C is expected while the device still answers 0B0C0D, so the
		// console exits 1.
		output(start(SerialConsole.class, "-x", pty.path, "-h", "-i", "-z", "-c", "0A0B0C", "-r", "0A0B0C"));
		assertEquals(1, p.exitValue());
	}

	/** With -e a typed hex frame ending in 00 00 gets its CRC-16 there, past 127 bytes too. */
	@Test(timeout = 30000)
	public void serialConsoleFillsTheCrcOfALongFrame() throws Exception {
		// Byte 0 is the 0xFF header, bytes 1 to 137 count up (values from 128 on are stored as
		// negative bytes), and the last two stay zero for the console to fill.
		byte[] frame = new byte[140];
		frame[0] = (byte) 0xFF;
		for (int i = 1; i < frame.length - 2; i++) {
			frame[i] = (byte) i;
		}
		start(SerialConsole.class, "-x", pty.path, "-h", "-e", "-z");
		try (OutputStream in = p.getOutputStream()) {
			in.write((HexStringX.printHex(frame).replace(" ", "") + "\n").getBytes(StandardCharsets.US_ASCII));
			in.flush();
			byte[] got = pty.read(frame.length);
			// The CRC covers 137 bytes, indices 1 to 137, skipping the header and the two CRC
			// bytes, and is stored high byte first.
			int crc = crc(frame, 1, frame.length - 3);
			frame[frame.length - 2] = (byte) (crc >> 8);
			frame[frame.length - 1] = (byte) crc;
			assertArrayEquals(frame, got);
		}
	}

	/** The boards' CRC-16: polynomial 0x1021 from 0xFFFF, each bit of the data shifted in at the low end. */
	public static int crc(byte[] b, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			for (int k = 7; k >= 0; k--) {
				boolean top = (crc & 0x8000) != 0;
				// Each step shifts one data bit in at the low end, keeps 16 bits, and applies the
				// polynomial when the bit shifted out was set; with no data the result is 0xFFFF.
				crc = ((crc << 1) | ((b[i] >> k) & 1)) & 0xFFFF;
				if (top) {
					crc ^= 0x1021;
				}
			}
		}
		return crc;
	}

	@Test(timeout = 30000)
	public void m6eSerialConsoleSendsAFrameAndPrintsTheReply() throws Exception {
		pty.serve(() -> {
			// Skips to a 0xFF header, then reads the length and opcode, and finally the length's
			// worth of data plus two CRC bytes.
			while (pty.read() != 0xFF) {
			}
			int len = pty.read();
			int op = pty.read();
			pty.read(len + 2);
			// Reply: header, length 1, the request's opcode echoed, two zero bytes, one data byte
			// 0x2A, then the CRC over bytes 1 to 5.
			byte[] reply = { (byte) 0xFF, 1, (byte) op, 0, 0, 0x2A, 0, 0 };
			int crc = crc(reply, 1, 5);
			reply[6] = (byte) (crc >> 8);
			reply[7] = (byte) crc;
			pty.write(reply);
		});
		start(M6eSerialConsole.class, "-p", pty.path);
		try (OutputStream in = p.getOutputStream()) {
			in.write("cmd\nFF0003000000\nfalse\nquit\n".getBytes(StandardCharsets.US_ASCII));
		}
		String out = output(p);
		// The console replaces the last two typed bytes with the CRC of bytes 1 to 3, that is 00
		// 03 00.
		int crc = crc(new byte[] { 0, 3, 0 }, 0, 3);
		assertTrue(out, out.contains("Request[6] " + HexStringX.printHex(new byte[] { (byte) 0xFF, 0, 3, 0, (byte) (crc >> 8), (byte) crc })));
		// The response is printed as 8 bytes long, but its hex ends before the two CRC bytes.
		assertTrue(out, out.contains("Response[8] FF010300002A"));
	}
}
