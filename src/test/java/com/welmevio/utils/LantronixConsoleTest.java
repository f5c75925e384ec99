/*
 * Starts two module responders that differ in address and MAC, runs LantronixConsole with the
 * first module's MAC and a new IP, and checks that only that module moved to the new address.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.lantronix.LantronixModuleResponder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.Test;

/** Binds the modules' UDP port 30718: run under the shared port lock. */
public class LantronixConsoleTest {

	@Test(timeout = 60000)
	public void macAndIpSendTheIpSetupToThatModule() throws Exception {
		InetAddress next = InetAddress.getByName("127.0.21.9");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The second responder is what shows the setup went only to the MAC given with -m: its
		// address must stay 127.0.21.2.
		try (LantronixModuleResponder module = new LantronixModuleResponder(InetAddress.getByName("127.0.21.1"), new byte[] { 0, 0x20, 0x4A, 0x21, 0, 1 }, "MA");
				LantronixModuleResponder other = new LantronixModuleResponder(InetAddress.getByName("127.0.21.2"), new byte[] { 0, 0x20, 0x4A, 0x21, 0, 2 }, "X5")) {
			System.setOut(new PrintStream(out, true));
			// "00-20-4a-21-00-01" is the dash-separated hex of the first responder's MAC bytes.
			LantronixConsole.main(new String[] { "-m", "00-20-4a-21-00-01", "-p", "127.0.21.9" });
			// Restored right after main so the assertion messages go to the real output; the
			// finally restores it again if main throws.
			System.setOut(old);
			assertEquals(out.toString(), next, module.getAddress());
			assertEquals(InetAddress.getByName("127.0.21.2"), other.getAddress());
			assertTrue(out.toString(), out.toString().contains("IP changed to 127.0.21.9"));
		} finally {
			System.setOut(old);
		}
	}
}
