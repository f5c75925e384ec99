/*
 * Runs three command-line tools in-process against loopback peers and checks what they print. Each
 * socket test binds a ServerSocket on an ephemeral loopback port with a backlog of one, serves a
 * single connection on a peer thread, runs the tool through stdout(), then joins the peer for up
 * to 5 s before asserting. The CRC case needs no peer.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps System.out for an autoflushing buffer and restores it in finally, so a tool that
	 * throws still leaves the real stream in place; the captured bytes are decoded as UTF-8.
	 */
	private static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void socketGetPrintsAllThePeerSendsUntilItCloses() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = ss.accept(); OutputStream os = s.getOutputStream()) {
					// Closing the socket at the end of this block is what ends the tool's read, so
					// the whole text, its embedded newline included, must show up in one "Socket
					// content" line.
					os.write("GET_INFO\nfw 1.2".getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			String out = stdout(() -> {
				try {
					SocketGet.main(new String[] { "-h", "127.0.0.1", "-p", String.valueOf(ss.getLocalPort()), "-t", "2000" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.join(5000);
			assertTrue(out, out.contains("Socket content: GET_INFO\nfw 1.2"));
		}
	}

	@Test
	public void sendMessageFillsTheEANAndEPCOfTheTemplate() throws Exception {
		File tpl = tmp.newFile("tpl.xml");
		// The template holds ${EPC} twice, so the equality check below proves every occurrence is
		// filled, not just the first.
		Files.write(tpl.toPath(), "<sale ean=\"${EAN}\"><epc>${EPC}</epc><epc>${EPC}</epc></sale>".getBytes(StandardCharsets.UTF_8));
		final AtomicReference<String> got = new AtomicReference<String>();
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = ss.accept(); InputStream is = s.getInputStream()) {
					// readAllBytes returns only when the client ends its output, so the test
					// passes only if SendMessage ends its output side and still reads the "OK"
					// reply afterwards.
					got.set(new String(is.readAllBytes(), StandardCharsets.UTF_8));
					s.getOutputStream().write("OK".getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			String out = stdout(() -> new SendMessage(tpl.getAbsolutePath(), new InetSocketAddress("127.0.0.1", ss.getLocalPort()), "8412345678905", "3036AA").execute());
			peer.join(5000);
			assertEquals("<sale ean=\"8412345678905\"><epc>3036AA</epc><epc>3036AA</epc></sale>", got.get());
			assertTrue(out, out.contains("Reply: OK"));
		}
	}

	@Test
	public void crcConsolePrintsTheCRCOfItsFrame() {
		// Lowercased so the hex digits match whichever case the console prints.
		assertTrue(stdout(() -> CRCConsole.main(new String[0])).toLowerCase().contains("crc fc f5"));
	}
}
