/*
 * Checked exception for a commit or rollback that failed, optionally carrying the underlying
 * cause.
 */
package com.welmevio.util.spec.transaction;

/**
 * A commit or rollback that failed.
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransactionException(String msg) {
		super(msg);
	}

	public TransactionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
