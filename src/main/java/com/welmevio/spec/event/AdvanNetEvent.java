package com.welmevio.spec.event;

import java.util.Map;

import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.EventBaseType;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;

/** An event of the agent itself (boot, configuration, communication...). */
public interface AdvanNetEvent extends ActuatorEvent {

	enum AdvanNetEventType implements EventBaseType {
		ADVANNET_INFO(false),
		ADVANNET_BOOT_PROBLEM(true),
		ADVANNET_COMM_PROBLEM(true),
		ADVANNET_CONF_PROBLEM(true),
		ADVANNET_OTHER_PROBLEMS(true),
		ADVANNET_INTERNAL_ERROR(true),
		ADVANNET_RUNTIME_ERROR(true),
		ADVANNET_READER_ERROR(true),
		ADVANNET_READER_CONFIG_ERROR(true),
		ADVANNET_DEVICE_CONNECTED(false),
		ADVANNET_DEVICE_DISCONNECTED(true),
		ADVANNET_DEVICE_FAILED_VALIDATION(true),
		HTTP_SERVICE_SENT(false);

		private final boolean error;

		AdvanNetEventType(boolean error) {
			this.error = error;
		}

		public boolean isErrorType() {
			return error;
		}
	}

	String getAdvanNetId();

	void setAdvanNetId(String id);

	Message getMessage() throws MessageException;

	/** Values that travel with the event, by name. */
	Map<String, Object> getContext();

	/** Identifies the event among others of its type (for de-duplication). */
	String getContextId();

	void setContextId(String id);

	void activate();

	void passivate();

	boolean isActive();
}
