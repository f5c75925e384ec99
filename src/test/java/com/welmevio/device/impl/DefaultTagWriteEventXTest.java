/*
 * Serializes a tag write event with toXMap and checks that the old and new EPC strings set on it
 * come out under the oldepc and newepc keys.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.util.TagDataUtil;

import java.util.Map;

import org.junit.Test;

/** A tag write event as it is serialized for its listeners. */
public class DefaultTagWriteEventXTest {

	@Test
	public void toXMapWritesTheNewEPC() throws Exception {
		DefaultTagWriteEventX ev = new DefaultTagWriteEventX();
		// The event carries tag data built from a two byte EPC; the numeric arguments only fill
		// that data and are not checked here.
		ev.setTagDataX(TagDataUtil.createTagDataX(new DefaultTagDataX(), new byte[] { 0x30, 0x34 }, 2, 1, 3, -50, true));
		ev.setOldEpc("3034");
		ev.setNewEpc("E200");
		Map m = ev.toXMap();
		assertEquals("3034", m.get("oldepc"));
		assertEquals("E200", m.get("newepc"));
	}
}
