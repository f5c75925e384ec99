package com.welmevio.advannetlib.spec.device;

import com.welmevio.spec.op.Op;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * An action a device runs on an event: an operation of one of its outputs. As a map: "id" (the
 * action type) and "op" (the operation's map, whose "class" names it).
 */
public abstract class DeviceAction implements XMLMarshallable {

	public enum ActionType {
		GPO_ACTION, MULTI_GPO_ACTION, BUZZER_ACTION, SPEAKER_ACTION
	}

	private final ActionType type;
	private Op op;

	protected DeviceAction(ActionType type) {
		this.type = type;
	}

	public ActionType getType() {
		return type;
	}

	public void setOp(Op op) {
		this.op = op;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("id", type.toString());
		if (op != null) {
			m.put("op", op.toXMap());
		}
		return m;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		Object o = m.get("op");
		if (o instanceof Map) {
			op = (Op) ClassFactoryManager.getGlobal().getInstance((Map) o);
		}
	}

	@Override
	public String toString() {
		return type + (op != null ? "[" + op + "]" : "");
	}
}
