/*
 * Builds a registry of encoder factories from configuration during initialization, keyed by ID,
 * and picks one as the default. Lookups see an empty map and a null default until onInit has run.
 */
package com.welmevio.impl.encoder;

import com.welmevio.spec.encoder.AdvanNetEncoder;
import com.welmevio.spec.encoder.AdvanNetEncoderFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

public class DefaultAdvanNetEncoder extends InitializableBase implements AdvanNetEncoder {
	private Map<String, AbstractEncoder> factories = new HashMap<String, AbstractEncoder>();
	private AbstractEncoder defFactory;

	@SuppressWarnings("rawtypes")
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();		
		// Each "fac" entry under "facs" is a map whose "id" names the factory; the mere presence
		// of a "def" key marks the default, whatever its value.
		List<Map> l = ch.getList("facs","fac");
		if(l != null){
			for(Map m : l){
				String id = (String)m.get("id");
				boolean def = m.containsKey("def");
				// The cast throws ClassCastException if the configured class is not an
				// AbstractEncoder.
				AbstractEncoder fact = (AbstractEncoder) ClassFactoryManager.getGlobal().getInstance(m);
				fact.ID = id;
				// With duplicate ids the later entry replaces the earlier one in the map; with
				// several "def" entries the last one wins.
				factories.put(id, fact);
				if(def){
					defFactory = fact;
				}
			}
		} 
		// Without a "def" marker the default is the first value of a HashMap iteration, which need
		// not follow configuration order.
		if(defFactory == null && factories.size() > 0){
			defFactory = factories.values().iterator().next();
		}
	}
	
	public Collection<String> getFactories() {
		return factories.keySet();
	}

	@Override
	public AdvanNetEncoderFactory getDefaultFactory() {
		return defFactory;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public AdvanNetEncoderFactory getFactoryByID(String id) {
		return factories.get(id);
	}

}
