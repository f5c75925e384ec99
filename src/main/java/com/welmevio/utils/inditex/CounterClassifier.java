/*
 * Keeps one TagReads per EPC, keyed by the EPC's hex string and fed by update with each TagDataX
 * read. isInFittingRoom compares the largest per-antenna read count among central beams with that
 * among lateral beams. Subclasses reuse reads and usePort and replace only that decision. clear
 * and clear(epc) drop what has accumulated, so later queries for those EPCs answer NOT_KNOWN_EPC
 * until new reads arrive.
 */
package com.welmevio.utils.inditex;

import com.welmevio.spec.model.TagDataX;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CounterClassifier implements FittingClassifier {

	protected Map<String, TagReads> reads;
	protected boolean usePort;

	public CounterClassifier(boolean usePort) {
		
		this.usePort = usePort;
		
		// A load factor of 0.5 makes the map grow once it is half full.
		reads = new HashMap<String, TagReads>(256,0.5f);
	}

	@Override
	public void update(TagDataX data) {
		String epc = data.getEPC().toHexString();

		TagReads tr = reads.get(epc);
		if (tr == null) {
			// Each new TagReads gets this classifier's usePort, so all keys of one classifier
			// share the same antenna layout.
			tr = new TagReads(usePort);
		}
		tr.updateRead(data.getAntenna(), data.getMux1(), data.getMux2(), data.getRssi());

		// The put stores newly created entries; for existing ones it only replaces the entry with
		// itself.
		reads.put(epc, tr);
		
	}

	@Override
	public State isInFittingRoom(String epc) {
		TagReads tr = reads.get(epc);

		if (tr == null) {
			return State.NOT_KNOWN_EPC;
		}

		long central[] = tr.getMaxCentralBeams();
		long lateral[] = tr.getMaxLateralBeams();

		State state;
		// The maximum count decides first. A tie falls back to the second element, which TagReads
		// counts as the number of times the running maximum rose. Example: central [12,3] and
		// lateral [12,2] give IN_CORRIDOR.
		if (central[0] > lateral[0]) {
			state = State.IN_CORRIDOR;
		} else if (central[0] < lateral[0]) {
			state = State.IN_FITTING;
		} else {
			if (central[1] > lateral[1]) {
				state = State.IN_CORRIDOR;
			} else if (central[1] < lateral[1]) {
				state = State.IN_FITTING;
			} else {
				state =  State.UNDEFINED;
			}

		}

	
		System.out.println("[" + epc +"][" + state +"] Central: " + Arrays.toString(central)  + " Lateral: " + Arrays.toString(lateral)); 
		
		return state;

	}

	@Override
	public String getName() {
		return getClass().getSimpleName() + "[" + (usePort?"USE_PORT":"DO_NOT_USE_PORT") + "]";
	}

	@Override
	public void clear() {
		
		reads.clear();
		
	}

	@Override
	public void clear(String epc) {
		reads.remove(epc);
		
	}

}
