/*
 * A tag filter that holds a single EPC as raw bytes, built from hex text or from a read, and has
 * no matching logic of its own.
 */
package com.welmevio.spec.filter;

import com.welmevio.spec.model.TagDataX;

import net.ihg.util.HexStringX;

/** Selects the one tag with the given EPC. */
public class EPCBasedTagFilter implements TagFilter {

	private final byte[] epc;

	public EPCBasedTagFilter(String hexEPC) {
		this.epc = HexStringX.getArrayFromHexString(hexEPC);
	}

	public EPCBasedTagFilter(TagDataX tag) {
		// Only the EPC bytes are kept, not the TagDataX they came from.
		this.epc = tag.getEPC().createByteArray();
	}

	public byte[] getEPC() {
		return epc;
	}

	@Override
	public String toString() {
		return "EPCBasedTagFilter[" + HexStringX.printHex(epc) + "]";
	}
}
