/*
 * Round-trips RequestPacket_V1 and ResponsePacket_V1 through getBytes and their parsing
 * constructors. It also checks that the response parser throws ProtocolException for arbitrary
 * text, a request packet and a truncated request.
 */
package com.welmevio.spec.device.discovery.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welmevio.spec.device.discovery.ProtocolException;
import com.welmevio.util.net.NetworkSettings;

import java.util.Arrays;

import net.ihg.util.SoftwareVersion;

import org.junit.Test;

/**
 * The version 1 discovery packets as the agent's service and the AdvanNetLib client exchange them:
 * what one end writes the other reads back; other packets are refused.
 */
public class DiscoveryPacketsTest {

	@Test
	public void requestAndResponseReadBackWhatWasWritten() throws Exception {
		RequestPacket_V1 request = new RequestPacket_V1();
		request.setAdvanNetLibVersion(new SoftwareVersion("2.5", "7"));
		byte[] b = request.getBytes();
		// The bytes sit at offset 2 with one spare byte after them, so parsing must honour the
		// offset and length rather than read the whole array.
		byte[] framed = new byte[b.length + 3];
		System.arraycopy(b, 0, framed, 2, b.length);
		RequestPacket_V1 read = new RequestPacket_V1(framed, 2, b.length);
		// The protocol major is 1 although only the library version was set.
		assertEquals(1, read.getProcotolMajor());
		assertEquals("2.5", read.getAdvanNetLibVersion().getVersion());

		ResponsePacket_V1 response = new ResponsePacket_V1();
		response.setStatus((byte) 2);
		response.setMacAddress(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 });
		response.setAddress(new byte[] { 10, 0, 0, 7 });
		response.setType(NetworkSettings.Type.STATIC);
		// a datagram buffer is larger than the packet
		ResponsePacket_V1 answer = new ResponsePacket_V1(Arrays.copyOf(response.getBytes(), 512));
		assertEquals(2, answer.getStatus());
		assertArrayEquals(new byte[] { 10, 0, 0, 7 }, answer.getAddress());
		assertArrayEquals(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }, answer.getMacAddress());
		// No version was set on the response, so it reads back as null.
		assertNull(answer.getVersion());
	}

	@Test
	public void otherPacketsAreRefused() throws Exception {
		byte[] request = new RequestPacket_V1().getBytes();
		// The third case is the request cut to its first six bytes.
		for (byte[] b : new byte[][] { "HELLO".getBytes(), request, Arrays.copyOf(request, 6) }) {
			try {
				new ResponsePacket_V1(b);
				throw new AssertionError("accepted " + Arrays.toString(b));
			} catch (ProtocolException e) {
				// refused
			}
		}
	}
}
