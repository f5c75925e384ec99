package com.welmevio.spec.event;

/** A tag whose EPC was written: old and new EPC. */
public interface TagWriteEvent extends TagEventX {
}
