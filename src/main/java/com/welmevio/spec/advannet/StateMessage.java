package com.welmevio.spec.advannet;

import com.welmevio.framework.spec.event.EventBaseType;

import java.util.Date;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A status message of the running AdvanNet (problem or information), kept for a time to live.
 */
public interface StateMessage extends XMLMarshallable {
	public EventBaseType getType();

	public String getMessage();

	public String getError();

	public Date getDate();
}
