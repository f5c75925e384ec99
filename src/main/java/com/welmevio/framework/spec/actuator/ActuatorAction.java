package com.welmevio.framework.spec.actuator;

import java.util.Collection;
import java.util.Map;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.event.EventBaseType;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Something done in answer to an event (a GPO pulse, a buzzer, a LED...).
 */
public interface ActuatorAction extends Identifiable, XMLMarshallable {

	ActionFuture execute(ActuatorEvent event);

	/** How long an execution lasts, in ms. */
	long getExpectedDuration();

	/** Executions with the same running context exclude each other. */
	long getRunningContext(ActuatorEvent event);

	void stop();

	boolean isCompatible(EventBaseType type);

	/** Checks the action's configuration (xmap) against the context (e.g. DEVICE_ID). */
	void verify(Map xmap, Map<String, Object> ctx) throws ActuatorException;

	void addHiddenAttribute(String att);

	void addHiddenAttributes(Collection<String> atts);
}
