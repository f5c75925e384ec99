/*
 * Drives LED GPO lines from device events. notify filters the events, expands each into messages
 * and maps start, stop, calibration, tag-read and error events onto a shared volatile state or an
 * error flag, then wakes the controller thread. The LEDController thread loops, reading that state
 * and writing blink patterns to the lines. onInit must run before notify, because it reads the
 * configuration and creates and starts the controller. shutdown sets a flag that the thread checks
 * on each pass.
 */
package com.welmevio.device.impl.event;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.util.AdvanNetEventUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.Message;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class AdvanSafe100LEDListener extends EventListenerSupport {

	private static final ClassLog log = ClassLog.getClassLog("[ADVANPAY]");

	/**
	 * State codes shared between notify and the controller loop. While the state is INACTIVE, the
	 * loop polls every 50 ms without touching the lines.
	 */
	private static final int INACTIVE = 0;
	private static final int ACTIVE_OFF = 1;
	private static final int ACTIVE_ON = 2;
	private static final int ACTIVE_ON_CAL = 3;
	private static final int ACTIVE_READ = 4;

	private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	private Set<String> blockedMessageTypes;

	private int activeOn, activeOff;
	private int activeCalOn, activeCalOff;
	private int readOn, readOff;
	private int readDuration;

	private LEDController controller;

	private volatile int state = INACTIVE;
	/**
	 * State restored once a tag-read hold expires.
	 */
	private volatile int oldState = INACTIVE;
	/**
	 * Level written to switch lines off; error flashes write the opposite level.
	 */
	private boolean invert;
	/**
	 * Time when TAG_READ entered ACTIVE_READ; the loop compares it with readDuration.
	 */
	private volatile long readStart;
	/**
	 * Holds only entries that parse as integers and that GPIOManagement accepts as GPIO lines; any
	 * other entry is printed and skipped.
	 */
	private List<Integer> errorGPOs = new ArrayList<Integer>();

	/**
	 * One error burst lasts errorFlashes * (errorOnTime + errorOffTime) ms; with the defaults that
	 * is 5 * (100 + 100) = 1000 ms.
	 */
	public int errorFlashes;

	public int errorOnTime;

	public int errorOffTime;
	/**
	 * When false, ACTIVE_ON writes false to the lines once instead of blinking.
	 */
	private boolean enableOn;

	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		invert = ch.getBoolean("invert", true);

		activeOn = ch.getInt("activeOn", 50);
		// With enableOn set, ACTIVE_ON holds the lines true for activeOn ms and false for
		// activeOff ms, 50 and 60000 by default.
		activeOff = ch.getInt("activeOff", 60000);
		enableOn = ch.getBoolean("enableOn", false);

		activeCalOn = ch.getInt("activeCalOn", 1000);
		activeCalOff = ch.getInt("activeCalOff", 1000);

		String tmp = ch.getString("errorGPO", "1,2,3,4");
		List<String> l = StringUtil.toList(tmp, ",");
		GPIOManagement mgm = OSManager.getGlobal().getGPIOManagement();
		for (String s : l) {
			try {
				int line = Integer.parseInt(s);
				if (mgm.isGPIOLine(line, true)) {
					errorGPOs.add(line);
				}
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

		tmp = ch.getString("startMode");

		// Each map names an eventTypeClass and a comma-separated eventType list. A class that
		// fails to load is logged and skipped, and a null list is stored as empty.
		List<Map> sendableEventMaps = ch.getList(new String[] { "sendableEvents", "xsendableEvents",
				"ysendableEvents", "zsendableEvents" }, new String[] { "sendableEvent", "xsendableEvent",
				"ysendableEvent", "zsendableEvent" });

		if (sendableEventMaps != null) {
			for (Map m : sendableEventMaps) {
				String eventTypeClass = null;
				String eventType = null;
				try {
					eventTypeClass = (String) m.get("eventTypeClass");
					Class clazz = Class.forName(eventTypeClass);
					eventType = (String) m.get("eventType");
					List<String> list = StringUtil.toList(eventType, ",");
					this.eventTypes.put(clazz, list != null ? list : Collections.EMPTY_LIST);
				} catch (Exception e) {
					log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: "
							+ m.get("eventTypeClass") + ". Error message: " + e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				}
			}
		}
		String s = ch.getString("blockedMessages");
		if (!ObjectHelper.isVoid(s)) {
			blockedMessageTypes = StringUtil.toSet(s, ",");
		} else {
			blockedMessageTypes = Collections.EMPTY_SET;
		}

		// Created after all fields are read, so the thread starts with the final configuration;
		// notify dereferences controller without a null check.
		controller = new LEDController(mgm);
		controller.start();
	}

	/**
	 * Casts the event to AdvanNetEvent and each message to EventMessage. Every state change is
	 * made under the controller's monitor and followed by update(), so a loop waiting in
	 * ACTIVE_OFF wakes and re-reads the state.
	 */
	public void notify(EventBase event) {
		AdvanNetEvent advanEvent = (AdvanNetEvent) event;

		if (AdvanNetEventUtil.isSendable(eventTypes, advanEvent)) {
			try {
				List<Message> l = new ArrayList<Message>();
				AdvanNetEventUtil.loadMessages(advanEvent, l);
				for (Message m : l) {
					EventMessage em = (com.welmevio.spec.message.EventMessage) m;
					AdvanNetEvent internalEvent = em.getEvent();
					if (DeviceEvent.EventType.DEVICE_START.equals(internalEvent.getType())) {
						// DEVICE_START does not override calibration blinking.
						if (ACTIVE_ON_CAL != state) {
							synchronized (controller) {
								state = ACTIVE_ON;
								controller.update();
							}
						}
						continue;
					} else if (DeviceEvent.EventType.DEVICE_STOP.equals(internalEvent.getType())) {
						synchronized (controller) {
							state = ACTIVE_OFF;
							controller.update();
						}
						continue;
					} else if (DeviceEvent.EventType.DEVICE_READMODE_START_CAL.equals(internalEvent.getType())) {
						synchronized (controller) {
							state = ACTIVE_ON_CAL;
							controller.update();
						}
						// The interrupt also breaks a sleep in progress, such as the 2000 ms idle
						// of ACTIVE_ON, so calibration blinking starts at once.
						synchronized (controller) {
							controller.interrupt();
						}
						continue;
					} else if (DeviceEvent.EventType.DEVICE_READMODE_STOP_CAL.equals(internalEvent.getType())) {
						synchronized (controller) {
							state = ACTIVE_ON;
							controller.update();
						}
						continue;
					} else if (DeviceEvent.EventType.TAG_READ.equals(internalEvent.getType())) {
						// Reads count only during calibration. The loop holds the lines for the
						// read period, then restores oldState on the first pass where more than
						// readDuration ms have passed since readStart.
						if (ACTIVE_ON_CAL == state) {
							oldState = state;
							state = ACTIVE_READ;
							readStart = System.currentTimeMillis();
							synchronized (controller) {
								controller.interrupt();
							}
						}
						continue;
					} else if (DeviceEvent.EventType.DEVICE_ERROR.equals(internalEvent.getType())) {
						// Errors leave the state unchanged and only raise the controller's flag.
						if (controller != null) {
							try {
								controller.onError();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("Error processing event.", e);
			}
		}
	}

	/**
	 * The flag is set before notify, so a thread woken from wait() sees it at the top of the loop;
	 * a sleeping thread is not interrupted and exits once its sleep ends.
	 */
	public void shutdown() {
		if (controller != null) {
			controller.shutdown = true;
			synchronized (controller) {
				controller.notify();
			}
		}
	}

	/**
	 * Its own monitor serves as the wait/notify handoff with the listener.
	 */
	class LEDController extends Thread {
		volatile boolean shutdown;
		List<Integer> activeLines = Arrays.asList(1, 2, 3, 4);
		private GPIOManagement mgm;
		private volatile boolean doError;

		public LEDController(GPIOManagement mgm) {
			super("AdvanSafe.LEDController");
			this.mgm = mgm;
		}

		/**
		 * The flag is set before notify so that the ACTIVE_OFF guard sees it and skips waiting.
		 */
		public void onError() {
			doError = true;
			synchronized (this) {
				this.notify();
			}
		}

		void update() {
			synchronized (this) {
				this.notify();
			}
		}

		public void run() {
			boolean ledState = false;

			try {

				while (true) {
					if (shutdown) {
						return;
					}

					// Runs ahead of state handling whatever the state. The finally block always
					// turns the error lines off and clears doError, so errors raised during a
					// burst merge into that burst.
					if (doError && errorGPOs.size() > 0) {
						try {
							for (int i = 0; i < errorFlashes; i++) {
								for (int j = 0; j < errorGPOs.size(); j++) {
									mgm.setGPO(errorGPOs.get(j), !invert);
								}
								Thread.sleep(errorOnTime);
								for (int j = 0; j < errorGPOs.size(); j++) {
									mgm.setGPO(errorGPOs.get(j), invert);
								}
								Thread.sleep(errorOffTime);
							}
						} catch (InterruptedException e1) {
							if (shutdown) {
								return;
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						} finally {
							doError = false;
							try {
								for (int j = 0; j < errorGPOs.size(); j++) {
									mgm.setGPO(errorGPOs.get(j), invert);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (state != INACTIVE && mgm.isGPIOLine(activeLines.get(0), true)) {
						synchronized (this) {
							if (state == ACTIVE_READ && (System.currentTimeMillis() - readStart) > readDuration) {
								state = oldState;
							}
						}
						try {
							if (state == ACTIVE_OFF) {
								setLines(mgm, activeLines, invert);
								ledState = invert;
								synchronized (this) {
									// Rechecked under the lock so a notify sent between setLines
									// and this point is not lost: the state has already changed,
									// and the wait is skipped.
									if (state == ACTIVE_OFF && !shutdown && !doError) {
										wait();
									}
								}
							} else if (state == ACTIVE_ON) {
								if (!enableOn) {
									if (ledState) {
										setLines(mgm, activeLines, false);
										ledState = false;
									}
									Thread.sleep(2000);
								} else {
									// ledState tracks the last level written, so each pass inverts
									// it.
									setLines(mgm, activeLines, !ledState);
									ledState = !ledState;
									Thread.sleep(ledState ? activeOn : activeOff);
								}
							} else if (state == ACTIVE_ON_CAL) {
								setLines(mgm, activeLines, !ledState);
								ledState = !ledState;
								Thread.sleep(ledState ? activeCalOn : activeCalOff);
							} else if (state == ACTIVE_READ) {
								// The lines are left as they were for the read period.
								Thread.sleep(readDuration);
							}
						} catch (InterruptedException e) {
							if (shutdown) {
								return;
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						// idle until a state is set and the LED lines are available
						try {
							Thread.sleep(50);
						} catch (InterruptedException e3) {
							if (shutdown) {
								return;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				log.error(e.getMessage(), e);
				System.exit(45);
			} catch (Throwable t) {
				log.error("", t);
			}
		}

		private void setLines(GPIOManagement mgm, List<Integer> lines, boolean b) throws Exception {
			for (int i = 0; i < lines.size(); i++) {
				mgm.setGPO(lines.get(i), b);
			}
		}

	}

}
