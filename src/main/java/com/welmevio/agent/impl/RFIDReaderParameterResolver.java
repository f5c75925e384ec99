/*
 * Resolves parameter keys for RFID readers, addressed by reader IP or by "all", to
 * RFIDReaderParameterHandler instances cached per address. localKeys resolves each managed IP,
 * prefixes that handler's keys with the IP, and then adds the "all" group.
 */
package com.welmevio.agent.impl;

import com.welmevio.framework.impl.resolver.ParameterResolverSupport;
import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.spec.ParameterResolver;
import com.welmevio.framework.util.ParameterUtil;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.util.ReaderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class RFIDReaderParameterResolver extends ParameterResolverSupport implements ParameterResolver {
	private final static ClassLog log = ClassLog.getClassLog("com.welmevio.agent.impl.RFIDParameterHandler");
	private static final String ALL_READERS = "all";
	/**
	 * Keyed by the address part of a key; reached only through the synchronized localResolveKey.
	 */
	private Map<String, RFIDReaderParameterHandler> resolvers = new HashMap<String, RFIDReaderParameterHandler>();

	public synchronized ParameterHandler localResolveKey(String key) {
		String address = StringUtil.getFirstPart(key, "/");
		Set<RFIDReader> readers = new HashSet<RFIDReader>();
		if (ALL_READERS.equals(address)){
			readers.addAll(ReaderUtil.getAllReaders());
		}else{
			readers.add(ReaderManager.getGlobal().getManagement().getReaderForIP(address));
		}
		// Only the first request for an address stores its reader set; later calls still build a
		// new set, but they return the cached handler, which keeps its original readers.
		RFIDReaderParameterHandler resolver = resolvers.get(address);
		if (resolver==null){
			resolver = new RFIDReaderParameterHandler();
			resolver.setReaders(readers);
			resolvers.put(address, resolver);
		}
		return resolver;
	}

	public Iterator<Parameter> localKeys() {
		List<Parameter> l = new ArrayList<Parameter>();
		Iterator<String> ips = ReaderManager.getGlobal().getManagement().getReadersIPs();
		while(ips.hasNext()){
			String ip = ips.next();
			ParameterHandler handler = localResolveKey(ip);
			Iterator<Parameter> it = handler.getKeys();
			Parameter p;
			while(it.hasNext()){
				p = it.next();
				l.add(ParameterUtil.createParameter(ip+"/"+p.getKey(), p.getRequiredType(), p.getDescription(), p.getCurrentValue()));
			}
		}
		// No handler is asked for the "all" group here; its entries come from getParameters with
		// no current value.
		l.addAll(RFIDReaderParameterHandler.getParameters(ALL_READERS+"/"));
		return l.iterator();
	}


}
