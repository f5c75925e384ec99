/*
 * Drives an Indy chip over a serial transport with 8-byte frames, split into register answers and
 * packets by one receiver thread. initialize starts that daemon thread, which queues frames not
 * starting with 01 in answers and reads the payload of each packet before handing it to the packet
 * listeners. readFWRegister sends a read frame and waits for the matching answer from that queue.
 * Transport listeners see every frame in both directions. An open transport must be set before
 * initialize; destroy stops the receiver and closes the port.
 */
package com.welmevio.impinj.indy;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.impinj.indy.pck.IndyPacket;
import com.welmevio.spec.device.DeviceSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Indy platform of the OEM reader modules, over their serial line. The host sends 8-byte
 * frames: a register read (00 00 address 00 00 00 00), a register write (01 00 address value) or a
 * control command (40 code 00...: 03 abort the running command, 01 reset), address and value
 * little endian. The chip answers a read with the read frame carrying the value; everything else
 * it sends is a packet (IndyPacket, first byte 01). A command runs when its code is written to
 * HST_CMD and ends with a COMMAND_END packet whose first word is its status (0: done).
 */
public class IndyOEM implements IndyPlatform {

	public static final int MAC_VERSION = 0x0000;
	public static final int MAC_INFO = 0x0001;
	public static final int MAC_SERIAL = 0x0002;
	public static final int OEM_ADDRESS = 0x0500;
	public static final int OEM_DATA = 0x0501;
	public static final int HST_CMD = 0xF000;
	public static final int CMD_WROEM = 0x02;
	public static final int CMD_INVENTORY = 0x0F;

	/**
	 * Milliseconds to wait for a register answer, and for a packet's payload once its header has
	 * come.
	 */
	private static final int TIMEOUT = 2000;

	private IndySerialTransport transport;
	/**
	 * Copy-on-write, so the receiver thread can iterate while other threads register listeners.
	 */
	private final List<IndyPacketListener> listeners = new CopyOnWriteArrayList<IndyPacketListener>();
	private final List<IndyTransportListener> transportListeners = new CopyOnWriteArrayList<IndyTransportListener>();
	/**
	 * Hands register answers from the receiver thread to readFWRegister.
	 */
	private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
	/**
	 * receive loops only while this still refers to its own thread, so nulling it ends the old
	 * loop after its current 200 ms read.
	 */
	private volatile Thread reader;

	public void registerListener(IndyPacketListener listener) {
		listeners.add(listener);
	}

	public void registerTransportListener(IndyTransportListener listener) {
		transportListeners.add(listener);
	}

	public void setTransport(IndySerialTransport transport) {
		this.transport = transport;
	}

	public void initialize() throws IndyException {
		if (transport == null || !transport.isOpen())
			throw new IndyException(1281, "No open transport");
		// The receiver starts once; a second initialize reuses the running thread.
		if (reader == null) {
			reader = new Thread(new Runnable() {
				public void run() {
					receive(Thread.currentThread());
				}
			}, "IndyReceiver");
			reader.setDaemon(true);
			reader.start();
		}
		// Aborts any command left running (control 03, no reset), then the MAC_VERSION read proves
		// the chip answers or throws after TIMEOUT.
		cancelRF(false);
		readFWRegister(MAC_VERSION);
	}

	/** Reads frames until destroyed: register answers are queued, packets go to the listeners. */
	private void receive(Thread me) {
		try {
			while (reader == me) {
				// The short 200 ms read makes the loop recheck reader regularly; null only means
				// nothing came.
				byte[] h = transport.read(8, 200);
				if (h == null)
					continue;
				// A frame without the packet version byte 01 is taken as a register answer.
				if (h[0] != 0x01) {
					fire(h, false);
					answers.offer(h);
					continue;
				}
				// The header counts 32-bit words, so 3 words mean 12 payload bytes.
				int n = IndyPacket.payloadLength(h);
				byte[] p = n > 0 ? transport.read(n, TIMEOUT) : new byte[0];
				// A header whose payload does not follow within TIMEOUT ends the loop as a lost
				// connection.
				if (p == null)
					throw new IOException("Packet cut short");
				byte[] all = new byte[h.length + n];
				System.arraycopy(h, 0, all, 0, h.length);
				System.arraycopy(p, 0, all, h.length, n);
				fire(all, false);
				IndyPacket packet = IndyPacket.create(all);
				// A COMMAND_END with at least one payload word and a nonzero status gives
				// listeners notifyError first, then notify with the same packet.
				if (IndyPacket.Type.RFID_PACKET_TYPE_COMMAND_END.equals(packet.getType()) && n >= 4 && packet.getInt(0) != 0) {
					IndyOperationException e = new IndyOperationException(768, packet.getInt(0), "Command ended with status " + IndyUtil.printErrorInHex(packet.getInt(0)));
					for (IndyPacketListener l : listeners)
						l.notifyError(e);
				}
				for (IndyPacketListener l : listeners)
					l.notify(packet);
			}
		} catch (IOException e) {
			// Only the thread still current reports the loss; after destroy has detached it, the
			// failing read of the closed port stays silent.
			if (reader == me) {
				reader = null;
				for (IndyPacketListener l : listeners)
					l.notifyError(new IndyException(1281, "Connection lost: " + e.getMessage()));
			}
		}
	}

	private void fire(byte[] data, boolean tx) {
		for (IndyTransportListener l : transportListeners)
			l.notify(data, tx);
	}

	private void send(int b0, int b1, int address, int value) throws IndyException {
		// Bytes 0-1 are b0 and b1, 2-3 the address and 4-7 the value, little endian; writing
		// CMD_INVENTORY to HST_CMD gives 01 00 00 F0 0F 00 00 00.
		byte[] f = {(byte) b0, (byte) b1, (byte) address, (byte) (address >> 8), (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
		if (transport == null)
			throw new IndyException(1281, "No transport");
		// Transport listeners get the frame before the write, even when the write then fails.
		fire(f, true);
		try {
			transport.write(f);
		} catch (IOException e) {
			throw new IndyException(1281, e.getMessage());
		}
	}

	public DeviceSpec.FirmwareVersion getFirmwareVersion() throws IndyException {
		int v = readFWRegister(MAC_VERSION);
		// The top three bytes are the dotted version and the low byte the build: 0x0203040A gives
		// "2.3.4" and "10".
		return new DefaultDeviceSpec.DefaultFirmwareVersion((v >> 24 & 0xFF) + "." + (v >> 16 & 0xFF) + "." + (v >> 8 & 0xFF), String.valueOf(v & 0xFF));
	}

	public IndyPlatformInfo getInfo() throws IndyException {
		return new IndyPlatformInfo(readFWRegister(MAC_INFO));
	}

	public byte[] getSerial() throws IndyException {
		byte[] s = new byte[8];
		// Two consecutive registers, each stored most significant byte first, fill the 8 serial
		// bytes.
		for (int w = 0; w < 2; w++) {
			int v = readFWRegister(MAC_SERIAL + w);
			for (int i = 0; i < 4; i++)
				s[w * 4 + i] = (byte) (v >> (24 - 8 * i));
		}
		return s;
	}

	public synchronized int readFWRegister(int address) throws IndyException {
		// Clearing drops stale answers so the poll takes this read's answer; synchronized keeps
		// concurrent reads from taking each other's.
		answers.clear();
		send(0x00, 0x00, address, 0);
		try {
			byte[] a = answers.poll(TIMEOUT, TimeUnit.MILLISECONDS);
			if (a == null)
				throw new IndyException(1281, "No answer reading register " + IndyUtil.printErrorInHex(address));
			// The answer echoes the register address in bytes 2-3.
			if (((a[2] & 0xFF) | (a[3] & 0xFF) << 8) != address)
				throw new IndyException(1281, "Answer for another register than " + IndyUtil.printErrorInHex(address));
			return (a[4] & 0xFF) | (a[5] & 0xFF) << 8 | (a[6] & 0xFF) << 16 | (a[7] & 0xFF) << 24;
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller before failing.
			Thread.currentThread().interrupt();
			throw new IndyException(1281, "Interrupted");
		}
	}

	public synchronized void writeFWRegister(int address, int value) throws IndyException {
		send(0x01, 0x00, address, value);
	}

	/**
	 * OEM registers are reached indirectly: address and value go to OEM_ADDRESS and OEM_DATA, then
	 * CMD_WROEM on HST_CMD has the chip store them; synchronized keeps the three writes together.
	 */
	public synchronized void writeOEMRegister(int address, int value) throws IndyException {
		writeFWRegister(OEM_ADDRESS, address);
		writeFWRegister(OEM_DATA, value);
		writeFWRegister(HST_CMD, CMD_WROEM);
	}

	public void startRF() throws IndyException {
		// The inventory runs until cancelRF; its end arrives as a COMMAND_END packet.
		writeFWRegister(HST_CMD, CMD_INVENTORY);
	}

	public synchronized void cancelRF(boolean reset) throws IndyException {
		// Control frame 40 01 restarts the chip, 40 03 aborts the running command.
		send(0x40, reset ? 0x01 : 0x03, 0, 0);
	}

	public void destroy() throws IndyException {
		// Clearing reader first lets the receive loop exit quietly when the closed port makes its
		// read fail.
		reader = null;
		if (transport != null)
			transport.shutdown();
	}
}
