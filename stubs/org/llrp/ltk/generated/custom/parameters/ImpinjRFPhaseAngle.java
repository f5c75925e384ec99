// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
// Reports carry it as a Custom parameter of this subtype; its TYPENUM is Custom's.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.types.LLRPBitList;

public class ImpinjRFPhaseAngle extends ImpinjCustom {

	public ImpinjRFPhaseAngle() {
		super(56);
	}

	@Override
	protected LLRPBitList encodeFields() {
		return getData().encodeBinary();
	}
}
