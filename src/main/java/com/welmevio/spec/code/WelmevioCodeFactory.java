package com.welmevio.spec.code;

/** Parses and validates the product codes of one code version. */
public interface WelmevioCodeFactory {

	WelmevioCode parse(String code) throws WelmevioCodeException;

	boolean validate(String code);
}
