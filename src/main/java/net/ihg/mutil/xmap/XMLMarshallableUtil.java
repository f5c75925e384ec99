package net.ihg.mutil.xmap;

/** The same helpers as net.ihg.util.xmap.XMLMarshallableUtil, under the name some callers import. */
public class XMLMarshallableUtil extends net.ihg.util.xmap.XMLMarshallableUtil {
}
