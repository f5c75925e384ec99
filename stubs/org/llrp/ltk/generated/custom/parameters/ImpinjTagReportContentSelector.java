// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.types.LLRPBitList;

public class ImpinjTagReportContentSelector extends ImpinjCustom {

	protected ImpinjEnableRFPhaseAngle impinjEnableRFPhaseAngle;
	protected ImpinjEnableRFDopplerFrequency impinjEnableRFDopplerFrequency;

	public ImpinjTagReportContentSelector() {
		super(50);
	}

	public void setImpinjEnableRFPhaseAngle(ImpinjEnableRFPhaseAngle impinjEnableRFPhaseAngle) {
		this.impinjEnableRFPhaseAngle = impinjEnableRFPhaseAngle;
		update();
	}

	public void setImpinjEnableRFDopplerFrequency(ImpinjEnableRFDopplerFrequency impinjEnableRFDopplerFrequency) {
		this.impinjEnableRFDopplerFrequency = impinjEnableRFDopplerFrequency;
		update();
	}

	/** The optional sub-parameters that are set, each as a whole TLV parameter. */
	@Override
	protected LLRPBitList encodeFields() {
		LLRPBitList bits = new LLRPBitList();
		if (impinjEnableRFPhaseAngle != null) bits.append(impinjEnableRFPhaseAngle.encodeBinary());
		if (impinjEnableRFDopplerFrequency != null) bits.append(impinjEnableRFDopplerFrequency.encodeBinary());
		return bits;
	}
}
