package com.welmevio.util.compress;

import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * LZ4 block compression of byte arrays (lz4-java). The compressed form is the original length
 * (4 bytes, big endian) followed by the LZ4 block, so that it can be decompressed on its own.
 */
public class LZ4Util {

	private static final LZ4Factory factory = LZ4Factory.fastestInstance();

	private LZ4Util() {
	}

	public static byte[] compressByteArray(byte[] data) {
		LZ4Compressor c = factory.fastCompressor();
		byte[] out = new byte[4 + c.maxCompressedLength(data.length)];
		ByteBuffer.wrap(out).putInt(data.length);
		int n = c.compress(data, 0, data.length, out, 4);
		byte[] r = new byte[4 + n];
		System.arraycopy(out, 0, r, 0, r.length);
		return r;
	}

	public static byte[] uncompressByteArray(byte[] compressed) {
		int length = ByteBuffer.wrap(compressed).getInt();
		LZ4FastDecompressor d = factory.fastDecompressor();
		byte[] r = new byte[length];
		d.decompress(compressed, 4, r, 0, length);
		return r;
	}
}
