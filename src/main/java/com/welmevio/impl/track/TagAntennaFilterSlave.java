/*
 * Abstract filter that takes a "slave" TagAntennaFilter from configuration in onInit and passes
 * listener registration and removal on to it, rather than using the inherited listener set.
 */
package com.welmevio.impl.track;

import com.welmevio.util.TagAntennaFilter;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;

public abstract class TagAntennaFilterSlave extends TagAntennaFilterSupport {

	protected static final ClassLog log = ClassLog.getClassLog("[FILTER]");
	
	protected TagAntennaFilter slave;
		
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		slave = (TagAntennaFilter)ch.getObject("slave");
	}
	
	@Override
	public void addListener(TagAntennaFilterTrackerListener listener) {
		// Before onInit, or when no slave is configured, the listener is silently dropped.
		if(listener != null && slave != null) slave.addListener(listener);
	}

	@Override
	public void removeListener(TagAntennaFilterTrackerListener listener) {
		if(listener != null && slave != null) slave.removeListener(listener);
	}

}
