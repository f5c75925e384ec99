/*
 * Decides a tag's side from the mean read count per central antenna against the mean per lateral
 * antenna, taken from the TagReads that CounterClassifier collects. The parent instead compares
 * maximum counts.
 */
package com.welmevio.utils.inditex;

public class CounterAverageClassifier extends CounterClassifier {

	
	public CounterAverageClassifier(boolean usePort) {
		super(usePort);
	}
	
	@Override
	public State isInFittingRoom(String epc) {
		TagReads tr = reads.get(epc);
		
		if (tr == null) {
			
			return State.NOT_KNOWN_EPC;
		}

		float central = tr.getAvgCentralBeams();
		float lateral = tr.getAvgLateralBeams();

		State state;
		// Example: central 3.5 and lateral 5.0 give IN_FITTING; equal means give UNDEFINED.
		if (central > lateral) {
			state = State.IN_CORRIDOR;
		} else if (central < lateral) {
			state = State.IN_FITTING;
		} else {
			state = State.UNDEFINED;
		}
			
		System.out.println("[" + epc +"][" + state +"] Central: " + central  + " Lateral: " + lateral); 
				
		return state;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName() + "[" + (usePort?"USE_PORT":"DO_NOT_USE_PORT") + "]";
	}

}
