/*
 * Holds one global agent message factory, fetched from the global class factory by a fixed key,
 * and sets the framework message factory as its root when the class loads.
 */
package com.welmevio.agent.spec.message;

import net.ihg.framework.message.MessageManager;
import net.ihg.util.ClassFactoryManager;

public class AgentMessageManager {

	private static final AgentMessageFactory global_ =
		(AgentMessageFactory)
		ClassFactoryManager.getGlobal().getInstance("AGENT_MESSAGE_FACTORY");
		
	static {
		global_.setRootAgentFactory(MessageManager.getMessageFactory());
	}
	
	public static AgentMessageFactory getMessageFactory() { return global_; }
}
