package com.welmevio.os;

/**
 * A service of the host operating system, looked up by name.
 */
public interface OSService {
}
