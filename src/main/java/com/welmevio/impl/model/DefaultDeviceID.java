/*
 * Wraps a slice of a byte array as a device identifier without copying it, so later writes to the
 * array show through. Copying, hex output, comparison, hashing and export all work on the length
 * bytes that start at offset. Two IDs are equal when their lengths match and their bytes match,
 * whatever their backing arrays are.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.model.DeviceID;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.BitUtil;
import com.welmevio.util.hashing.HashUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class DefaultDeviceID implements DeviceID {
	//--------------------------------
	//---- Properties ----------------
	//--------------------------------
	protected byte[] array;
	protected int offset;
	protected int length;
	
	
	//--------------------------------
	//---- constructor ---------------
	//--------------------------------
	public DefaultDeviceID(byte[] array, int offset, int length) {
		// Requires the array to hold at least offset + length bytes before the slice is stored.
		AssertUtil.assertNotNullAndLength(array, offset + length, -1);
		
		this.array = array;
		this.offset = offset;
		this.length = length;
	}
	
	
	//--------------------------------
	//---- getters and setters -------
	//--------------------------------
	@Override
	public final int getLength() {
		return length;
	}
	
	public final byte getByte(int position) {
		// position indexes the backing array directly, not counting from offset, and only the
		// upper end is checked.
		if (position >= (offset + length)) {
			throw new ArrayIndexOutOfBoundsException(position);
		}
		return array[position];
	}
	
	@Override
	public final void toByteArray(byte[] target) {
		toByteArray(target, 0);
	}
	
	@Override
	public final void toByteArray(byte[] target, int offset) {
		// The target must have room for length bytes from the given offset. The parameter hides
		// the field, so this.offset is the source start.
		AssertUtil.assertNotNullAndLength(target, offset + length, -1);
		System.arraycopy(array, this.offset, target, offset, length);
	}
	
	/**
	 * Useful to get a common human readable representation for EPCs.
	 */	
	public void toHexByteArray(byte[] outputBuffer) {
		toHexByteArray(outputBuffer, 0);
	}
	
	public void toHexByteArray(byte[] outputBuffer, int outOffset) {
		BitUtil.toHexByteArray(array, offset, length, outputBuffer, outOffset);
	}
	
	//--------------------------------
	//---- Operators -----------------
	//--------------------------------
	@Override
	public boolean compare(byte[] byteArray, int offset) {
		// A null or too-short array gives false instead of an exception.
		if (byteArray == null || byteArray.length < (offset + length)) {
			return false;
		}
		for(int i = 0; i < length; i++) {
			if (array[this.offset + i] != byteArray[i + offset]) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes only the slice, so equal slices in different arrays hash alike.
		return (int)HashUtil.hash(array, offset, length);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DeviceID) {
			DeviceID other = (DeviceID) o;
			// Hands this ID's slice to the other ID's compare, which checks it against the other
			// ID's own bytes.
			return (other.getLength() == length) && (other.compare(array, offset));
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Decodes the slice with the platform's default charset.
		return new String(array, offset, length);
	}
	
	
	//--------------------------------
	//---- Serialization -------------
	//--------------------------------
	@Override
	public int export(OutputStream out) throws IOException {
		out.write(array, offset, length);		
		return length;
	}	
	
	@Override
	public int export(ByteBuffer buffer) throws IOException {
		buffer.put(array, offset, length);		
		return length;
	}	
	

}
