/*
 * Contract for an I2C bus handler: init takes a device address, then single bytes are read or
 * written directly, or bytes and words at a given register.
 */
package com.welmevio.os.io.i2c;

import com.welmevio.os.io.IOHandler;

import java.io.IOException;

public interface I2CHandler extends IOHandler {
	int getBusNumber();

	int getActiveAddress();
	
	void init(int address) throws IOException;

	int readByte(byte registry) throws IOException;

	int readByte() throws IOException;

	void writeByte(byte value) throws IOException;
	
	int readWordData(byte registry) throws IOException;

	void writeByteData(byte registry, byte value) throws IOException;

	void writeWordData(byte registry, short value) throws IOException;
	
}
