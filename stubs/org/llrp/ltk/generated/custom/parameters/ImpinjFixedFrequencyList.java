// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjFixedFrequencyMode;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

public class ImpinjFixedFrequencyList extends ImpinjCustom {

	protected ImpinjFixedFrequencyMode fixedFrequencyMode = new ImpinjFixedFrequencyMode(ImpinjFixedFrequencyMode.Disabled);
	protected UnsignedShortArray channelList = new UnsignedShortArray();

	public ImpinjFixedFrequencyList() {
		super(26);
		update();
	}

	public void setFixedFrequencyMode(ImpinjFixedFrequencyMode fixedFrequencyMode) {
		this.fixedFrequencyMode = fixedFrequencyMode;
		update();
	}

	public void setChannelList(UnsignedShortArray channelList) {
		this.channelList = channelList;
		update();
	}

	@Override
	protected LLRPBitList encodeFields() {
		LLRPBitList bits = fixedFrequencyMode.encodeBinary();
		bits.append(new UnsignedShort(0).encodeBinary()); // reserved
		bits.append(channelList.encodeBinary());
		return bits;
	}
}
