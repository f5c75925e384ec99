package com.welmevio.impl.advannetlib;

import static org.junit.Assert.assertEquals;

import com.welmevio.agent.impl.service.SQLServiceTest;
import com.welmevio.comm.Pty;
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

	/** What the device on the pseudo-terminal receives. */
	private static ByteArrayOutputStream serve(Pty pty) {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		pty.serve(() -> {
			int b = pty.read();
			synchronized (got) {
				got.write(b);
			}
		});
		return got;
	}

	private static String received(ByteArrayOutputStream got) {
		synchronized (got) {
			return new String(got.toByteArray(), StandardCharsets.US_ASCII);
		}
	}

	/** A connector whose serial client writes STX, the read's EPC in hex and ETX to the first of the ports that opens. */
	private static TCPNIOSocketMultiClientAdvanNetLibConnector connector(String ports) throws Exception {
		Map<String, Object> serial = new HashMap<String, Object>();
		serial.put("class", DefaultSerialClient.class.getName());
		serial.put("serialPort", ports);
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
		return (TCPNIOSocketMultiClientAdvanNetLibConnector) ClassFactoryManager.getGlobal().getInstance(conf);
	}

	@Test(timeout = 20000)
	public void aReadGoesOutOnTheSerialPortAsStxHexEtx() throws Exception {
		Pty pty = new Pty();
		ByteArrayOutputStream got = serve(pty);
		TCPNIOSocketMultiClientAdvanNetLibConnector connector = connector("/dev/ttyNoSuchPort9," + pty.path);

		// the port is opened by the scheduler; reads before that are dropped
		TagDataX tag = SQLServiceTest.tag("300833b2ddd9014000000001", 1);
		String frame;
		do {
			connector.process(tag);
			Thread.sleep(20);
			frame = received(got);
		} while (!frame.endsWith("\u0004"));
		pty.close();
		assertEquals("\u0001300833B2DDD9014000000001\u0004", frame.toUpperCase());
	}

	@Test(timeout = 20000)
	public void aReadHeldBackByTheWaitBetweenTagsGoesOutWhenReadAgain() throws Exception {
		Pty pty = new Pty();
		ByteArrayOutputStream got = serve(pty);
		TCPNIOSocketMultiClientAdvanNetLibConnector connector = connector(pty.path);

		TagDataX first = SQLServiceTest.tag("300833b2ddd9014000000001", 1);
		TagDataX second = SQLServiceTest.tag("300833b2ddd9014000000002", 1);
		String frames;
		do {
			connector.process(first);
			Thread.sleep(20);
			frames = received(got);
		} while (!frames.endsWith("\u0004"));
		// read within the 100 ms that follow a sent tag: held back, then read again after them
		connector.process(second);
		Thread.sleep(200);
		connector.process(second);
		for (int i = 0; i < 100 && frames.length() < 52; i++) {
			Thread.sleep(20);
			frames = received(got);
		}
		pty.close();
		assertEquals("\u0001300833B2DDD9014000000001\u0004\u0001300833B2DDD9014000000002\u0004", frames.toUpperCase());
	}
}
