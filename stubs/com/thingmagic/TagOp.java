// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** An operation on one tag, run by Reader.executeTagOp or embedded in a SimpleReadPlan. */
public abstract class TagOp {

	/** Runs the operation on the simulated tag; returns its result (data read) or null. */
	abstract Object run(Reader reader, SimulatedTag tag) throws ReaderException;

	/** Whether the tag takes part in the operation at all (every tag, but for the EAS alarm). */
	boolean answers(SimulatedTag tag) {
		return true;
	}
}
