/*
 * Opens a jssc serial port at the given baud rate with 8 data bits, one stop bit, no parity and no
 * flow control, and turns jssc failures into IOException. read blocks for exactly n bytes and
 * returns null on timeout, which callers use to poll. shutdown closes the port and clears it,
 * after which reads and writes throw.
 */
package com.welmevio.impinj.indy;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * The serial line to an Indy module (8N1, no flow control), through the jssc native library.
 */
public class IndySerialTransport {

	private final String portName;
	private final int baudrate;
	/**
	 * Null until open succeeds and again after shutdown.
	 */
	private SerialPort port;

	public IndySerialTransport(String portName, int baudrate) {
		this.portName = portName;
		this.baudrate = baudrate;
	}

	public synchronized void open() throws IOException {
		SerialPort p = new SerialPort(portName);
		try {
			p.openPort();
			p.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			p.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (SerialPortException e) {
			// A port left half open by failed settings is closed before the error is thrown.
			try {
				p.closePort();
			} catch (SerialPortException e2) {
				// not opened
			}
			throw new IOException("Unable to open " + portName + " at " + baudrate + ": " + e.getMessage(), e);
		}
		// Assigned only once fully configured, so isOpen stays false after a failed open.
		port = p;
	}

	public boolean isOpen() {
		return port != null && port.isOpened();
	}

	public void write(byte[] data) throws IOException {
		try {
			// jssc reports an incomplete write as false, which becomes an IOException too.
			if (port == null || !port.writeBytes(data))
				throw new IOException("Write to " + portName + " failed");
		} catch (SerialPortException e) {
			throw new IOException("Write to " + portName + " failed: " + e.getMessage(), e);
		}
	}

	/** The next n bytes, or null when they have not all come within timeout ms. */
	public byte[] read(int n, int timeout) throws IOException {
		try {
			if (port == null)
				throw new IOException(portName + " is closed");
			return port.readBytes(n, timeout);
		} catch (SerialPortTimeoutException e) {
			// A timeout is not an error here; the caller gets null and decides.
			return null;
		} catch (SerialPortException e) {
			throw new IOException("Read from " + portName + " failed: " + e.getMessage(), e);
		}
	}

	public synchronized void shutdown() {
		if (port == null)
			return;
		try {
			port.closePort();
		} catch (SerialPortException e) {
			// given up anyway
		}
		port = null;
	}
}
