package com.welmevio.spec.gps;

import java.util.Map;

import net.ihg.framework.message.Message;

/**
 * A GPS receiver. It sends its LOCATION, TIME, MSG and ERROR messages to the registered listeners,
 * each no more often than the period the listener asked for.
 */
public interface GPSInstance {

	public interface GPSMessage extends Message {
		public enum Type {
			LOCATION, TIME, MSG, ERROR
		}

		/** LOC (a GPSLocation), TIME (a GPSTime) or MSG (a text), as the type says. */
		public Map<String, Object> getCtx();

		public GPSInstance getInstance();
	}

	public interface GPSListener {
		public void onGPSMessage(GPSMessage msg);
	}

	public void registerListener(GPSListener listener, int minPeriod);

	public void removeListenr(GPSListener listener);
}
