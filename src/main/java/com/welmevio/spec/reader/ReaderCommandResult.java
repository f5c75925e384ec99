package com.welmevio.spec.reader;

/**
 * The answer of a reader to a raw command.
 */
public interface ReaderCommandResult {
}
