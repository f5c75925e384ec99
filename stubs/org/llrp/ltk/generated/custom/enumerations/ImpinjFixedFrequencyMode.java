// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.enumerations;

public class ImpinjFixedFrequencyMode extends ImpinjEnumeration {

	public static final int Disabled = 0;
	public static final int Auto_Select = 1;
	public static final int Channel_List = 2;

	public ImpinjFixedFrequencyMode(int value) {
		super(value, "Disabled", "Auto_Select", "Channel_List");
	}
}
