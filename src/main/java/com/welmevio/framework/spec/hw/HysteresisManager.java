package com.welmevio.framework.spec.hw;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Hands out hysteresis instances by type: a class factory alias (e.g. one configuring
 * com.welmevio.framework.impl.hw.ThresholdHysteresis with its low and high thresholds).
 */
public class HysteresisManager {

	private static final ClassLog log = ClassLogFactory.getLog("[HYSTERESIS]");
	private static final HysteresisManager global = new HysteresisManager();

	public static HysteresisManager getGlobal() {
		return global;
	}

	/** A new instance of the type, or null when the type is unknown. */
	public Hysteresis getHysteresis(String type) {
		if (type == null) {
			return null;
		}
		try {
			return (Hysteresis) ClassFactoryManager.getGlobal().getInstance(type);
		} catch (RuntimeException e) {
			log.warn("Unknown hysteresis type " + type + ": " + e.getMessage());
			return null;
		}
	}
}
