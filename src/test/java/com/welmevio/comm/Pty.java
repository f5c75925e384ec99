package com.welmevio.comm;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.Closeable;
import java.util.Arrays;

/**
 * A pseudo-terminal made in the JVM through libc: the code under test opens {@link #path} as its
 * serial port (gnu.io finds it through gnu.io.rxtx.SerialPorts), the test plays the device on the
 * master side.
 */
public class Pty implements Closeable {

	interface LibC extends Library {
		LibC INSTANCE = Native.load("c", LibC.class);

		int posix_openpt(int flags);

		int grantpt(int fd);

		int unlockpt(int fd);

		String ptsname(int fd);

		int open(String path, int flags);

		int read(int fd, byte[] buf, long n);

		int write(int fd, byte[] buf, long n);

		int close(int fd);
	}

	private static final int O_RDWR_NOCTTY = 2 | 0400;
	private static final int O_NONBLOCK = 04000;

	public final String path;
	private final int master;
	/** Held open so that the master side never sees the line hang up when the port is closed and reopened. */
	private final int slave;
	private volatile boolean closed;
	private Thread deviceThread;

	public Pty() {
		master = LibC.INSTANCE.posix_openpt(O_RDWR_NOCTTY | O_NONBLOCK);
		if (master < 0 || LibC.INSTANCE.grantpt(master) != 0 || LibC.INSTANCE.unlockpt(master) != 0) {
			throw new IllegalStateException("No pseudo-terminal");
		}
		path = LibC.INSTANCE.ptsname(master);
		slave = LibC.INSTANCE.open(path, O_RDWR_NOCTTY);
		System.setProperty("gnu.io.rxtx.SerialPorts", path);
	}

	/** The next byte the program wrote (0-255), or -1 once closed. */
	public int read() {
		byte[] b = new byte[1];
		while (!closed) {
			if (LibC.INSTANCE.read(master, b, 1) == 1) {
				return b[0] & 0xFF;
			}
			sleep(10);
		}
		return -1;
	}

	/** The next n bytes the program wrote. */
	public byte[] read(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) read();
		}
		return b;
	}

	public void write(byte[] b) {
		LibC.INSTANCE.write(master, Arrays.copyOf(b, b.length), b.length);
	}

	/** Runs the device in a daemon thread until the pty is closed. */
	public void serve(Runnable device) {
		Thread t = deviceThread = new Thread(() -> {
			while (!closed) {
				device.run();
			}
		}, "device " + path);
		t.setDaemon(true);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		closed = true;
		if (deviceThread != null) {
			try {
				deviceThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		LibC.INSTANCE.close(slave);
		LibC.INSTANCE.close(master);
	}
}
