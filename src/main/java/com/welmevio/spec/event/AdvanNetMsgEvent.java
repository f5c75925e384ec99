/*
 * An agent event that carries a text message and an exception, given as a Throwable or as text.
 */
package com.welmevio.spec.event;

public interface AdvanNetMsgEvent extends AdvanNetEvent {

	void setMsg(String msg);

	void setMsgException(Throwable t);

	void setMsgException(String ex);
}
