// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedIntegerArray;

public class ImpinjFrequencyCapabilities extends ImpinjCustom {

	public ImpinjFrequencyCapabilities() {
		super(30);
	}

	/** The frequencies (kHz) the reader reported: a u32 count-prefixed list in the Custom data. */
	public UnsignedIntegerArray getFrequencyList() {
		LLRPBitList bits = getData().encodeBinary();
		return bits.length() == 0 ? new UnsignedIntegerArray() : new UnsignedIntegerArray(bits);
	}

	@Override
	protected LLRPBitList encodeFields() {
		return getData().encodeBinary();
	}
}
