/*
 * Keeps named values in insertion order and converts them to and from a tagged binary layout
 * through DataOutputStream and DataInputStream. toByteArray writes the version string and the
 * entry count, then for each entry its key followed by write, which emits a one-byte type tag and
 * the value, recursing into collections. fromByteArray clears the map, checks the version and
 * rebuilds the entries through read, which switches on the same tags. Read failures, including
 * reflection errors and unknown enum constants, surface as InvalidFormatException.
 */
package com.welmevio.serializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;

/**
 * Named values in binary form (version "1"): the version, the entry count, then per entry its
 * name, a type tag and the value. Values: String (any CharSequence), byte[], Integer, Long, Short, Boolean, Double,
 * Float, enums, ByteArrayMarshallables (by class name) and collections of these.
 */
public class ByteArrayContainer {

	static final String VERSION = "1";

	/**
	 * These tag numbers are part of the binary layout: renumbering one makes stored bytes decode
	 * as another type or fail, and a new tag needs matching branches in both write and read.
	 */
	private static final byte NULL = 0, STRING = 1, BYTES = 2, INT = 3, LONG = 4, BOOLEAN = 5, DOUBLE = 6, ENUM = 7,
			MARSHALLABLE = 8, COLLECTION = 9, SHORT = 10, FLOAT = 11;

	/**
	 * Insertion order decides the order entries are written, so a decoded container lists keys as
	 * they were encoded; putting an existing key again replaces its value but keeps its position.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Set<String> keySet() {
		return values.keySet();
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bos)) {
			out.writeUTF(VERSION);
			out.writeInt(values.size());
			for (Map.Entry<String, Object> e : values.entrySet()) {
				out.writeUTF(e.getKey());
				write(out, e.getValue());
			}
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream does not fail by itself; the IOException expected
			// here is writeUTF rejecting a key or class name over 65535 encoded bytes.
			throw new IllegalStateException(e);
		}
		// Read after the try block, so the DataOutputStream has been flushed by its close.
		return bos.toByteArray();
	}

	private static void write(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(NULL);
		} else if (v instanceof CharSequence) {
			out.writeByte(STRING);
			writeBytes(out, v.toString().getBytes("UTF-8"));
		} else if (v instanceof byte[]) {
			out.writeByte(BYTES);
			writeBytes(out, (byte[]) v);
		} else if (v instanceof Integer) {
			out.writeByte(INT);
			out.writeInt((Integer) v);
		} else if (v instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) v);
		} else if (v instanceof Short) {
			out.writeByte(SHORT);
			out.writeShort((Short) v);
		} else if (v instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble((Double) v);
		} else if (v instanceof Float) {
			out.writeByte(FLOAT);
			out.writeFloat((Float) v);
		} else if (v instanceof Enum) {
			out.writeByte(ENUM);
			out.writeUTF(((Enum) v).getDeclaringClass().getName());
			out.writeUTF(((Enum) v).name());
		} else if (v instanceof ByteArrayMarshallable) {
			out.writeByte(MARSHALLABLE);
			out.writeUTF(v.getClass().getName());
			writeBytes(out, ((ByteArrayMarshallable) v).toByteArray());
		} else if (v instanceof Collection) {
			out.writeByte(COLLECTION);
			Collection c = (Collection) v;
			out.writeInt(c.size());
			for (Object o : c) {
				write(out, o);
			}
		} else {
			// A Character or a Map, for example, ends here; toByteArray does not catch this, so it
			// reaches its caller.
			throw new IllegalArgumentException("Cannot encode " + v.getClass().getName());
		}
	}

	/**
	 * Four-byte big-endian length then the raw bytes: a 3-byte array takes 7 bytes.
	 */
	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
		// Cleared first, so after a failure the map holds only the entries read before the error.
		values.clear();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(content, offset, length))) {
			String version = in.readUTF();
			if (!VERSION.equals(version)) {
				throw new InvalidFormatException("Unknown container version: " + version);
			}
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String key = in.readUTF();
				values.put(key, read(in));
			}
		} catch (IOException | ReflectiveOperationException | IllegalArgumentException e) {
			throw new InvalidFormatException("Invalid binary content: " + e, e);
		}
	}

	private static Object read(DataInputStream in) throws IOException, ReflectiveOperationException {
		// At end of input readByte throws EOFException, which fromByteArray turns into
		// InvalidFormatException.
		byte type = in.readByte();
		switch (type) {
		case NULL:
			return null;
		case STRING:
			return new String(readBytes(in), "UTF-8");
		case BYTES:
			return readBytes(in);
		case INT:
			return in.readInt();
		case LONG:
			return in.readLong();
		case SHORT:
			return in.readShort();
		case BOOLEAN:
			return in.readBoolean();
		case DOUBLE:
			return in.readDouble();
		case FLOAT:
			return in.readFloat();
		case ENUM:
			Class c = Class.forName(in.readUTF(), false, ByteArrayContainer.class.getClassLoader());
			if (!c.isEnum()) {
				throw new IOException("Not an enum class: " + c.getName());
			}
			return Enum.valueOf(c, in.readUTF());
		case MARSHALLABLE:
			Class mc = Class.forName(in.readUTF(), false, ByteArrayContainer.class.getClassLoader());
			if (!ByteArrayMarshallable.class.isAssignableFrom(mc)) {
				throw new IOException("Not a marshallable class: " + mc.getName());
			}
			ByteArrayMarshallable m = (ByteArrayMarshallable) mc.getDeclaredConstructor().newInstance();
			m.fromByteArray(readBytes(in));
			return m;
		case COLLECTION:
			int n = in.readInt();
			// Each element needs at least its tag byte, so a count above the bytes left is
			// impossible: n = 1000 with 10 bytes remaining is rejected before ArrayList(1000) is
			// allocated.
			if (n < 0 || n > in.available()) {
				throw new IOException("Invalid collection size " + n);
			}
			List l = new ArrayList(n);
			for (int i = 0; i < n; i++) {
				l.add(read(in));
			}
			return l;
		default:
			throw new IOException("Unknown value type " + type);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Same bound as for collections: a negative length or one beyond the remaining bytes is
		// rejected before allocation, so readFully below can fill the array.
		if (n < 0 || n > in.available()) {
			throw new IOException("Invalid length " + n);
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}
