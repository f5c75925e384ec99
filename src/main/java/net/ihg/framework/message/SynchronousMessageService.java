package net.ihg.framework.message;

/**
 * A service that answers a message with another one, on the caller's thread.
 */
public interface SynchronousMessageService {

	Message processMessageSynchronous(Message message);
}
