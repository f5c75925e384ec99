/*
 * Parses and builds version 1 discovery packets. The constructor checks the bounds, magic and
 * packet type, then callers read the fields in order through a cursor. The static helpers write
 * the same header and length-prefixed UTF-8 strings, so a written packet reads back field by
 * field.
 */
package com.welmevio.spec.device.discovery.v1;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.welmevio.spec.device.discovery.ProtocolException;

import net.ihg.util.GenericVersion;
import net.ihg.util.GenericVersionSupport;
import net.ihg.util.SoftwareVersion;

/**
 * Reads and writes the common parts of the version 1 discovery packets.
 */
class PacketReader {

	private final byte[] data;
	private final int end;
	/**
	 * Cursor into data; each read advances it and throws rather than read past end.
	 */
	private int pos;
	/**
	 * Protocol numbers as sent; they are stored but not compared with the local ones.
	 */
	final int major;
	final int minor;

	PacketReader(byte[] data, int offset, int length, int type) throws ProtocolException {
		// Checked once up front so that end never exceeds data.length; offset 2 with length 10 on
		// 11 bytes gives 12 > 11 and is rejected.
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			throw new ProtocolException("Invalid packet bounds");
		}
		this.data = data;
		this.pos = offset;
		this.end = offset + length;
		byte[] magic = readBytes(RequestPacket_V1.MAGIC.length);
		for (int i = 0; i < magic.length; i++) {
			if (magic[i] != RequestPacket_V1.MAGIC[i]) throw new ProtocolException("Not a discovery packet");
		}
		// Masking with 0xFF gives 0..255, so a byte 0x82 reads as 130, not -126.
		major = readByte() & 0xFF;
		minor = readByte() & 0xFF;
		int t = readByte() & 0xFF;
		if (t != type) throw new ProtocolException("Unexpected packet type: " + t);
	}

	byte readByte() throws ProtocolException {
		if (pos >= end) throw new ProtocolException("Packet too short");
		return data[pos++];
	}

	byte[] readBytes(int n) throws ProtocolException {
		if (pos + n > end) throw new ProtocolException("Packet too short");
		byte[] b = new byte[n];
		System.arraycopy(data, pos, b, 0, n);
		pos += n;
		return b;
	}

	private String readString() throws ProtocolException {
		int n = readByte() & 0xFF;
		// A zero length reads as null, and writeString writes both null and "" as zero, so both
		// come back as null.
		return n == 0 ? null : new String(readBytes(n), StandardCharsets.UTF_8);
	}

	/** A version and revision; null when the packet has no version. */
	GenericVersion readVersion() throws ProtocolException {
		String v = readString();
		String r = readString();
		// With no version the result is null even if a revision was sent.
		return v == null ? null : new SoftwareVersion(v, r);
	}

	static ByteArrayOutputStream header(int type) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(RequestPacket_V1.MAGIC, 0, RequestPacket_V1.MAGIC.length);
		out.write(RequestPacket_V1.PROTOCOL_MAJOR);
		out.write(RequestPacket_V1.PROTOCOL_MINOR);
		out.write(type);
		return out;
	}

	static void writeVersion(ByteArrayOutputStream out, GenericVersion v) throws ProtocolException {
		writeString(out, v != null ? v.getVersion() : null);
		writeString(out, v instanceof GenericVersionSupport ? ((GenericVersionSupport) v).getMinorRevision() : null);
	}

	private static void writeString(ByteArrayOutputStream out, String s) throws ProtocolException {
		byte[] b = s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
		// The length prefix is one byte, so the limit is 255 UTF-8 bytes, not characters.
		if (b.length > 255) throw new ProtocolException("String too long: " + s);
		out.write(b.length);
		out.write(b, 0, b.length);
	}
}
