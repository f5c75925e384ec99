/*
 * Accepts messages and discards them, logging only each message's type when debug logging is
 * enabled.
 */
package com.welmevio.impl.service;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;

public class VoidService extends AbstractService implements MessageService{
	public void processMessage(Message message) {
		if( log.isDebugEnabled() ){
			log.debug("VoidService.message: "+message.getType());
		}
	}
}
