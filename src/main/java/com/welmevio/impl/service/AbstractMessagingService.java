package com.welmevio.impl.service;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;

/**
 * Hands messages on to another service ("target": a service name) on the caller's thread.
 */
public abstract class AbstractMessagingService extends AbstractService {

	private String target;

	public void onInit() {
		super.onInit();
		target = getConfigurationHelper().getString("target");
	}

	/**
	 * Delivers the message to the service named to (null: the configured target); headers and
	 * context are not used here; a positive delay (ms) postpones the delivery.
	 */
	protected void sendMessage(Message message, String to, Map<String, Object> headers, Object context, long delay) {
		String name = to != null ? to : target;
		MessageService ms = name == null ? null : (MessageService) ServiceManager.getGlobal().getService(name);
		if (ms == null) {
			log.warn(getServiceName() + ": no service '" + name + "' for message " + message.getType());
			return;
		}
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		ms.processMessage(message);
	}
}
