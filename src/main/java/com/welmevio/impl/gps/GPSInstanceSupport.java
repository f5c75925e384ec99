/*
 * A GPS service base that holds listeners, each with its own rate limit, and per-location-type
 * message counters that a cron job logs. onInit registers the cron callback and zeroes both
 * counter maps for every LocType. notifyListeners passes a message to each listener unless that
 * listener's SendOptions holds back the message's type.
 */
package com.welmevio.impl.gps;

import com.welmevio.spec.gps.GPSInstance;
import com.welmevio.spec.gps.GPSLocation;

import java.util.HashMap;
import java.util.Map;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;

public class GPSInstanceSupport extends AbstractService implements GPSInstance,  CronCallback {

	private Map<GPSListener, SendOptions> listeners = new HashMap<GPSListener, SendOptions>();
	protected Map<GPSLocation.LocType, Long> lastMsgPosReceived = new HashMap<GPSLocation.LocType, Long>();
	protected Map<GPSLocation.LocType, Long> msgPosReceived = new HashMap<GPSLocation.LocType, Long>();
	private CronHandler cronHandler; 

	/**
	 * @see net.ihg.impl.services.AbstractService#onInit()
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		String cron = ch.getString("cron", "0 * * * *");
		// Guards against registering a second cron specification if onInit runs again.
		if (cronHandler == null) { 
			cronHandler = CronManager.getGlobal().addSpecification(cron, this);
		}
		// Seeding every LocType with zero lets callback unbox the values from get(type) without a
		// null check.
		for (GPSLocation.LocType type : GPSLocation.LocType.values()) {
			msgPosReceived.put(type, 0L);
			lastMsgPosReceived.put(type, 0L);
		}		
	}
	
	/**
	 * @see com.welmevio.spec.gps.GPSInstance#registerListener(com.welmevio.spec.gps.GPSInstance.GPSListener, int)
	 */
	@Override
	public void registerListener(GPSListener listener, int minPeriod) {
		if (listener != null) {
			// Registering the same listener again replaces its options and so clears its send
			// history.
			listeners.put(listener,new SendOptions(minPeriod));
		}
	}

	/**
	 * @see com.welmevio.spec.gps.GPSInstance#removeListenr(com.welmevio.spec.gps.GPSInstance.GPSListener)
	 */
	@Override
	public void removeListenr(GPSListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
	protected void notifyListeners(GPSMessage m) {
		for (GPSListener l : listeners.keySet())  {
			if (listeners.get(l).send(m.getType())) {
				l.onGPSMessage(m);
			}
		}
	}

	/**
	 * Rate limit for one listener, tracked separately for each message type.
	 */
	private static class SendOptions {
		long minPeriod  = 0;
		Map<String, Long> lastSendMap = new HashMap<String, Long>();
		
		public SendOptions(int minPeriod) {
			this.minPeriod = minPeriod;
		}
		
		/**
		 * A minPeriod of zero or less always sends. Otherwise, with minPeriod 1000 and a last send
		 * at 5000 ms, a message at 5800 is dropped; a message at 6001 is sent and becomes the new
		 * last-send time.
		 */
		boolean send(String type) {
			if (minPeriod <= 0) {
				return true;
			}
			
			Long l = lastSendMap.get(type);
			if (l == null || (System.currentTimeMillis() - l) > minPeriod) {
				lastSendMap.put(type, System.currentTimeMillis());
				return true;
			}
			
			return false;
		}
		
	}

	/**
	 * @see net.ihg.util.cron.CronCallback#callback(net.ihg.util.cron.CronHandler)
	 */
	@Override
	public boolean callback(CronHandler handler) {
		log.info("GPS position messages[" + msgPosReceived + "]");
		for (GPSLocation.LocType type : msgPosReceived.keySet()) {
			// Zero means no message of this type has arrived yet, so there is no age to log.
			if (lastMsgPosReceived.get(type) > 0) {
				long l = System.currentTimeMillis() - lastMsgPosReceived.get(type);
				log.info("GPS " + type + " last message [" + type + "] " + l + " ms ago.");
			}
		}
		
		return false;
	}

}
