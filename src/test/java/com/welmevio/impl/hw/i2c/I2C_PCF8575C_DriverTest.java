/*
 * Drives I2C_PCF8575C_Driver over MemoryI2C to check how its 16 ports map onto the two bytes of
 * the chip's word. Writes go out as one pair, low byte first, with input ports held high. Reads
 * take port n from bit n of the word.
 */
package com.welmevio.impl.hw.i2c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.os.io.i2c.I2CHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The PCF8575 16-port expander through an in-memory I2C bus. */
public class I2C_PCF8575C_DriverTest {

	/** Test stand-in for the I2C bus: records the written byte pairs, answers reads with a word. */
	static class MemoryI2C implements I2CHandler {
		/**
		 * Each entry holds the arguments of one write: one byte for writeByte, or the register
		 * then the value for writeByteData.
		 */
		final List<byte[]> writes = new ArrayList<byte[]>();
		/**
		 * Every read returns this word, and readByte gives only its low byte.
		 */
		int word;
		int address;

		public String getId() {
			return "i2c-1";
		}

		public int getBusNumber() {
			return 1;
		}

		public int getActiveAddress() {
			return address;
		}

		public void init(int address) {
			this.address = address;
		}

		public int readByte(byte registry) {
			return word & 0xFF;
		}

		public int readByte() {
			return word & 0xFF;
		}

		public void writeByte(byte value) {
			writes.add(new byte[] {value});
		}

		public int readWordData(byte registry) {
			return word;
		}

		public void writeByteData(byte registry, byte value) {
			writes.add(new byte[] {registry, value});
		}

		public void writeWordData(byte registry, short value) {
		}
	}

	@Test
	public void outputsAreWrittenLowByteFirstAndInputsStayHigh() throws Exception {
		MemoryI2C bus = new MemoryI2C();
		I2C_PCF8575C_Driver d = new I2C_PCF8575C_Driver(bus, 0x20);
		d.configureAsInputs(new boolean[16]);
		d.setPort(3, true);
		// configureAsInputs made the first write, so setPort made the second. Port 3 is bit 3 of
		// the low byte, 0x08, and the high byte is 0.
		assertArrayEquals(new byte[] {0x08, 0x00}, bus.writes.get(1));

		boolean[] ins = new boolean[16];
		ins[9] = true;
		d.configureAsInputs(ins);
		d.setPort(0, true);
		// Port 0 gives 0x01 in the low byte, and input port 9 is bit 1 of the high byte, so it
		// stays set as 0x02.
		assertArrayEquals(new byte[] {0x01, 0x02}, bus.writes.get(3));
		assertTrue(bus.address == 0x20);
	}

	@Test
	public void portsAreReadFromTheBitsOfTheWord() throws Exception {
		MemoryI2C bus = new MemoryI2C();
		bus.word = 0x8001;
		I2C_PCF8575C_Driver d = new I2C_PCF8575C_Driver(bus, 0x20);
		assertTrue(d.readPort(0));
		assertFalse(d.readPort(1));
		// 0x8001 has bits 0 and 15 set. Port 15 can read true only if the driver takes the whole
		// word from readWordData, since readByte returns just the low byte.
		assertTrue(d.readPort(15));
	}
}
