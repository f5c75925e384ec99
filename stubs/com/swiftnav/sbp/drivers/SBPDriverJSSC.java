// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.drivers;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/** Reads SBP bytes from a serial port (8N1) through jssc. */
public class SBPDriverJSSC implements SBPDriver {

	private final SerialPort port;
	private volatile boolean closed;

	public SBPDriverJSSC(String portName, int baudrate) throws SerialPortException {
		port = new SerialPort(portName);
		port.openPort();
		try {
			port.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (SerialPortException e) {
			port.closePort();
			throw e;
		}
	}

	public byte[] read(int len) throws IOException {
		while (!closed) {
			try {
				return port.readBytes(len, 500);
			} catch (SerialPortTimeoutException e) {
				// waits on, so that close() is seen within half a second
			} catch (SerialPortException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		throw new IOException("Port closed: " + port.getPortName());
	}

	public void close() {
		closed = true;
		try {
			port.closePort();
		} catch (SerialPortException e) {
			// already closed
		}
	}
}
