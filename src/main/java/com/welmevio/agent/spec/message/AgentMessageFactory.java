/*
 * Extends the framework message factory with a setter for a root message factory.
 */
package com.welmevio.agent.spec.message;

import net.ihg.framework.message.MessageFactory;

public interface AgentMessageFactory extends MessageFactory {
	void setRootAgentFactory(MessageFactory f);
}
