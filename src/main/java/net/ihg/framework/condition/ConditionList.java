/*
 * Keeps the ordered child conditions that And and Or share. onInit fills the list from the
 * settings through the class factory, toXMap writes it under the concrete class name, and fromXMap
 * rebuilds it from a map. In both readings, entries that are not maps are skipped.
 */
package net.ihg.framework.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

/**
 * A condition made of others, configured as conditions/condition{class, ...}.
 */
abstract class ConditionList extends InitializableBase implements Condition, XMLMarshallable {

	private final List<Condition> list = new ArrayList<Condition>();

	public void onInit() {
		List l = getConfigurationHelper().getList("conditions", "condition");
		if (l != null) {
			for (Object o : l) {
				if (o instanceof Map) {
					// Each child is built from its own map, and the cast throws for an object that
					// is not a Condition.
					list.add((Condition) ClassFactoryManager.getGlobal().getInstance((Map) o));
				}
			}
		}
	}

	public List<Condition> getList() {
		return list;
	}

	public Map toXMap() {
		Map m = new java.util.LinkedHashMap();
		m.put("class", getClass().getName());
		Map c = new java.util.LinkedHashMap();
		XMapUtil.createMultipleChildMap(c, "condition", list);
		m.put("conditions", c);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		// Clearing first makes fromXMap replace, not extend, what onInit loaded.
		list.clear();
		List l = XMapUtil.getMultipleChild(m, "conditions", "condition");
		for (Object o : l != null ? l : new ArrayList()) {
			if (o instanceof Map) {
				list.add((Condition) XMLMarshallableUtil.getObjectFromMap((Map) o));
			}
		}
	}
}
