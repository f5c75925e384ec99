package com.welmevio.spec.model;

import java.io.IOException;
import java.io.OutputStream;

/** A view of the TID bytes of a read. */
public interface TagTID {

	int getLength();

	int exportAsHexByteArray(OutputStream out) throws IOException;

	String toHexString();

	void toHexByteArray(byte[] outputBuffer, int outOffset);

	int export(OutputStream out) throws IOException;
}
