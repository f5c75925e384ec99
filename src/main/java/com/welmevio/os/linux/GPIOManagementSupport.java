/*
 * Base for GPIO management: onInit loads the debug, verbose and dryRun flags from configuration,
 * and the class keeps a listener list and an id-keyed settings map that subclasses use when
 * dispatching IO events. The flags are static, so every instance shares them and the last onInit
 * run sets their values.
 */
package com.welmevio.os.linux;

import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.io.IOADCEvent;
import com.welmevio.os.io.IOEvent;
import com.welmevio.os.io.IOGPIEvent;
import com.welmevio.os.io.IOListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class GPIOManagementSupport extends InitializableBase implements GPIOManagement {
	protected static ClassLog log = ClassLogFactory.getLog("[OS_MANAGER.GPIO]");

	protected static boolean debug;
	protected static boolean verbose;
	protected static boolean dryRun;

	protected List<IOListener> listeners = new ArrayList<IOListener>();

	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		debug = ch.getBoolean("debug", false);
		verbose = ch.getBoolean("verbose", false);
		dryRun = ch.getBoolean("dryRun", false);
	}

	@Override
	public void registerListener(IOListener listener) {
		// Listeners are kept in registration order and may be added twice, in which case they
		// receive each event twice; removeListener drops one occurrence.
		this.listeners.add(listener);
	}

	public boolean removeListener(IOListener listener) {
		return listeners.remove(listener);
	}

	protected void notifyListeners(IOEvent event) {
		for (IOListener l : listeners) {
			l.notify(event);
		}
	}

	/**
	 * Splits a batch by type, testing ADC first so an event of both types goes only to notifyADC;
	 * each listener then gets at most three calls, and empty groups are skipped.
	 */
	protected void notifyListeners(List<IOEvent> events) {
		List<IOGPIEvent> gpiEvents = new ArrayList<IOGPIEvent>();
		List<IOADCEvent> adcEvents = new ArrayList<IOADCEvent>();
		List<IOEvent> others = new ArrayList<IOEvent>();

		int n = events.size();

		for (int i = 0; i < n; i++) {
			IOEvent e = events.get(i);
			if (e instanceof IOADCEvent) {
				adcEvents.add((IOADCEvent) e);
			} else {
				if (e instanceof IOGPIEvent) {
					gpiEvents.add((IOGPIEvent) e);
				} else {
					others.add(e);
				}
			}
		}

		if (gpiEvents.size() > 0) {
			for (IOListener l : listeners) {
				l.notifyGPI(gpiEvents);
			}
		}

		if (adcEvents.size() > 0) {
			for (IOListener l : listeners) {
				l.notifyADC(adcEvents);
			}
		}

		if (others.size() > 0) {
			for (IOListener l : listeners) {
				l.notify(others);
			}
		}
	}

	/**
	 * Settings by id; putting an id again replaces its value, and a missing id reads as null.
	 */
	private Map<Integer, Object> settings = new HashMap<Integer, Object>();

	@Override
	public void putSetting(int id, Object value) {
		settings.put(id, value);
	}

	public Object getSetting(int id) {
		return settings.get(id);
	}
}
