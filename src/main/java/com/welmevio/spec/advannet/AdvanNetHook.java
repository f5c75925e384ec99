package com.welmevio.spec.advannet;

import com.welmevio.framework.spec.event.EventListener;

/**
 * User hook loaded from the system property "com.welmevio.advannet.hook". It is called at the
 * boot steps, gets every new state message and is registered as an event listener.
 */
public interface AdvanNetHook extends EventListener {
	public void onPreLoadConfig();

	public void onPreStart();

	public void onStop();

	public void onMessage(StateMessage msg);
}
