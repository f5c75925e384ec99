/*
 * Contract for the classifiers: reads go in through update, an EPC is queried for its State, and
 * clear forgets reads for all EPCs or one.
 */
package com.welmevio.utils.inditex;

import com.welmevio.spec.model.TagDataX;

public interface FittingClassifier {

	public enum State {
		IN_FITTING, IN_CORRIDOR, UNDEFINED, NOT_KNOWN_EPC
	};

	public String getName();
	public void update (TagDataX data);
	public State isInFittingRoom(String epc);
	public void clear();
	public void clear(String epc);
}
