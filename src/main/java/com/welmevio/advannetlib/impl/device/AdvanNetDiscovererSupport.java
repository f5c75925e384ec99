/*
 * Base for discoverers of AdvanNet server instances. On init it reads its id, an optional slave
 * discoverer and the discovery switch from configuration. It then asks discoverAtAddress for an
 * instance at each statically configured address and keeps the results by ID in instancesByID.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetDiscoverer;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.util.net.NetworkUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public abstract class AdvanNetDiscovererSupport extends InitializableBase implements
		AdvanNetDiscoverer {
	protected static final ClassLog log=ClassLog.getClassLog("[DEVICE_DISCOVERER]");
	/**
	 * Global settings read once when the class loads; discovery stays off unless this global
	 * switch enables it.
	 */
	protected static final boolean ENABLE_DISCOVERY=ConfigurationHelper.getGlobal().getBoolean("com.welmevio.advannetlib.advannet.discovery.Enable",false);
	/**
	 * Comma-separated list of server addresses registered at init; may be absent.
	 */
	protected static final String STATIC_SERVERS=ConfigurationHelper.getGlobal().getString("com.welmevio.advannetlib.advannet.static.AdvanNetServers");
	
	protected String id;
	protected AdvanNetDiscoverer slave;
	protected boolean enableDiscovery;
	
	protected Map<String, AdvanNetServerInstance> instancesByID=new HashMap<String, AdvanNetServerInstance>();
	protected Map<String, AdvanNetServerInstance> recoverableInstancesByID=new HashMap<String, AdvanNetServerInstance>();
	
	@Override
	public void onInit() {
		ConfigurationHelper ch=getConfigurationHelper();
		this.id=ch.getString("id");
		// A non-short-circuit AND of the local setting (default true) and the global switch
		// (default false), so local true with global false gives false.
		enableDiscovery = ch.getBoolean("enableDiscovery",true) & ENABLE_DISCOVERY;
		this.slave=(AdvanNetDiscoverer) ch.getObject("slave");
		
		if(!ObjectHelper.isVoid(STATIC_SERVERS)) {
			List<String> l=StringUtil.toList(STATIC_SERVERS,",");
			// Each address is parsed as IPv4; a null instance or a parse failure is logged, and
			// the loop moves on to the next address.
			for(String address: l) {
				try {
					AdvanNetServerInstance tmp=discoverAtAddress(NetworkUtil.ipv4FromString(address));
					if(tmp==null) {
						log.error("Unable to initialize advannet instance at: "+address);
					} else {
						// Keyed by the instance's own ID, so two addresses reporting the same ID
						// leave only the later one.
						instancesByID.put(tmp.getId(), tmp); 
					}
				} catch (UnknownHostException e) {
					log.error("Unable to initialize advannet instance at: "+address+". Error: "+e.getMessage());
				}
			}
		}
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Overrides the value computed in onInit, regardless of the global switch.
	 */
	public void enableDiscovery(boolean enable) {
		enableDiscovery=enable;
	}
}
