package net.ihg.mutil;

/** The same helpers as net.ihg.util.EnumUtil, under the name some callers import. */
public class EnumUtil extends net.ihg.util.EnumUtil {
}
