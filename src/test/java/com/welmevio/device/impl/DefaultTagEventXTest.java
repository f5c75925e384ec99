package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** A tag event as it is serialized for its listeners. */
public class DefaultTagEventXTest {

	@Test
	public void toXMapWritesTheEPCSetWithoutTagData() {
		DefaultTagEventX ev = new DefaultTagEventX();
		ev.setEPC(new byte[] { 0x30, 0x34, (byte) 0xAB });
		Map m = ev.toXMap();
		assertEquals("3034AB", m.get("epc"));
	}
}
