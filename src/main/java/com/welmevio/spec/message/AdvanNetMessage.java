package com.welmevio.spec.message;

import net.ihg.framework.message.Message;

/** A message that carries the ID of the agent that sent it. */
public interface AdvanNetMessage extends Message {

	void setAdvanNetId(String id);
}
