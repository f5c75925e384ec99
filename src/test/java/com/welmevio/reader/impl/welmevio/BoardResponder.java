package com.welmevio.reader.impl.welmevio;

import com.welmevio.util.crc.CRC16CCITT;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for the MCU of an ADRD-M4-100 board behind its Lantronix bridge: a loopback TCP
 * server that takes the board's frames (FF len op data CRC) and answers each op with the status
 * and data set for it (default: status 0, no data).
 */
class BoardResponder implements AutoCloseable {

	final ServerSocket server = new ServerSocket(0);
	final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	final Map<Integer, int[]> answers = new ConcurrentHashMap<Integer, int[]>();

	BoardResponder() throws IOException {
		Thread t = new Thread(this::serve, "BoardResponder");
		t.setDaemon(true);
		t.start();
	}

	String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	/** status, then data bytes. */
	void answer(int op, int... statusAndData) {
		answers.put(op, statusAndData);
	}

	private void serve() {
		try {
			while (true) {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						if (in.readUnsignedByte() != 0xFF)
							continue;
						int len = in.readUnsignedByte();
						byte[] f = new byte[len + 5];
						f[0] = (byte) 0xFF;
						f[1] = (byte) len;
						in.readFully(f, 2, len + 3);
						frames.add(f);
						int op = f[2] & 0xFF;
						int[] a = answers.getOrDefault(op, new int[] {0});
						byte[] r = new byte[a.length - 1 + 7];
						r[0] = (byte) 0xFF;
						r[1] = (byte) (a.length - 1);
						r[2] = (byte) op;
						r[3] = (byte) (a[0] >> 8);
						r[4] = (byte) a[0];
						for (int i = 1; i < a.length; i++)
							r[4 + i] = (byte) a[i];
						short crc = CRC16CCITT.calcCRC(r, 1, r.length - 3);
						r[r.length - 2] = (byte) (crc >> 8);
						r[r.length - 1] = (byte) crc;
						out.write(r);
						out.flush();
					}
				} catch (IOException e) {
					// the client went away: wait for the next one
				}
			}
		} catch (RuntimeException e) {
			// closed
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
