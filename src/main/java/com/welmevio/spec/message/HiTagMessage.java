package com.welmevio.spec.message;

/** The inventory of the tags that came in. */
public interface HiTagMessage extends InventoryMessage {
}
