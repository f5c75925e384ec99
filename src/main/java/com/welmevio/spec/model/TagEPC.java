package com.welmevio.spec.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** A view of the EPC bytes of a read. */
public interface TagEPC {

	int getLength();

	void toByteArray(byte[] target);

	byte[] createByteArray();

	void toHexByteArray(byte[] outputBuffer);

	void toHexByteArray(byte[] outputBuffer, int outOffset);

	int exportAsHexByteArray(OutputStream out) throws IOException;

	int exportAsHexByteArray(ByteBuffer buffer) throws IOException;

	String toHexString();

	int export(OutputStream out) throws IOException;
}
