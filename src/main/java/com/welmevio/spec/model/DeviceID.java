package com.welmevio.spec.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** A view of the device ID bytes of a read. */
public interface DeviceID {

	int getLength();

	void toByteArray(byte[] target);

	void toByteArray(byte[] target, int offset);

	boolean compare(byte[] byteArray, int offset);

	int export(OutputStream out) throws IOException;

	int export(ByteBuffer buffer) throws IOException;
}
