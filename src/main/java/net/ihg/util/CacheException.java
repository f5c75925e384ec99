package net.ihg.util;

/** A cache that cannot take or give an entry. */
public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}
}
