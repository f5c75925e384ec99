// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.client;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.swiftnav.sbp.SBPMessage;
import com.swiftnav.sbp.drivers.SBPDriver;

/**
 * Reads frames from the driver on its own thread, checks each CRC, decodes the message types it
 * knows and hands each message to the callbacks registered for its type. Frames with a bad CRC
 * are dropped and the search for the next preamble goes on.
 */
public class SBPHandler {

	static final int PREAMBLE = 0x55;
	private static final Map<Integer, Class<? extends SBPMessage>> TYPES = new HashMap<Integer, Class<? extends SBPMessage>>();

	static {
		TYPES.put(0x0013, com.swiftnav.sbp.tracking.MsgTrackingState.class);
		TYPES.put(0x0023, com.swiftnav.sbp.piksi.MsgInitBase.class);
		TYPES.put(0x0044, com.swiftnav.sbp.observation.MsgBasePos.class);
		TYPES.put(0x0100, com.swiftnav.sbp.navigation.MsgGPSTime.class);
		TYPES.put(0x0200, com.swiftnav.sbp.navigation.MsgPosECEF.class);
		TYPES.put(0x0201, com.swiftnav.sbp.navigation.MsgPosLLH.class);
		TYPES.put(0x0202, com.swiftnav.sbp.navigation.MsgBaselineECEF.class);
		TYPES.put(0x0203, com.swiftnav.sbp.navigation.MsgBaselineNED.class);
		TYPES.put(0x0401, com.swiftnav.sbp.logging.MsgLog.class);
		TYPES.put(0xFFFF, com.swiftnav.sbp.system.MsgHeartbeat.class);
	}

	private final SBPDriver driver;
	private final Map<Integer, List<SBPCallback>> callbacks = new HashMap<Integer, List<SBPCallback>>();
	private volatile Thread thread;

	public SBPHandler(SBPDriver driver) {
		this.driver = driver;
	}

	public synchronized void addCallback(int msgType, SBPCallback cb) {
		List<SBPCallback> l = callbacks.get(msgType);
		if (l == null) {
			l = new CopyOnWriteArrayList<SBPCallback>();
			callbacks.put(msgType, l);
		}
		l.add(cb);
	}

	public synchronized void start() {
		if (thread != null) return;
		thread = new Thread("SBPHandler") {
			public void run() {
				try {
					while (thread == this) dispatch(receive());
				} catch (IOException e) {
					// the link closed: the handler ends
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		thread = null;
		driver.close();
	}

	/** The next frame whose CRC is right. */
	SBPMessage receive() throws IOException {
		while (true) {
			if ((driver.read(1)[0] & 0xFF) != PREAMBLE) continue;
			byte[] header = driver.read(5);
			int len = header[4] & 0xFF;
			byte[] payload = driver.read(len);
			byte[] crc = driver.read(2);
			int expected = crc16(payload, crc16(header, 0));
			if (((crc[0] & 0xFF) | (crc[1] & 0xFF) << 8) != expected) continue;
			int type = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
			int sender = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
			return new SBPMessage(sender, type, payload);
		}
	}

	private void dispatch(SBPMessage raw) {
		List<SBPCallback> l;
		synchronized (this) {
			l = callbacks.get(raw.type);
		}
		if (l == null) return;
		SBPMessage msg = decode(raw);
		if (msg == null) return;
		for (SBPCallback cb : l) cb.receiveCallback(msg);
	}

	/** The typed message, or the raw one for types not known; null if the payload is too short. */
	static SBPMessage decode(SBPMessage raw) {
		Class<? extends SBPMessage> c = TYPES.get(raw.type);
		if (c == null) return raw;
		try {
			Constructor<? extends SBPMessage> k = c.getConstructor(SBPMessage.class);
			return k.newInstance(raw);
		} catch (java.lang.reflect.InvocationTargetException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** CRC-16/XMODEM (polynomial 0x1021, initial value crc) as SBP frames carry it. */
	static int crc16(byte[] data, int crc) {
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			crc &= 0xFFFF;
		}
		return crc;
	}
}
