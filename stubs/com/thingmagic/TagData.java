// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** A tag's identity: its EPC. */
public class TagData {

	public final byte[] epc;

	public TagData(byte[] epc) {
		this.epc = epc.clone();
	}

	public String epcString() {
		return SimulatedTag.hex(epc);
	}

	@Override
	public String toString() {
		return "EPC:" + epcString();
	}
}
