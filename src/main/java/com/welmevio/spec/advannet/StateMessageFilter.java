package com.welmevio.spec.advannet;

/**
 * Selects the state messages returned by AdvanNetInstance.getMessages(filter).
 */
public interface StateMessageFilter {
	public boolean accepts(StateMessage msg);
}
