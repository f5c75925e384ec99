package com.welmevio.os.io;

/**
 * Something that happened on an I/O handler.
 */
public abstract class IOEvent {

	public static enum Type {
		GPI,
		ADC
	}

	protected Object source;

	protected IOEvent(Object source) {
		this.source = source;
	}

	/** The handler the event comes from. */
	public Object getSource() {
		return source;
	}

	public abstract Type getType();
}
