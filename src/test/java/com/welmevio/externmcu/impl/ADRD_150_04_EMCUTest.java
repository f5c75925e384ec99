/*
 * Runs the external MCU driver against a scripted board on a pseudo-terminal. The board answers
 * each opcode from a switch and records the frames it receives, and board.toString() lists them in
 * order. The driver is built from a config map through the class factory, with the pty path as its
 * UART. It is connected with initConnector and then sent text. A flag in the board script changes
 * its reply to the text frame, so the second send fails.
 */
package com.welmevio.externmcu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.comm.Msp430Device;
import com.welmevio.comm.Pty;
import com.welmevio.spec.hid.Sendable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Test;

/** The external MCU that types text to a USB host, on its UART (a pseudo-terminal with a small board). */
public class ADRD_150_04_EMCUTest {

	/**
	 * A new pseudo-terminal for each test instance, closed by close() after the test.
	 */
	private final Pty pty = new Pty();

	@After
	public void close() {
		pty.close();
	}

	/**
	 * Wraps a single text unit with one modifier in a Sendable, and the unit list stays mutable so
	 * that clear and addUnit act on it.
	 */
	private static Sendable text(String text, Sendable.Modifiers mod) {
		List<Sendable.SendableUnit> units = new ArrayList<Sendable.SendableUnit>();
		units.add(new Sendable.SendableUnit() {
			public String getText() {
				return text;
			}

			public List<Sendable.Modifiers> getModifiers() {
				return Collections.singletonList(mod);
			}
		});
		return new Sendable() {
			public void clear() {
				units.clear();
			}

			public void addUnit(SendableUnit unit) {
				units.add(unit);
			}

			public List<SendableUnit> getUnits() {
				return units;
			}
		};
	}

	@Test(timeout = 20000)
	public void textGoesOutAsAUsbSendFrameWithItsModifiers() throws Exception {
		// An array so the lambda can read a value the test changes later.
		final boolean[] hostGone = { false };
		Msp430Device board = new Msp430Device(pty, (op, payload) -> {
			switch (op) {
			case 0xF0:
				return new byte[5];
			case 0xD1: // USB enumeration active
				return new byte[] { (byte) 0x83 };
			case 0xF3:
				// Echoes the first payload byte, followed by four zero bytes.
				return new byte[] { payload[0], 0, 0, 0, 0 };
			case 0xD0:
				// Once hostGone is set, the text frame gets null instead of an empty reply.
				return hostGone[0] ? null : new byte[0];
			default:
				return new byte[0];
			}
		});
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", ADRD_150_04_EMCU.class.getName());
		conf.put("uart", pty.path);
		conf.put("timeout", "300");
		ADRD_150_04_EMCU emcu = (ADRD_150_04_EMCU) ClassFactoryManager.getGlobal().getInstance(conf);
		emcu.initConnector();
		assertTrue(emcu.isConnected(false));
		assertTrue(emcu.send(text("ABC", Sendable.Modifiers.SHIFT_LEFT), new byte[] { 10, 13 }));
		// Expected frames in order: F0, D1, F3 with byte 03, an F2 frame ending 02 before the
		// text, D0 carrying A, B, C and the suffix bytes 0A 0D, then an F2 frame ending 00 after
		// the text.
		assertEquals("[F0, D1, F3 03, F2 03 00 00 00 02, D0 41 42 43 0A 0D, F2 03 00 00 00 00]", board.toString());

		// a host that does not take the text: the send fails
		hostGone[0] = true;
		assertFalse(emcu.send(text("D", Sendable.Modifiers.SHIFT_LEFT), null));
	}
}
