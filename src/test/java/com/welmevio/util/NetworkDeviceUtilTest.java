package com.welmevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NetworkDeviceUtilTest {

	@Test
	public void aReplyReadOnlyInPartIsNotParsed() {
		byte[] response = new byte[256];
		System.arraycopy(new byte[] { (byte) 0xFF, 5, (byte) 0xF0, 0, 0, 0x09, 0x14, 0x01, 2, 4, 0, 0 }, 0, response, 0, 12);
		assertEquals(2, NetworkDeviceUtil.parseFirmwareInfo(response, 12).getFirmwareVersion());
		// the read stopped after the code: version and revision have not arrived
		assertNull(NetworkDeviceUtil.parseFirmwareInfo(response, 8));
	}
}
