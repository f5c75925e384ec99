package com.welmevio.impl.model;

/**
 * 
 * Callback when disruptor has been inactive for an specific period of time.
 * 
 */
public interface DisruptorInactivityListener {

	/**
	 * Inactivity period in nanoseconds.
	 * @return the inactivity period in nanoseconds
	 */
	long getInactivityNanos();
	
	/**
	 * The disruptor was inactive for the specified inactivity period of time.
	 */
	void onInactivity();
}
