package com.welmevio.impinj.indy;

/**
 * Error of the Indy platform, with a numeric code (e.g. 1281 reader not connected, 514 bank not
 * supported, 515 operation not supported, 1536 GPIO pins not assigned).
 */
public class IndyException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public IndyException(int code) {
		this(code, "Indy error " + code);
	}

	public IndyException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getHexCode() {
		return IndyUtil.printErrorInHex(code);
	}
}
