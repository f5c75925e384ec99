package com.welmevio.impinj.indy;

/**
 * An operation the Indy chip ended with an error: besides the platform code it carries the code
 * the chip reported.
 */
public class IndyOperationException extends IndyException {

	private static final long serialVersionUID = 1L;

	private final int indyCode;

	public IndyOperationException(int code, int indyCode, String message) {
		super(code, message);
		this.indyCode = indyCode;
	}

	public int getIndyCode() {
		return indyCode;
	}
}
