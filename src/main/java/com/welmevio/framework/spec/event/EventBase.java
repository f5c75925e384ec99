package com.welmevio.framework.spec.event;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * An event: a type and the time it happened.
 */
public interface EventBase extends XMLMarshallable {

	EventBaseType getType();

	long getTimeStamp();
}
