/*
 * Keeps a synchronized set of Monitorable objects and answers an OID query by asking each
 * registered one, in set iteration order, whether it serves that OID; the first one that does
 * supplies the entries.
 */
package com.welmevio.impl.monitor;

import com.welmevio.framework.spec.monitor.MonitorManagement;
import com.welmevio.framework.spec.monitor.Monitorable;
import com.welmevio.framework.spec.monitor.OIDEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.ihg.util.InitializableBase;

public class DefaultMonitorManagement extends InitializableBase implements MonitorManagement{
	
	private Collection<Monitorable> set;
	
	public DefaultMonitorManagement(){ 
		set = new HashSet<Monitorable>();
	}

	/**
	 * Null is ignored and a monitorable already in the set is not added twice.
	 */
	public synchronized void register(Monitorable monitorable){
		if(monitorable != null && !set.contains( monitorable )){
			set.add( monitorable );
		}
	}
	
	public synchronized void unregister(Monitorable monitorable){
		if(monitorable != null){
			set.remove( monitorable );
		}
	}

	/**
	 * Returns a copy so callers, getOIDvalue included, can iterate without holding the lock while
	 * others register or unregister.
	 */
	public synchronized Collection<Monitorable> getMonitored() {
		return new HashSet<Monitorable>( set );
	}

	public List<OIDEntry> getOIDvalue(String oid) throws IOException {
		for(Monitorable m : getMonitored()){
			if(m.serves( oid )){
				return m.getMonitoredData( oid );
			}
		}
		// When no registered monitorable serves the OID, the result is an empty list rather than
		// null.
		return Collections.EMPTY_LIST;
	}

}
