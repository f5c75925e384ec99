package com.welmevio.spec.model;

import com.welmevio.spec.protocol.EpcGen2;

/** Data read from one Gen2 memory bank at a word offset. */
public interface EPCgen2Memory extends Cloneable {

	EpcGen2.BANK getBank();

	int getOffset();

	byte[] getData();

	byte[] toByteArray();

	EPCgen2Memory clone();
}
