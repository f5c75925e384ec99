package com.welmevio.spec.reader;

/**
 * A raw command for a reader.
 */
public interface ReaderCommand {
}
