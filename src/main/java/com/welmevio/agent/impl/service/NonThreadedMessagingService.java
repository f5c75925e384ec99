/*
 * Handles each message by passing it directly to the inherited sendMessage, with null and zero for
 * the remaining arguments.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.impl.service.AbstractMessagingService;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;

public class NonThreadedMessagingService extends AbstractMessagingService implements MessageService {

    @Override
    public void processMessage(Message message) {

        this.sendMessage(message, null, null, null, 0);
    }
}
