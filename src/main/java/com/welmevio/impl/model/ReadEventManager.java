package com.welmevio.impl.model;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class ReadEventManager extends InitializableBase {
	
	private static final ClassLog log = ClassLog.getClassLog("ReadEventManager");

	/**
	 * Resolved when the class loads, from the READ_EVENT_MANAGER factory entry; the cast fails for
	 * any other type.
	 */
	private static ReadEventManager _global = (ReadEventManager) ClassFactoryManager
	      .getGlobal().getInstance("READ_EVENT_MANAGER");
	
	public static ReadEventManager getGlobal() {
		return _global;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}
}
