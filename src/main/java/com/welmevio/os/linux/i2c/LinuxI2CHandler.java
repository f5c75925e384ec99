/*
 * Drives one Linux I2C bus through libc calls loaded with JNA. init opens /dev/i2c-N once and
 * selects the slave with ioctl; the register methods then write the register number and read the
 * reply over the same descriptor. The descriptor and active address are state shared by all
 * methods, and init must run before any transfer, or the transfer throws IOException. Transfers
 * are synchronized so one thread's register write and read are not interleaved with another's.
 */
package com.welmevio.os.linux.i2c;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.welmevio.os.io.i2c.I2CHandler;

import java.io.IOException;

/**
 * I2C bus of a Linux host through /dev/i2c-N: the slave is chosen with the I2C_SLAVE ioctl and
 * the registers are read and written with plain read/write calls.
 */
public class LinuxI2CHandler implements I2CHandler {

	private static final int O_RDWR = 0x2;
	private static final int I2C_SLAVE = 0x0703;

	interface CLib extends Library {
		int open(String path, int flags);

		int close(int fd);

		int ioctl(int fd, NativeLong request, NativeLong arg);

		NativeLong read(int fd, byte[] buf, NativeLong count);

		NativeLong write(int fd, byte[] buf, NativeLong count);
	}

	private static CLib libc;

	private final int bus;
	private int fd = -1;
	private int address = -1;

	public LinuxI2CHandler(int bus) {
		this.bus = bus;
	}

	/**
	 * Loads libc on first use and shares it across all handlers; synchronized so that concurrent
	 * first calls load it only once.
	 */
	private static synchronized CLib libc() {
		if (libc == null) {
			libc = Native.load("c", CLib.class);
		}
		return libc;
	}

	public String getId() {
		return "i2c-" + bus;
	}

	public int getBusNumber() {
		return bus;
	}

	public int getActiveAddress() {
		return address;
	}

	/** Opens the bus on first use and selects the slave address. */
	public synchronized void init(int address) throws IOException {
		if (fd < 0) {
			String dev = "/dev/i2c-" + bus;
			fd = libc().open(dev, O_RDWR);
			if (fd < 0) {
				throw new IOException("Unable to open " + dev + ", errno " + Native.getLastError());
			}
		}
		// The ioctl runs only when the address changes; address stays -1 until a select succeeds,
		// so the first init always selects.
		if (this.address != address) {
			if (libc().ioctl(fd, new NativeLong(I2C_SLAVE), new NativeLong(address)) < 0) {
				throw new IOException("Unable to select I2C address 0x" + Integer.toHexString(address) + ", errno " + Native.getLastError());
			}
			this.address = address;
		}
	}

	private void write(byte... data) throws IOException {
		if (fd < 0) {
			throw new IOException("I2C bus " + bus + " not initialized");
		}
		// A short count is an error as well as -1.
		if (libc().write(fd, data, new NativeLong(data.length)).intValue() != data.length) {
			throw new IOException("I2C write error, errno " + Native.getLastError());
		}
	}

	private byte[] read(int n) throws IOException {
		if (fd < 0) {
			throw new IOException("I2C bus " + bus + " not initialized");
		}
		byte[] b = new byte[n];
		if (libc().read(fd, b, new NativeLong(n)).intValue() != n) {
			throw new IOException("I2C read error, errno " + Native.getLastError());
		}
		return b;
	}

	public synchronized int readByte(byte registry) throws IOException {
		write(registry);
		// Masking turns the signed byte into 0 to 255, e.g. byte -1 gives 255.
		return read(1)[0] & 0xFF;
	}

	public synchronized int readByte() throws IOException {
		return read(1)[0] & 0xFF;
	}

	public synchronized void writeByte(byte value) throws IOException {
		write(value);
	}

	/** The word of the register, low byte first as SMBus sends it. */
	public synchronized int readWordData(byte registry) throws IOException {
		write(registry);
		byte[] b = read(2);
		// e.g. bytes 0x34 then 0x12 give 0x1234.
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
	}

	public synchronized void writeByteData(byte registry, byte value) throws IOException {
		write(registry, value);
	}

	public synchronized void writeWordData(byte registry, short value) throws IOException {
		// Low byte first: 0x1234 is sent as 0x34 then 0x12.
		write(registry, (byte) value, (byte) (value >> 8));
	}
}
