package com.welmevio.mutil;

/**
 * The hex helpers under the package some callers import them from: see net.ihg.util.HexStringX.
 */
public class HexStringX extends net.ihg.util.HexStringX {
}
