package com.welmevio.spec.encoder;

/** The configured encoder factories, one of them the default. */
public interface AdvanNetEncoder {

	AdvanNetEncoderFactory getDefaultFactory();
}
