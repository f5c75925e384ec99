package com.welmevio.os.io;

/**
 * An analog to digital converter pin.
 */
public interface ADCHandler extends IOHandler {
}
