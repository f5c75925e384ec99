/*
 * Builds people counter instances from the "instances" configuration list during onInit and keeps
 * them in a map keyed by each entry's id, so getInstance and getCounterIDs only reflect what
 * onInit loaded.
 */
package com.welmevio.impl.device;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.PeopleCounterInstance;
import com.welmevio.spec.device.PeopleCounterMgm;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class DefaultPeopleCounterMgm extends InitializableBase implements PeopleCounterMgm {
	
	/* Logger */
	private static final ClassLog log = ClassLog.getClassLog("device");
	
	/* Instances map. Counter ID as key */
	private Map<String,PeopleCounterInstance> instances = new HashMap<String,PeopleCounterInstance>();
	
	
	
	
	
	@Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		
		List<Map> list = ch.getList("instances", "instance");
		if(list!=null && list.size()>0) {
			for (Map m : list) {
				// If building or casting an entry fails, the stack trace is printed and that entry
				// is skipped while the rest still load; a repeated id replaces the earlier
				// instance.
				try {
					String id = (String) m.get("id");
					instances.put(id, (PeopleCounterInstance) ClassFactoryManager.getGlobal().getInstance(m));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	public Collection<String> getCounterIDs() {
		// Returns the map's live key view, not a copy.
		return instances.keySet();
	}
	
	
	@Override
	public PeopleCounterInstance getInstance(String id) throws DeviceException {
		// An unknown id yields null rather than an exception.
		return instances.get(id);
	}
	
	
}
