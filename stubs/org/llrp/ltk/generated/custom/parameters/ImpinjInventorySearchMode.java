// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjInventorySearchType;
import org.llrp.ltk.types.LLRPBitList;

public class ImpinjInventorySearchMode extends ImpinjCustom {

	protected ImpinjInventorySearchType inventorySearchMode = new ImpinjInventorySearchType(ImpinjInventorySearchType.Reader_Selected);

	public ImpinjInventorySearchMode() {
		super(23);
		update();
	}

	public void setInventorySearchMode(ImpinjInventorySearchType inventorySearchMode) {
		this.inventorySearchMode = inventorySearchMode;
		update();
	}

	@Override
	protected LLRPBitList encodeFields() {
		return inventorySearchMode.encodeBinary();
	}
}
