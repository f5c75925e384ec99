package com.welmevio.util.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read in place, without the copy toByteArray()
 * makes: the first size() bytes of getByteArrayReference() are the content.
 */
public class MyByteArrayOutputStream extends ByteArrayOutputStream {

	public MyByteArrayOutputStream(int size) {
		super(size);
	}

	public synchronized byte[] getByteArrayReference() {
		return buf;
	}
}
