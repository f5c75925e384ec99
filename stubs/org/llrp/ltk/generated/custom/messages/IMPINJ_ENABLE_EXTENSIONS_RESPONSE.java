// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.generated.parameters.LLRPStatus;

public class IMPINJ_ENABLE_EXTENSIONS_RESPONSE extends CUSTOM_MESSAGE {

	public IMPINJ_ENABLE_EXTENSIONS_RESPONSE() {
	}

	/** The reply as the toolkit decoded it. */
	public IMPINJ_ENABLE_EXTENSIONS_RESPONSE(CUSTOM_MESSAGE m) {
		setMessageID(m.getMessageID());
		setVendorIdentifier(m.getVendorIdentifier());
		setMessageSubtype(m.getMessageSubtype());
		setData(m.getData());
	}

	/** The LLRPStatus parameter that the message data holds. */
	public LLRPStatus getLLRPStatus() {
		return new LLRPStatus(getData().encodeBinary());
	}

	@Override
	public String getName() {
		return "IMPINJ_ENABLE_EXTENSIONS_RESPONSE";
	}
}
