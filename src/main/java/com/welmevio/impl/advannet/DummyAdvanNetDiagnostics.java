/*
 * Diagnostics that takes no action on state changes: notify only writes the new state to the debug
 * log when debug logging is enabled, and shutdown does nothing.
 */
package com.welmevio.impl.advannet;

import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

/**
 * An example diagnostics system. 
 */
public class DummyAdvanNetDiagnostics extends InitializableBase implements AdvanNetDiagnostic {
	
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	
	
	public DummyAdvanNetDiagnostics() {
		
	}

	public void shutdown() {
		//Nothing to do. 
	}

	public void notify(AdvanNetInstance.SystemState state) {
		if(log.isDebugEnabled()){
			log.debug("DummyDiagnostics() system state changed to: "+ state);
		}
		
	}

	
	
	
}
