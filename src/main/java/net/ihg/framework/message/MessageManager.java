package net.ihg.framework.message;

import net.ihg.impl.message.DefaultMessageFactory;

/**
 * Holds the framework's root message factory.
 */
public class MessageManager {

	private static final MessageFactory factory = new DefaultMessageFactory();

	public static MessageFactory getMessageFactory() {
		return factory;
	}
}
