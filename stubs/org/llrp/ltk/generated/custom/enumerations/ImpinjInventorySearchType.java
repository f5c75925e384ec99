// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.enumerations;

public class ImpinjInventorySearchType extends ImpinjEnumeration {

	public static final int Reader_Selected = 0;
	public static final int Single_Target = 1;
	public static final int Dual_Target = 2;
	public static final int Single_Target_With_Suppression = 3;

	public ImpinjInventorySearchType(int value) {
		super(value, "Reader_Selected", "Single_Target", "Dual_Target", "Single_Target_With_Suppression");
	}
}
