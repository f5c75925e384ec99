/*
 * Wraps one jssc SerialPort for writing. A caller opens it, sets the baud rate, then writes arrays
 * directly or through the OutputStream view, and calls shutdown to close it. Each jssc failure is
 * rethrown as an IOException that names the port.
 */
package com.welmevio.comm;

import java.io.IOException;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * A serial port of the host (8 data bits, 1 stop bit, no parity) through the jssc native library.
 */
public class SerialNative {

	private final String portName;
	private final SerialPort port;

	/**
	 * Stream view that sends every write through write(byte[]), so stream users get the same
	 * failure checks.
	 */
	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			SerialNative.this.write(new byte[] {(byte) b});
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The slice is copied because write(byte[]) sends the whole array; with off 2 and len
			// 3, only b[2] to b[4] go out.
			byte[] tmp = new byte[len];
			System.arraycopy(b, off, tmp, 0, len);
			SerialNative.this.write(tmp);
		}
	};

	public SerialNative(String portName) {
		this.portName = portName;
		this.port = new SerialPort(portName);
	}

	public void open() throws IOException {
		try {
			port.openPort();
		} catch (SerialPortException e) {
			throw new IOException("Unable to open " + portName + ": " + e.getMessage(), e);
		}
	}

	public void setBaudRate(int baudrate) throws IOException {
		try {
			// The frame format is fixed; only the baud rate can change.
			port.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (SerialPortException e) {
			throw new IOException("Unable to set " + portName + " to " + baudrate + " baud: " + e.getMessage(), e);
		}
	}

	public void write(byte[] data) throws IOException {
		try {
			// writeBytes returning false, with no exception, also counts as a failure.
			if (!port.writeBytes(data)) {
				throw new IOException("Write to " + portName + " failed");
			}
		} catch (SerialPortException e) {
			throw new IOException("Write to " + portName + " failed: " + e.getMessage(), e);
		}
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/** Closes the port; errors are ignored, the port is given up anyway. */
	public void shutdown() {
		try {
			// Only an opened port is closed, so shutdown can be called before open or called
			// twice.
			if (port.isOpened()) {
				port.closePort();
			}
		} catch (SerialPortException e) {
			// already unusable
		}
	}
}
