package net.ihg.mutil;

/** The same helpers as net.ihg.util.StringUtil, under the name some callers import. */
public class StringUtil extends net.ihg.util.StringUtil {
}
