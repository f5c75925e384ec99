// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjRFDopplerFrequencyMode;
import org.llrp.ltk.types.LLRPBitList;

public class ImpinjEnableRFDopplerFrequency extends ImpinjCustom {

	protected ImpinjRFDopplerFrequencyMode rFDopplerFrequencyMode = new ImpinjRFDopplerFrequencyMode(ImpinjRFDopplerFrequencyMode.Disabled);

	public ImpinjEnableRFDopplerFrequency() {
		super(67);
		update();
	}

	public void setRFDopplerFrequencyMode(ImpinjRFDopplerFrequencyMode rFDopplerFrequencyMode) {
		this.rFDopplerFrequencyMode = rFDopplerFrequencyMode;
		update();
	}

	@Override
	protected LLRPBitList encodeFields() {
		return rFDopplerFrequencyMode.encodeBinary();
	}
}
