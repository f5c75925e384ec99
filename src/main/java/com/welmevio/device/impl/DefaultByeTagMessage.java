package com.welmevio.device.impl;

import com.welmevio.spec.message.ByeTagMessage;

/** The inventory of the tags that went away (alias BYE_TAG, the tracker's state of a tag that went away). */
public class DefaultByeTagMessage extends DefaultInventoryMessage implements ByeTagMessage {
}
