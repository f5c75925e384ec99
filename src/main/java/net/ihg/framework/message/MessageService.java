package net.ihg.framework.message;

import net.ihg.framework.service.Service;

/**
 * A service that consumes messages.
 */
public interface MessageService extends Service {

	void processMessage(Message message);
}
