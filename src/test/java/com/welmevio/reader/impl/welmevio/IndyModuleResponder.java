package com.welmevio.reader.impl.welmevio;

import com.welmevio.comm.Pty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for an Indy reader module on a pseudo-terminal (made in the JVM through libc):
 * the driver opens the pty's slave path as its serial port. The module keeps its registers, maps
 * the OEM region register (0x9d) to register 0x0300, answers an inventory command (HST_CMD 0x0F)
 * with one read of the set EPC on logical antenna 0, and an abort with COMMAND_END.
 */
class IndyModuleResponder implements AutoCloseable {

	final Map<Integer, Integer> registers = new ConcurrentHashMap<Integer, Integer>();
	final Pty pty = new Pty();
	final String port = pty.path;
	volatile byte[] epc = {(byte) 0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40, 0, 0, 0, 1};

	IndyModuleResponder() {
		registers.put(0x0000, 0x02060100);
		registers.put(0x0001, 2000);
		pty.serve(this::serve);
	}

	/** Answers the next 8-byte frame. */
	private void serve() {
		byte[] f = pty.read(8);
		int address = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
		int value = (f[4] & 0xFF) | (f[5] & 0xFF) << 8 | (f[6] & 0xFF) << 16 | (f[7] & 0xFF) << 24;
		if (f[0] == 0x00) {
			int v = registers.getOrDefault(address, 0);
			send(new byte[] {0, 0, f[2], f[3], (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
		} else if (f[0] == 0x01) {
			registers.put(address, value);
			if (address == 0xF000 && value == 0x02 && registers.getOrDefault(0x0500, 0) == 0x9d)
				registers.put(0x0300, registers.get(0x0501));
			if (address == 0xF000 && value == 0x0F)
				send(inventory());
		} else if (f[0] == 0x40) {
			send(new byte[] {1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0});
		}
	}

	private byte[] inventory() {
		int payload = 8 + epc.length;
		int words = (payload + 3) / 4;
		byte[] p = new byte[8 + words * 4];
		p[0] = 1;
		p[2] = 5;
		p[4] = (byte) words;
		p[8] = 0; // logical antenna 0
		p[9] = 1; // channel
		p[10] = (byte) -550; // -55.0 dBm
		p[11] = (byte) (-550 >> 8);
		p[12] = (byte) epc.length;
		System.arraycopy(epc, 0, p, 16, epc.length);
		return p;
	}

	private synchronized void send(byte[] b) {
		pty.write(b);
	}

	@Override
	public void close() {
		pty.close();
	}
}
