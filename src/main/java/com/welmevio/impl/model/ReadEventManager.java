/*
 * Holds one process-wide instance taken from the class factory under "READ_EVENT_MANAGER" when the
 * class loads. Distance resolvers are looked up by id, preferring an instance already running over
 * asking the factory to build one.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.model.DistanceResolver;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class ReadEventManager extends InitializableBase {
	
	private static final ClassLog log = ClassLog.getClassLog("ReadEventManager");

	private static ReadEventManager _global = (ReadEventManager) ClassFactoryManager
	      .getGlobal().getInstance("READ_EVENT_MANAGER");
	
	public static ReadEventManager getGlobal() {
		return _global;
	}
	
	/** The distance resolver running under the id, else the one its alias builds; null if none. */
	public DistanceResolver getResolverById(String id) {
		Object o = ClassFactoryManager.getGlobal().getRunningInstance(id);
		try {
			// A failed build is logged rather than thrown, so callers only ever see a resolver or
			// null.
			if (o == null) o = ClassFactoryManager.getGlobal().getInstance(id);
		} catch (Exception e) {
			log.warn("No distance resolver " + id + ": " + e);
		}
		return o instanceof DistanceResolver ? (DistanceResolver) o : null;
	}

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}
}
