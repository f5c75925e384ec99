/*
 * Filters an inventory by evaluating a configured condition tree against each read event and
 * keeping only the events that pass. Key conditions compare attribute values fetched from the
 * event by name. Time conditions pass an event only the first time its key combination is seen
 * within a window. And/Or combine their children with short-circuiting. The result is written back
 * through InventorySetter; otherwise the inventory stays unchanged and a throttled message is
 * logged. The condition comes from onInit, fromXMap or setCondition, but the time-window cache is
 * created only in onInit.
 */
package com.welmevio.impl;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.InventoryFilter;
import com.welmevio.spec.model.InventorySetter;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.ihg.framework.condition.And;
import net.ihg.framework.condition.Condition;
import net.ihg.framework.condition.ConditionSetter;
import net.ihg.framework.condition.Equals;
import net.ihg.framework.condition.KeyCondition;
import net.ihg.framework.condition.NotEquals;
import net.ihg.framework.condition.Or;
import net.ihg.framework.condition.TimeCondition;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class ConditionBasedInventoryFilter extends InitializableBase implements
		InventoryFilter, ConditionSetter {

	protected static final ClassLog log = ClassLogFactory.getLog("[FILTER]");
	

	private Condition cond;
	
	/**
	 * Maps a time-condition key to a marker whose lifetime is the condition's window.
	 */
	private ObjectCache cache;
	
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = this.getConfigurationHelper();

		this.cond = (Condition) ch.getObject("condition");
		
		this.cache = ObjectCacheManager.getNew("INV_FILTER", "INV_FILTER");
	}

	
	@Override
	public void filter(Inventory inv) throws InventoryException {
		// Passing events keep their original iteration order.
		List<ReadEvent> filteredEvents = new ArrayList<ReadEvent>();
		for (ReadEvent re : inv.getItems().values()) {
			if(this.evaluateCondition(this.cond, re)) {
				filteredEvents.add(re);
			}
		}
		
		if(inv instanceof InventorySetter) {
			InventorySetter setter = (InventorySetter) inv;
			setter.setItems(filteredEvents, true);
		} else {
			// The inventory keeps all its items; the message is rate-limited under a per-class
			// key.
			LogUtil.logWithFrequency(this.getClass().getName() + "SETTER", 200, log, "Inventory does not allow modifications.", 3);
		}
	}
	
	private boolean evaluateCondition(Condition c, ReadEvent re) {
		if(c instanceof KeyCondition) {
			return this.evaluateKeyCondition((KeyCondition) c, re);
		} else if(c instanceof TimeCondition) {
			return this.evaluateTimeCondition((TimeCondition) c, re);
		} else if(c instanceof And) {
			List<Condition> l = ((And) c).getList();
			// An empty And passes and an empty Or fails. Short-circuiting also means a time
			// condition after a failing sibling is never evaluated, so it caches nothing.
			for (Condition cond : l) {
				if(!this.evaluateCondition(cond, re)) {
					return false;
				}
			}
			return true;
		} else if(c instanceof Or) {
			List<Condition> l = ((Or) c).getList();
			for (Condition cond : l) {
				if(this.evaluateCondition(cond, re)) {
					return true;
				}
			}
			return false;
		}
		
		// Unknown condition types, including a null condition, reject every event.
		log.warn("evaluateCondition() unsupported condition type: " + c);
		
		return false;
	}
	
	private boolean evaluateTimeCondition(TimeCondition c, ReadEvent re) {
		try {
			// With no keys, every event passes and nothing is cached.
			if(c.getKeys().size() == 0) {
				return true;
			}
			
			StringBuffer sb = new StringBuffer();
			// The key joins attribute values with "-", e.g. keys epc and antenna with values E1
			// and 2 give "E1-2-".
			for (String key : c.getKeys()) {
				Object obj = ObjectHelper.invokeCall(re, key, true, true);
				if(obj == null) {
					LogUtil.logWithFrequency(this.getClass().getName() + "NULL_TIME_OBJ", 200, log, "Invalid attribute defined by: " + key + " in object: " + re + ". Ignoring condition", 4);
					// A missing attribute lets the event through instead of dropping it.
					return true;
				}
				sb.append(obj.toString());
				sb.append("-");
			}
			
			String key = sb.toString();
			
			boolean found = false;
			if(this.cache.get(key) != null) {
				found = true;
				if(log.isDebugEnabled()) {
					log.debug("TimeWindow. found object[" + key + "] in cache!!");
				}
			} else {
				if(log.isDebugEnabled()) {
					log.debug("TimeWindow. Object[" + key + "] not found in cache!!");
				}
				
				// The first sighting is cached for the window, and repeats are rejected while the
				// entry is live, e.g. with 5000 ms, E1 passes at t=0, fails at 2000 and passes
				// again after expiry.
				this.cache.put(key, "", c.getTimeWindow());
			}
			
			return !found;
		} catch (Exception e) {
			// Any failure, such as an attribute call throwing, rejects the event.
			log.error("", e);
			return false;
		}
	}
	
	private boolean evaluateKeyCondition(KeyCondition c, ReadEvent re) {
		try {
			String attName = c.getKey();
			String value = c.getValue();
			
			Set<Object> objs = new HashSet<Object>();
			// An attribute may yield several values, and all of them are collected.
			ObjectHelper.invokeCallMultiple(re, attName, objs);
			
			if(objs == null || objs.size() == 0) {
				if(log.isDebugEnabled()) {
					LogUtil.logWithFrequency("KEYCONDITION_" + c.getKey() + "_" + c.getValue(), 200, log, "evaluateKeyCondition() unable to find the value for attribute: " + c.getKey() + " .Ignoring condition. ReadEvent: " + re, 3);
				}
				
				// An event without the attribute fails every key condition, NotEquals included.
				return false;
			}
			
			if(c instanceof Equals) {
				// Equals needs every value to equal the string and NotEquals needs none to, so
				// values {1,2} against "1" fail both.
				for (Object obj : objs) {
					if(!value.equals(obj.toString())) {
						return false;
					}
				}
				return true;
			} else if(c instanceof NotEquals) {
				for (Object obj : objs) {
					if(value.equals(obj.toString())) {
						return false;
					}
				}
				return true;
			} else {
				// value is treated as a regular expression
				Pattern p = Pattern.compile(value);
				
				for (Object obj : objs) {
					if(!p.matcher(obj.toString()).find()) {
						return false;
					}
				}
				
				return true;
			}
		} catch (Exception e) {
			// An invalid regular expression also lands here and rejects the event.
			log.error("", e);
			return false;
		}
	}
	
	@Override
	public Map toXMap() {
		// Only the class alias and the condition are serialized.
		Map m = new LinkedHashMap();

		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil
				.getJavaClassnameAlias(this.getClass().getName()));

		XMLMarshallableUtil.setObject(m, "condition", this.cond);
		
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		this.cond = (Condition) XMLMarshallableUtil.getObject(m, "condition");
	}

	protected Collection<String> hidden = new HashSet<String>();

	public void addHiddenAttribute(String att) {
		this.hidden.add(att);
	}

	public void addHiddenAttributes(Collection<String> atts) {
		this.hidden.addAll(atts);
	}


	/**
	 * Replaces the condition without clearing the time-window cache.
	 */
	public void setCondition(Condition cond) {
		this.cond = cond;
	}
}
