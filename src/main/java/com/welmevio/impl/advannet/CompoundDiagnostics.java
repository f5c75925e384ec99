/*
 * Fans system-state notifications out to a list of child diagnostics built from configuration,
 * optionally dropping repeats of the last state. Shutdown is forwarded to every child in
 * configuration order.
 */
package com.welmevio.impl.advannet;

import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class CompoundDiagnostics extends InitializableBase implements AdvanNetDiagnostic{

	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	
	private AdvanNetInstance.SystemState currentSS = null;
	private List<AdvanNetDiagnostic> list = new ArrayList<AdvanNetDiagnostic>();
	private boolean forceUpdate;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.forceUpdate = ch.getBoolean("forceUpdate", false);
		// Each entry map is instantiated through the global class factory; an entry that fails is
		// logged and skipped, so the list can end up shorter than the configuration.
		List<Map> l = ch.getList(new String[]{"entries"},new String[]{"entry"});
		if(l != null){
			for(Map m : l){
				try {
					list.add((AdvanNetDiagnostic)ClassFactoryManager.getGlobal().getInstance(m));
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}
	
	@Override
	public synchronized void notify(AdvanNetInstance.SystemState state) {
		// skip unchanged states unless forced
		if(!forceUpdate && currentSS !=null && currentSS.equals(state))
			return;
		// Recorded before forwarding, and the first notification is always forwarded because
		// currentSS starts out null.
		currentSS = state;
		for(AdvanNetDiagnostic d : list)
			d.notify(state);
	}

	@Override
	public void shutdown() {
		for(AdvanNetDiagnostic d : list)
			d.shutdown();
	}
	
}
