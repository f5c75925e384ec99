/*
 * Stores a point's three long coordinates and a location ID, with ts set from the clock only by
 * the coordinate constructors. The same "x;y;z;locID" text backs toString, toByteArray and
 * fromByteArray, while toXMap and fromXMap use the keys x, y, z and locationID.
 */
package com.welmevio.spec.model;

import com.welmevio.serializable.ByteArrayMarshallable;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * A point (x, y, z) with a location ID and the time it was taken. Its text form is
 * "x;y;z;locID", so it fits in the colon separated antenna text.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Location extends AbstractXMLMarshallable implements ByteArrayMarshallable {

	private long x;
	private long y;
	private long z;
	private String locID = "";
	// The default constructor leaves this at 0, and neither parser changes it.
	public long ts;

	public Location() {
	}

	public Location(long x, long y, long z) {
		this(x, y, z, "");
	}

	public Location(long x, long y, long z, String locID) {
		this.x = x;
		this.y = y;
		this.z = z;
		// Null becomes "", so toString never prints "null" for a location built here.
		this.locID = locID != null ? locID : "";
		this.ts = System.currentTimeMillis();
	}

	public long getX() {
		return x;
	}

	public long getY() {
		return y;
	}

	public long getZ() {
		return z;
	}

	public String getLocID() {
		return locID;
	}

	public byte[] getLocIDBytes() {
		return locID.getBytes(StandardCharsets.UTF_8);
	}

	/** The text form as bytes. */
	public byte[] getLocBytes() {
		return toByteArray();
	}

	public long getTimestamp() {
		return ts;
	}

	public byte[] toByteArray() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	public void fromByteArray(byte[] content, int offset, int length) {
		fromByteArray(java.util.Arrays.copyOfRange(content, offset, offset + length));
	}

	public void fromByteArray(byte[] content) {
		// StringTokenizer merges empty tokens, so "1;2;3;A" gives locID "A", while "1;2;3" and
		// "1;2;3;" both give "". A locID containing ';' is cut short: "1;2;3;a;b" keeps only "a".
		// Fewer than three numbers throws NoSuchElementException, and a bad number throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(new String(content, StandardCharsets.UTF_8), ";");
		x = Long.parseLong(st.nextToken().trim());
		y = Long.parseLong(st.nextToken().trim());
		z = Long.parseLong(st.nextToken().trim());
		locID = st.hasMoreTokens() ? st.nextToken() : "";
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "x", String.valueOf(x));
		XMLMarshallableUtil.setString(m, "y", String.valueOf(y));
		XMLMarshallableUtil.setString(m, "z", String.valueOf(z));
		XMLMarshallableUtil.setString(m, "locationID", locID);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		try {
			// Missing coordinates default to "0". A non-number is rethrown as
			// InvalidFormatException before locID is read.
			x = Long.parseLong(XMLMarshallableUtil.getString(m, "x", "0"));
			y = Long.parseLong(XMLMarshallableUtil.getString(m, "y", "0"));
			z = Long.parseLong(XMLMarshallableUtil.getString(m, "z", "0"));
		} catch (NumberFormatException e) {
			throw new InvalidFormatException(e.getMessage());
		}
		locID = XMLMarshallableUtil.getString(m, "locationID", "");
	}

	@Override
	public String toString() {
		return x + ";" + y + ";" + z + ";" + locID;
	}
}
