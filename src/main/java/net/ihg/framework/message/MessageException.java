/*
 * Checked failure of message creation; DefaultMessageFactory turns it into InvalidFormatException
 * when rebuilding from an XMap.
 */
package net.ihg.framework.message;

public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}
}
