package com.welmevio.comm;

import com.welmevio.utils.SerialConsolesTest;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;

import net.ihg.util.HexStringX;

/**
 * A board on the MSP430 UART protocol at the master side of a {@link Pty}: it takes the frames
 * FF len op payload crc crc (a run of FF bytes resynchronises), keeps them, and answers FF n op
 * 00 00 payload crcLow crcHigh with the payload that the answer function gives, or not at all for
 * null.
 */
public class Msp430Device {

	/** The frames received, as op followed by the payload. */
	public final List<byte[]> frames = Collections.synchronizedList(new LinkedList<byte[]>());

	public Msp430Device(Pty pty, BiFunction<Integer, byte[], byte[]> answer) {
		pty.serve(() -> {
			int len;
			do {
				while (pty.read() != 0xFF) {
				}
				len = pty.read();
			} while (len == 0xFF);
			int op = pty.read();
			byte[] payload = pty.read(len);
			pty.read(2);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(op);
			frame.writeBytes(payload);
			frames.add(frame.toByteArray());
			byte[] data = answer.apply(op, payload);
			if (data != null) {
				byte[] reply = new byte[data.length + 7];
				reply[0] = (byte) 0xFF;
				reply[1] = (byte) data.length;
				reply[2] = (byte) op;
				System.arraycopy(data, 0, reply, 5, data.length);
				int crc = SerialConsolesTest.crc(reply, 1, data.length + 4);
				reply[reply.length - 2] = (byte) crc;
				reply[reply.length - 1] = (byte) (crc >> 8);
				pty.write(reply);
			}
		});
	}

	/** The frames received, each as spaced hex. */
	@Override
	public String toString() {
		List<String> l = new LinkedList<String>();
		synchronized (frames) {
			for (byte[] f : frames) {
				l.add(HexStringX.printHex(f, 0, f.length, true).trim());
			}
		}
		return l.toString();
	}

	/** Big-endian 16-bit values. */
	public static byte[] u16(int... values) {
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[2 * i] = (byte) (values[i] >> 8);
			b[2 * i + 1] = (byte) values[i];
		}
		return b;
	}
}
