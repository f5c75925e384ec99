package com.welmevio.spec.message;

import com.welmevio.spec.event.AdvanNetEvent;

import net.ihg.framework.message.Message;

/** A message that carries an event. */
public interface EventMessage extends Message {

	AdvanNetEvent getEvent();

	void setEvent(AdvanNetEvent event);

	void setStatus(String status);
}
