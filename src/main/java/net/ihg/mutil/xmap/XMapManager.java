package net.ihg.mutil.xmap;

/** The same parser as net.ihg.util.xmap.XMapManager, under the name some callers import. */
public class XMapManager extends net.ihg.util.xmap.XMapManager {
}
