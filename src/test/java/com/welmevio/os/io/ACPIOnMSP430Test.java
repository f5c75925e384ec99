package com.welmevio.os.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.comm.Msp430Device;
import com.welmevio.comm.Pty;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Test;

/** The ACPI board on its UART (a pseudo-terminal): firmware and parameters at init, then AD reads. */
public class ACPIOnMSP430Test {

	private final Pty pty = new Pty();

	@After
	public void close() {
		pty.close();
	}

	private ACPIOnMSP430 acpi() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", ACPIOnMSP430.class.getName());
		conf.put("uart", pty.path);
		return (ACPIOnMSP430) ClassFactoryManager.getGlobal().getInstance(conf);
	}

	@Test(timeout = 20000)
	public void voltagesAreReadFromTheBoard() throws Exception {
		Msp430Device board = new Msp430Device(pty, (op, payload) -> {
			switch (op) {
			case 0xF0:
				return new byte[5];
			case 0xF3: // parameter id, then its value
				return new byte[] { payload[0], 0, 0, 0, (byte) (10 * payload[0]) };
			case 0xF1:
				return Msp430Device.u16(2048);
			case 0xF7:
				return Msp430Device.u16(1024, 4096);
			default:
				return null;
			}
		});
		ACPIOnMSP430 acpi = acpi();
		assertEquals(10.82f, acpi.getVoltage(), 0.01f);
		Map<Integer, Float> all = acpi.getAllADvalue();
		assertEquals(2, all.size());
		assertEquals(0.25f, all.get(1), 0f);
		assertEquals(1f, all.get(2), 0f);
		acpi.setGPO(2, true);
		Thread.sleep(300);
		assertEquals("[F0, F3 02, F3 01, F3 03, F1 01, F7, E0 02 01]", board.toString());
	}

	/** A shut down ACPI gives its UART back: the next one opens it and reads the board. */
	@Test(timeout = 20000)
	public void aShutDownACPIGivesItsPortBack() throws Exception {
		new Msp430Device(pty, (op, payload) -> op == 0xF1 ? Msp430Device.u16(2048) : new byte[] { payload.length > 0 ? payload[0] : 0, 0, 0, 0, 0 });
		ACPIOnMSP430 first = acpi();
		assertEquals(0.5f, first.getADvalue(1), 0f);
		first.shutdown();
		assertEquals(0.5f, acpi().getADvalue(1), 0f);
	}

	/** A board that does not answer: the read says that the ACPI cannot start. */
	@Test(timeout = 20000)
	public void aSilentBoardFailsTheRead() throws Exception {
		new Msp430Device(pty, (op, payload) -> null);
		try {
			acpi().getVoltage();
			fail();
		} catch (Exception e) {
			assertEquals("Unable to init ACPI", e.getMessage());
		}
	}
}
