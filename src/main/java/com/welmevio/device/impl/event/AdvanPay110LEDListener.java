/*
 * Drives GPIO-connected LEDs from device events. onInit reads blink timings, mode-to-line
 * mappings, event filters and error lines from configuration, picks a starting line set and starts
 * a background LEDController thread. notify turns start, stop, read-mode change, tag-read and
 * error events into changes of the shared state field or the controller's line set, then wakes the
 * thread. The thread loops, toggling the active lines at a rate chosen by state and flashing the
 * error lines on request. shutdown sets the thread's flag and wakes it, and onInit must run before
 * notify because it creates the controller.
 */
package com.welmevio.device.impl.event;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.util.AdvanNetEventUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.Message;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class AdvanPay110LEDListener extends EventListenerSupport {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANPAY]");
	/**
	 * Blink states shared between notify and the controller thread; INACTIVE holds until the first
	 * DEVICE_START arrives.
	 */
	private static final int INACTIVE = 0;
	private static final int ACTIVE_OFF = 1;
	private static final int ACTIVE_ON = 2;
	private static final int ACTIVE_READ = 3;

	private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	private Set<String> blockedMessageTypes;
	
	/**
	 * Mode name to GPIO lines, kept in insertion order so the first configured mode can serve as
	 * the fallback start mode.
	 */
	private Map<String, List<Integer>> modes = new LinkedHashMap<String, List<Integer>>();
	private int activeOn;
	private int activeOff;
	private int readOn;
	private int readOff;
	private int readDuration;
	private LEDController controller;
	/**
	 * Volatile because notify writes it on the event thread while LEDController reads it in its
	 * loop.
	 */
	private volatile int state = INACTIVE;
	private boolean invert;
	private long readStart;
	/**
	 * Only lines that GPIOManagement accepts as GPIO lines are kept; unparsable entries are
	 * printed and skipped.
	 */
	private List<Integer> errorGPOs = new ArrayList<Integer>();
	public int errorFlashes;
	public int errorOnTime;
	public int errorOffTime;
	
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		invert = ch.getBoolean("invert", false);
		activeOn = ch.getInt("activeOn", 1000);
		activeOff = ch.getInt("activeOff", 1000);
		String tmp = ch.getString("errorGPO", "1,2,3");
		List<String>	lineValues = StringUtil.toList(tmp, ",");
		GPIOManagement mgm = OSManager.getGlobal().getGPIOManagement();
		for (String s : lineValues) {
			try {
				int line = Integer.parseInt(s);
				if (mgm.isGPIOLine(line, true))
					errorGPOs.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		readOn = ch.getInt("readOn", 50);
		readOff = ch.getInt("readOff", 50);
		readDuration = ch.getInt("readDuration", 400);
		errorFlashes = ch.getInt("errorFlashes", 5);
		errorOnTime = ch.getInt("errorOnTime", 100);
		errorOffTime = ch.getInt("errorOffTime", 100);
		
		// Read now but resolved only after modes has been built, at the end of this method.
		tmp = ch.getString("startMode");
		
		List<Map> ledMaps = ch.getList("leds", "led");
		if (ledMaps != null && ledMaps.size() > 0) {
			for (Map m : ledMaps) {
				String mode = ObjectHelper.getString("mode", m, null);
				String lineStr = ObjectHelper.getString("line", m, "");
				List<String> lineList = StringUtil.toList(lineStr, ",");
				List<Integer> lines = new ArrayList<Integer>();
				for (String s : lineList) {
					try {
						lines.add(Integer.parseInt(s));
					} catch (NumberFormatException e) {
						log.error("Invalid line definition: " + s);
					}
				}
				// Entries without a mode name or without at least one parsable line are dropped; a
				// repeated mode name replaces the earlier lines.
				if (!ObjectHelper.isVoid(mode) && lines.size() >= 1) {
					modes.put(mode, lines);
				}
			}
		}
		
		
		// Any of the four list names may hold entries, each naming an event class and a
		// comma-separated list of its event types; a class that fails to load is logged and
		// skipped.
		ledMaps = ch.getList(new String[] { "sendableEvents", "xsendableEvents", "ysendableEvents", "zsendableEvents" }, 
				new String[] { "sendableEvent", "xsendableEvent", "ysendableEvent", "zsendableEvent" });
		if (ledMaps != null) {
			for (Map m : ledMaps) {
				try {
					String eventTypeClass = (String) m.get("eventTypeClass");
					Class clazz = Class.forName(eventTypeClass);
					String eventType = (String) m.get("eventType");
					List<String> list = StringUtil.toList(eventType, ",");
					// A null type list becomes an empty list rather than a null entry.
					eventTypes.put(clazz, (list != null ? list : Collections.EMPTY_LIST));
				} catch (Exception e) {
					log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: " +
							m.get("eventTypeClass") + ". Error message: " + e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
				}
			}
		}

		String s = ch.getString("blockedMessages");
		if (!ObjectHelper.isVoid(s))
			blockedMessageTypes = StringUtil.toSet(s, ",");
		else
			blockedMessageTypes = Collections.EMPTY_SET;

		List<Integer> lines = null;
		// For example, a startMode of "X" that matches no configured mode falls back to the lines
		// of the first mode; with no modes at all, lines stays null.
		if (!ObjectHelper.isVoid(tmp) && modes.containsKey(tmp))
			lines = modes.get(tmp);
		if (lines == null && modes.size() > 0)
			lines = modes.values().iterator().next();

		controller = new LEDController(mgm);
		try {
			// A failure here is only printed and the thread starts anyway; with no active line it
			// idles in its 50 ms poll.
			controller.setLines(lines);
		} catch (Exception e) {
			e.printStackTrace();
		}
		controller.start();
	}
	
	public void notify(EventBase event) {
		AdvanNetEvent de = (AdvanNetEvent) event;
		// Only events whose class and type appear in eventTypes are handled, and one event may
		// expand into several messages.
		if (AdvanNetEventUtil.isSendable(eventTypes, de))	{
			 try {
				List<Message> messages = new ArrayList<Message>();
				AdvanNetEventUtil.loadMessages(de, messages);
				for (Message m : messages) {
					EventMessage em = (EventMessage) m;
					AdvanNetEvent internalEvent = em.getEvent();
					
					if (DeviceEvent.EventType.DEVICE_START.equals(internalEvent.getType())) {
						state = ACTIVE_ON;
						controller.update();
					} else if (DeviceEvent.EventType.DEVICE_STOP.equals(internalEvent.getType())) {
						state = ACTIVE_OFF;
						controller.update();
					} else if (DeviceEvent.EventType.DEVICE_MODE_CHANGE.equals(internalEvent.getType())) {
						// Mode changes do not affect the LEDs
					} else if (DeviceEvent.EventType.DEVICE_READMODE_CHANGE.equals(internalEvent.getType()))	{
						DeviceInfoEvent die = (DeviceInfoEvent) internalEvent;
						RFIDOperationMode newMode = die.getNewReadMode();
						 // Modes are matched by the operation mode's toString; an unmatched mode
						 // leaves the current lines in place.
						 if (controller != null && newMode != null && modes.containsKey(newMode.toString())) {
							try {
								controller.setLines(modes.get(newMode.toString()));
								controller.update();
							} catch (Exception e) {
								e.printStackTrace();
							}
						 }
					} else if (DeviceEvent.EventType.TAG_READ.equals(internalEvent.getType())) {
						// Tag reads during ACTIVE_OFF are ignored; the interrupt cuts short the
						// controller's current sleep so the fast read blink starts at once.
						if (state != ACTIVE_OFF) {
							state = ACTIVE_READ;
							readStart = System.currentTimeMillis();
							synchronized (controller) {
								controller.interrupt();
							}
						}
					} else if (DeviceEvent.EventType.DEVICE_ERROR.equals(internalEvent.getType()))	{
						if (controller != null)
							try {
								controller.onError();
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				}
			 } catch (Exception e) {
				 log.error("Error processing event.", e);
			 }
		}
	}

	public void shutdown() {
		if (controller != null) {
			// The flag is set before the notify so that the woken thread sees it in its loop test
			// or its wait guard.
			controller.shutdown = true;
			synchronized (controller) {
				controller.notify();
			}
		}
	}
	
	/**
	 * Background thread that owns the active line list; its synchronized methods share its
	 * monitor, so a line swap cannot run in the middle of a blink write.
	 */
	class LEDController extends Thread {
		volatile boolean shutdown;
		List<Integer> activeLines = new ArrayList<Integer>();
		private GPIOManagement mgm;
		private volatile boolean doError;
		
		public LEDController(GPIOManagement mgm) {
			super("AdvanPay.LEDController");
			this.mgm = mgm;
		}
		
		/**
		 * Sets the flag and then wakes a thread waiting in ACTIVE_OFF; the flash itself runs at
		 * the top of the next loop pass.
		 */
		public void onError() {
			doError = true;
			synchronized (this) {
				notify();
			}
		}
		
		/**
		 * Drives the old lines to the invert level, then adopts and raises only those new lines
		 * that are valid GPIO lines.
		 */
		synchronized void setLines(List<Integer> lines) throws Exception {
			for (int i = 0; i < activeLines.size(); i++) {
				if (mgm.isGPIOLine(activeLines.get(i), true))
					mgm.setGPO(activeLines.get(i), invert);
			}
			activeLines.clear();
			for (int i = 0; i < lines.size(); i++) {
				if (mgm.isGPIOLine(lines.get(i), true)) {
					activeLines.add(lines.get(i));
					mgm.setGPO(lines.get(i), !invert);
				}
			}
		}
		
		void update() {
			synchronized (this) {
				notify();
			}
		}
		
		public void run() {
			boolean ledState = false;
			while (!shutdown) {
				// Flash the error lines, then always switch them off again
				if (doError && errorGPOs.size() > 0) {
					try {
						// With the defaults this is 5 flashes of 100 ms on and 100 ms off, about
						// one second in all.
						for (int i = 0; i < errorFlashes; i++) {
							for (int j = 0; j < errorGPOs.size(); j++)
								mgm.setGPO(errorGPOs.get(j), !invert);
							Thread.sleep(errorOnTime);
							for (int j = 0; j < errorGPOs.size(); j++)
								mgm.setGPO(errorGPOs.get(j), invert);
							Thread.sleep(errorOffTime);
						}
					} catch (InterruptedException e) {
						if (shutdown)
							return;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						doError = false;
						try {
							for (int j = 0; j < errorGPOs.size(); j++)
								mgm.setGPO(errorGPOs.get(j), invert);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// With nothing to drive, the thread polls every 50 ms instead of blocking, so it
				// can pick up a state or line change.
				if (state == INACTIVE || !hasActiveLine()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						if (shutdown)
							return;
					}
					continue;
				}
				// A read blink reverts to ACTIVE_ON after readDuration; the defaults of 400 ms and
				// 50 ms phases give about eight toggles.
				if (state == ACTIVE_READ	&& System.currentTimeMillis() - readStart > readDuration)
					state = ACTIVE_ON;

				try {
					if (state == ACTIVE_OFF) {
						setLines(mgm, activeLines, !invert);
						ledState = invert;
						synchronized (this) {
							// State, shutdown and doError are checked again under the lock, so a
							// change made just before this point skips the wait instead of
							// blocking until the next notify.
							if (state == ACTIVE_OFF && !shutdown && !doError) wait(); // Wait until something changes
						}
					} else if (state == ACTIVE_ON) {
						// ledState records the level last written, so each pass writes the
						// opposite level and then sleeps activeOn or activeOff to match.
						setLines(mgm, activeLines, !ledState);
						ledState = !ledState;
						Thread.sleep(ledState ? activeOn : activeOff);
					} else if (state == ACTIVE_READ) {
						setLines(mgm, activeLines, !ledState);
						ledState = !ledState;
						Thread.sleep(ledState ? readOn : readOff);
					}
				} catch (InterruptedException e) {
					if (shutdown)
						return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On exit, every line of every configured mode is set to the invert level, not just
			// the currently active lines.
			for (List<Integer> lines : modes.values()) {
				for (int ledNo : lines) {
					try {
						mgm.setGPO(ledNo, invert);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Writes the single level b to every line in the list, under the controller's monitor.
		 */
		private synchronized void setLines(GPIOManagement mgm, List<Integer> lines, boolean b)
				throws Exception {
			for (int i = 0; i < lines.size(); i++)
				mgm.setGPO(lines.get(i), b);
		}

		private synchronized boolean hasActiveLine() {
			// Only the first active line is checked against the GPIO manager.
			return !activeLines.isEmpty() && mgm.isGPIOLine(activeLines.get(0), true);
		}
	}

}
