/*
 * Declares an HTTP transport. testServer may throw IOException, while shoudlAlarm reports its
 * outcome for a tag, antenna, message and signature through the two callbacks.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.model.TagDataX;

import java.io.IOException;

public interface HTTPTransport {
	@FunctionalInterface
	public static interface HTTPOnCompletionHandler {
		public void onComplete(boolean success);
	}
	
	@FunctionalInterface
	public static interface HTTPOnErrorHandler {
		public void onError(Throwable t);
	}

	public void testServer(String s) throws IOException;

	public void shoudlAlarm(TagDataX tag, int antenna, byte[] msg, byte[] signature,
			HTTPOnCompletionHandler onCompletion, HTTPOnErrorHandler onError);
}
