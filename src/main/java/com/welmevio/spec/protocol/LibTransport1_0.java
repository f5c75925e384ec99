/*
 * Holds the AdvanNet frame header tokens pre-encoded as US-ASCII bytes, one byte per character.
 */
package com.welmevio.spec.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Frame tokens of the AdvanNet data stream (port 3177):
 * "ADVANNET/1.1\r\nContent-Length:N\r\nContent-Type:text/xml\r\n\r\n" then the body.
 */
public interface LibTransport1_0 {

	/**
	 * These are tokens only; the slash, colons, CRLF and length digits of the frame are not
	 * included.
	 */
	byte[] HEADER_BYTES = "ADVANNET".getBytes(StandardCharsets.US_ASCII);
	byte[] VERSION_1_1_BYTES = "1.1".getBytes(StandardCharsets.US_ASCII);
	byte[] CONTENT_LENGTH_BYTES = "Content-Length".getBytes(StandardCharsets.US_ASCII);
	byte[] CONTENT_TYPE_BYTES = "Content-Type".getBytes(StandardCharsets.US_ASCII);
	byte[] TEXT_XML_BYTES = "text/xml".getBytes(StandardCharsets.US_ASCII);
	byte[] APPLICATION_XML_BYTES = "application/xml".getBytes(StandardCharsets.US_ASCII);
}
