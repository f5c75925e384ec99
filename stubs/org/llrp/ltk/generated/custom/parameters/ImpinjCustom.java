// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
// Common part of the Impinj parameters: a Custom parameter whose data holds the encoded fields, so
// that Custom's own binary and XML encoding carry them.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedInteger;

abstract class ImpinjCustom extends Custom {

	static final int IMPINJ_VENDOR = 25882;

	ImpinjCustom(int subtype) {
		setVendorIdentifier(new UnsignedInteger(IMPINJ_VENDOR));
		setParameterSubtype(new UnsignedInteger(subtype));
		setData(new BytesToEnd_HEX(new LLRPBitList()));
	}

	/** Encodes the fields into the Custom data; called whenever a field changes. */
	protected void update() {
		setData(new BytesToEnd_HEX(encodeFields()));
	}

	protected abstract LLRPBitList encodeFields();

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
