/*
 * Lets EventManagement.createEvent set an event's type and creation time.
 */
package com.welmevio.framework.spec.event;

public interface EventBaseSetter {

	void setType(EventBaseType type);

	void setTimeStamp(long timeStamp);
}
