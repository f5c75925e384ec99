package com.welmevio.device.impl;

import com.welmevio.spec.message.HiTagMessage;

/** The inventory of the tags that came in (alias HI_TAG, the tracker's state of a tag that came in). */
public class DefaultHiTagMessage extends DefaultInventoryMessage implements HiTagMessage {
}
