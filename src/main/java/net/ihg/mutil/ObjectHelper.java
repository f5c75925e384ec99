package net.ihg.mutil;

/** The same helpers as net.ihg.util.ObjectHelper, under the name some callers import. */
public class ObjectHelper extends net.ihg.util.ObjectHelper {
}
