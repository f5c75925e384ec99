/*
 * A device event for a general-purpose input line, with the edge direction, the line number and
 * the pulse duration; only the low-to-high direction has a setter.
 */
package com.welmevio.spec.event;

import com.welmevio.framework.spec.event.EventBaseSetter;
public interface GPIEvent extends DeviceEvent, EventBaseSetter {

	boolean isLowToHigh();

	boolean isHighToLow();

	int getLine();

	int getPulseDuration();

	void setLowToHigh(boolean high);

	void setLine(int line);

	void setPulseDuration(int duration);
}
