package com.welmevio.spec.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** A view of the EPC bytes of a read. */
public interface TagEPC {

	int getLength();

	void toByteArray(byte[] target);

	void toByteArray(byte[] target, int offset);

	byte[] createByteArray();

	void toHexByteArray(byte[] outputBuffer);

	void toHexByteArray(byte[] outputBuffer, int outOffset);

	int exportAsHexByteArray(OutputStream out) throws IOException;

	int exportAsHexByteArray(ByteBuffer buffer) throws IOException;

	String toHexString();

	/** Whether length bytes of byteArray from offset equal the EPC. */
	boolean compare(byte[] byteArray, int offset, int length);

	/** Adds one to the EPC as an unsigned number (simulated tags). */
	void increment();

	/** Adds one to the bytes between the two indexes (simulated tags). */
	void increment(int fromIndex, int toIndex);

	int export(OutputStream out) throws IOException;
}
