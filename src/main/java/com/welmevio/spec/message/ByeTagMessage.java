package com.welmevio.spec.message;

/** The inventory of the tags that went away. */
public interface ByeTagMessage extends InventoryMessage {
}
