/*
 * A typed message that keeps the GPS instance it came from and a context map; subclasses fill the
 * context through setCtx, and readers get a read-only view.
 */
package com.welmevio.impl.gps;

import com.welmevio.spec.gps.GPSInstance;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.ihg.framework.message.AbstractMessage;

public class BaseGPSMessage extends AbstractMessage implements GPSInstance.GPSMessage {
	
	private Map<String, Object> ctx = new HashMap<String, Object>();
	private GPSInstance instance;
	
	public BaseGPSMessage(String type, GPSInstance instance) {
		super(type);
		this.instance = instance;
	}

	public Map<String, Object> getCtx() {
		return Collections.unmodifiableMap(ctx);
	}
	
	protected Object setCtx(String key, Object value) {
		// Returns the key's previous value, or null if the key was absent.
		return ctx.put(key, value);
	}
	
	public GPSInstance getInstance() {
		return instance;
	}

}
