/*
 * Configurator whose working behaviour is a mute flag: mute logs whether it is muting or unmuting,
 * then stores the flag that isMutted returns.
 */
package com.welmevio.impl.advannet;

import com.welmevio.spec.advannet.AdvanNetConfigurator;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class JSONAdvanNetConfigurator extends InitializableBase implements AdvanNetConfigurator{

	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET_CONF]");
	
	/**
	 * Starts false, and only mute changes it.
	 */
	private boolean mutted;
	
	
	/*
	 * does nothing
	 */
	public JSONAdvanNetConfigurator() {
	}

	/**
	 * Not implemented just yet
	 */
	public void configureSystem(Object obj) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	/**
	 * Not implemented just yet
	 */
	public void configureDevice(String id, Object obj) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	
	public void mute(boolean mute) {
		log.info((mute ? "Muting" :"Unmuting") + " system");
		mutted = mute;
	}

	public boolean isMutted() {
		return mutted;
	}
	
	
	
	
	
	
}
