// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.enumerations;

public class ImpinjRFDopplerFrequencyMode extends ImpinjEnumeration {

	public static final int Disabled = 0;
	public static final int Enabled = 1;

	public ImpinjRFDopplerFrequencyMode(int value) {
		super(value, "Disabled", "Enabled");
	}
}
