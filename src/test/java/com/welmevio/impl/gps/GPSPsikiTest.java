/*
 * Feeds hand-built SBP frames into a GPSPsiki's callbacks and checks the GPS messages its listener
 * gets. A heartbeat then a time frame yield TIME, and a position frame yields LOCATION followed by
 * TIME. After heartbeats stop, monitor() reports ERROR. PiksiLink queues the framed bytes, and the
 * started SBPHandler takes them through read(), parses the frames and calls the callback
 * registered for each message type.
 */
package com.welmevio.impl.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.swiftnav.sbp.client.SBPHandler;
import com.swiftnav.sbp.drivers.SBPDriver;
import com.welmevio.spec.gps.GPSInstance.GPSMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GPSPsikiTest {

	/** A Piksi on the other end of the link: the SBP frames it sends. */
	static class PiksiLink implements SBPDriver {
		private final BlockingQueue<Byte> bytes = new LinkedBlockingQueue<Byte>();

		void send(int type, byte[] payload) {
			// The frame is the preamble 0x55, the type low byte then high byte, a two-byte sender
			// (0x42, 0), the payload length and the payload. The CRC follows low byte first and
			// covers everything but the preamble.
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(type & 0xFF);
			f.write(type >> 8);
			f.write(0x42);
			f.write(0);
			f.write(payload.length);
			f.write(payload, 0, payload.length);
			byte[] body = f.toByteArray();
			// This is CRC-16 with polynomial 0x1021 and start value 0, shifting each byte in high
			// bit first. Masking once per byte is enough, because bits above 16 never feed back
			// into the lower ones.
			int crc = 0;
			for (byte b : body) {
				crc ^= (b & 0xFF) << 8;
				for (int i = 0; i < 8; i++)
					crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
				crc &= 0xFFFF;
			}
			bytes.add((byte) 0x55);
			for (byte b : body)
				bytes.add(b);
			bytes.add((byte) crc);
			bytes.add((byte) (crc >> 8));
		}

		public byte[] read(int len) throws IOException {
			byte[] r = new byte[len];
			try {
				for (int i = 0; i < len; i++) {
					// Each byte waits at most 5 s, and an empty queue then ends the read with
					// IOException, so a read never blocks forever.
					Byte b = bytes.poll(5, TimeUnit.SECONDS);
					if (b == null)
						throw new IOException("link closed");
					r[i] = b;
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return r;
		}

		public void close() {
		}
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void positionFramesBecomeLocationAndTimeAndASilentLinkAnError() throws Exception {
		Map<String, Object> conf = new HashMap<String, Object>();
		// The device path does not exist, so frames reach the GPS through the handler built below
		// rather than through a serial port.
		conf.put("dev", "/nonexistent/ttyPIKSI");
		conf.put("maxHeartbeat", "50");
		GPSPsiki gps = new GPSPsiki();
		gps.init(conf);
		final BlockingQueue<GPSMessage> got = new LinkedBlockingQueue<GPSMessage>();
		gps.registerListener(m -> got.add(m), 0);

		// the callbacks GPSPsiki registers on its receiver link
		PiksiLink link = new PiksiLink();
		SBPHandler handler = new SBPHandler(link);
		// These are the types of the frames sent below: 0xFFFF is 65535, 0x0100 is 256 and 0x0201
		// is 513.
		handler.addCallback(65535, gps.aliveHandler);
		handler.addCallback(256, gps.aliveHandler);
		handler.addCallback(513, gps.posHandler);
		handler.start();
		try {
			link.send(0xFFFF, le(4).putInt(0x80003200).array());
			// Payload sizes follow the fields put: 2+4+4+1 = 11 bytes for the time frame, and
			// 4+8+8+8+2+2+1+1 = 34 for the position frame.
			link.send(0x0100, le(11).putShort((short) 2100).putInt(345000).putInt(0).put((byte) 0).array());
			GPSMessage time = got.poll(5, TimeUnit.SECONDS);
			assertEquals("TIME", time.getType());
			assertEquals("GPSTime(2100,345000)", String.valueOf(time.getCtx().get("TIME")));

			link.send(0x0201, le(34).putInt(345200).putDouble(41.39).putDouble(2.17).putDouble(12.5)
					.putShort((short) 0).putShort((short) 0).put((byte) 9).put((byte) 1).array());
			GPSMessage loc = got.poll(5, TimeUnit.SECONDS);
			assertEquals("LOCATION", loc.getType());
			String l = String.valueOf(loc.getCtx().get("LOC"));
			assertTrue(l, l.contains("DEV_BSRS_AL sats=9") && l.contains("GPSTime(2100,345200)") && l.contains("lat=41.39 lon=2.17"));
			// A position frame also gives a TIME message, after the LOCATION one.
			assertEquals("TIME", got.poll(5, TimeUnit.SECONDS).getType());

			// no heartbeat for longer than maxHeartbeat: an error, and a reconnect attempt
			Thread.sleep(100);
			gps.monitor();
			GPSMessage err = got.poll(5, TimeUnit.SECONDS);
			assertEquals("ERROR", err.getType());
		} finally {
			handler.stop();
		}
	}
}
