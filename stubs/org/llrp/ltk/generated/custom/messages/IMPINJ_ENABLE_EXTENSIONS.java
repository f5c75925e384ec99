// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;

public class IMPINJ_ENABLE_EXTENSIONS extends CUSTOM_MESSAGE {

	/** The toolkit decodes every vendor message as CUSTOM_MESSAGE, so the reply is awaited under that name. */
	public static final String RESPONSETYPE = "CUSTOM_MESSAGE";

	public IMPINJ_ENABLE_EXTENSIONS() {
		setVendorIdentifier(new UnsignedInteger(25882));
		setMessageSubtype(new UnsignedByte(21));
		setData(new BytesToEnd_HEX(new UnsignedInteger(0).encodeBinary())); // reserved u32
	}

	@Override
	public String getResponseType() {
		return RESPONSETYPE;
	}

	@Override
	public String getName() {
		return "IMPINJ_ENABLE_EXTENSIONS";
	}
}
