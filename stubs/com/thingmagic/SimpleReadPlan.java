// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** Which antennas an inventory uses, with an optional filter and an operation run on each tag. */
public class SimpleReadPlan {

	public int[] antennas;
	public TagProtocol protocol;
	public TagFilter filter;
	public TagOp op;
	public int weight;

	public SimpleReadPlan(int[] antennas, TagProtocol protocol, TagFilter filter, TagOp op, int weight) {
		this.antennas = antennas == null ? new int[0] : antennas;
		this.protocol = protocol;
		this.filter = filter;
		this.op = op;
		this.weight = weight;
	}
}
