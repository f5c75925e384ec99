/*
 * Adapts the threaded messaging base to MessageService: processMessage hands each message to
 * sendMessage with three null arguments and -1L.
 */
package com.welmevio.agent.impl.service;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractThreadedMessagingService;

public class ThreadedMessagingService extends AbstractThreadedMessagingService  implements MessageService{

	public ThreadedMessagingService() {
	}
	
	@Override
	public void processMessage(Message message) {
		sendMessage(message, null, null, null,-1L);
	}

}
