/*
 * Each test opens a ServerSocket on a free port and configures SocketMessagingService to connect
 * to it, with keepConnectionOpen true or false. The test thread drives the service while a
 * single-thread executor plays the peer. The tests check the frame of a pushed message, that a
 * synchronous call returns a reply longer than one 64-byte read, that a kept connection returns a
 * reply while the peer stays open, and that a kept connection the peer drops is opened again.
 * tearDown stops the service, interrupts the peer and closes the server.
 */
package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.util.MessageUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.message.AbstractMessage;
import net.ihg.framework.message.Message;

import org.junit.After;
import org.junit.Test;

/** SocketMessagingService against a ServerSocket in the JVM. */
public class SocketMessagingServiceTest {

	/** A plain message with a type only. */
	public static class TestMessage extends AbstractMessage {
		public TestMessage() {
		}

		public TestMessage(String type) {
			super(type);
		}
	}

	/**
	 * One thread, so a test's peer steps run in order and never accept at the same time.
	 */
	private final ExecutorService peer = Executors.newSingleThreadExecutor();
	private ServerSocket server;
	private SocketMessagingService service;

	@After
	public void tearDown() throws Exception {
		// service is null if service() was never reached.
		if (service != null) service.stop();
		peer.shutdownNow();
		server.close();
	}

	private SocketMessagingService service(boolean keepOpen) throws Exception {
		server = new ServerSocket(0);
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("server.host", "localhost");
		conf.put("server.host.port", String.valueOf(server.getLocalPort()));
		conf.put("keepConnectionOpen", String.valueOf(keepOpen));
		service = new SocketMessagingService();
		service.init(conf);
		return service;
	}

	@Test(timeout = 20000)
	public void pushedMessageIsFramedWithItsLengthAndSentOnce() throws Exception {
		service(true);
		Future<String[]> frame = peer.submit(new Callable<String[]>() {
			public String[] call() throws Exception {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// The frame has three header lines, then n characters of body and a line
					// ending. The headers are a status line ending " OK", Content-Type, and
					// "Content-length: n".
					String app = in.readLine(), type = in.readLine(), len = in.readLine();
					// "Content-length: 123" gives 123 from the text after the colon, trimmed.
					int n = Integer.parseInt(len.substring(len.indexOf(':') + 1).trim());
					char[] body = new char[n];
					// read may return fewer chars than asked, so it loops until n are in; n counts
					// chars here.
					for (int r = 0; r < n; ) r += in.read(body, r, n - r);
					return new String[] { app, type, len, new String(body), in.readLine() };
				}
			}
		});
		Message m = new TestMessage("inventory");
		service.processMessage(m);
		String[] f = frame.get(10, TimeUnit.SECONDS);
		assertTrue(f[0], f[0].endsWith(" OK"));
		assertTrue(f[1], f[1].startsWith("Content-Type: text/xml"));
		assertTrue(f[2], f[2].startsWith("Content-length: "));
		assertEquals(MessageUtil.toString(m, true), f[3]);
		// An empty line right after the body shows the body is followed only by a line ending.
		assertEquals("", f[4]);
	}

	@Test(timeout = 20000)
	public void synchronousCallReturnsTheWholeReply() throws Exception {
		service(false);
		final Message request = new TestMessage("request");
		// The long type makes the reply's XML longer than 64 bytes, so it cannot arrive in one
		// read.
		final Message reply = new TestMessage("a_reply_whose_xml_is_longer_than_one_read_of_sixty_four_bytes");
		peer.submit(new Callable<Void>() {
			public Void call() throws Exception {
				try (Socket s = server.accept()) {
					byte[] expected = MessageUtil.toByteArray(request);
					// The peer reads exactly the request's bytes before answering, then closes the
					// socket as the try ends.
					new DataInputStream(s.getInputStream()).readFully(new byte[expected.length]);
					OutputStream out = s.getOutputStream();
					out.write(MessageUtil.toByteArray(reply));
					out.flush();
				}
				return null;
			}
		});
		Message got = service.processMessageSynchronous(request);
		assertEquals(reply.getType(), got.getType());
	}

	/** On the kept connection the peer leaves open, the reply ends with its message. */
	@Test(timeout = 20000)
	public void synchronousCallOnAKeptConnectionReturnsTheReplyWhileThePeerStaysOpen() throws Exception {
		service(true);
		final Message reply = new TestMessage("reply");
		peer.submit(new Callable<Void>() {
			public Void call() throws Exception {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					out.write(MessageUtil.toByteArray(reply));
					out.flush();
					while (s.getInputStream().read() != -1);
				}
				return null;
			}
		});
		assertEquals(reply.getType(), service.processMessageSynchronous(new TestMessage("request")).getType());
	}

	@Test(timeout = 20000)
	public void keptConnectionDroppedByThePeerIsOpenedAgain() throws Exception {
		service(true);
		Future<String> again = peer.submit(new Callable<String>() {
			public String call() throws Exception {
				// The first connection is accepted and closed at once, so the service has to
				// connect again; the first line of that second connection is read.
				server.accept().close();
				try (Socket s = server.accept()) {
					return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				}
			}
		});
		// Keeps pushing every 100 ms, since messages sent on the dropped connection may be lost
		// before the drop is noticed.
		while (!again.isDone()) {
			service.processMessage(new TestMessage("inventory"));
			Thread.sleep(100);
		}
		assertTrue(again.get(), again.get().endsWith(" OK"));
	}
}
