package com.welmevio.serializable;

import net.ihg.serializable.InvalidFormatException;

/**
 * An object that writes itself to, and reads itself from, a compact binary form.
 */
public interface ByteArrayMarshallable {

	byte[] toByteArray();

	void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException;

	void fromByteArray(byte[] content) throws InvalidFormatException;
}
