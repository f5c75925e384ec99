/*
 * Tests AntennaStructureUtil against fake devices whose antennas are built from flat triples of
 * reader port, mux port and second mux port. It checks symmetry under both values of the boolean
 * argument, the number of mux levels the network reports, and that the second-level mux map keeps
 * reader ports apart.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AntennaStructureUtilTest {

	/** A device with the antennas given as reader port, mux port, second mux port triples. */
	private static Device device(int... ports) {
		final List<Antenna> l = new ArrayList<Antenna>();
		// Steps three at a time, so the argument count must be a multiple of three or ports[i + 2]
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ports.length; i += 3)
			l.add(WelmevioObjectFactory.getGlobal().createAntenna(ports[i], ports[i + 1], ports[i + 2], "ctl", 0, null, null));
		// The proxy answers getAntennas with the built list and every other method with null, so
		// any method returning a primitive would throw NullPointerException on unboxing.
		return (Device) Proxy.newProxyInstance(AntennaStructureUtilTest.class.getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> "getAntennas".equals(m.getName()) ? l : null);
	}

	@Test
	public void muxesWithTheSameUsedPortsAreSymmetric() throws Exception {
		// Two reader ports, each using mux ports 1 and 2, with no second mux.
		Device two = device(1, 1, 0, 1, 2, 0, 2, 1, 0, 2, 2, 0);
		assertTrue(AntennaStructureUtil.areAntennasSymmetric(two, true));
		assertEquals(1, AntennaStructureUtil.getMuxLevels(AntennaStructureUtil.getNetwork(two)));
		// the second mux uses one port only
		assertFalse(AntennaStructureUtil.areAntennasSymmetric(device(1, 1, 0, 1, 2, 0, 2, 1, 0), false));
		// a gap in the mux ports
		Device gap = device(1, 1, 0, 1, 3, 0, 2, 1, 0, 2, 3, 0);
		// Mux ports 1 and 3 on both reader ports pass when the flag is false and fail when it is
		// true.
		assertTrue(AntennaStructureUtil.areAntennasSymmetric(gap, false));
		assertFalse(AntennaStructureUtil.areAntennasSymmetric(gap, true));
	}

	@Test
	public void networkHasALevelPerMuxStage() throws Exception {
		// A mux port of 0 on every antenna gives zero levels, while a non-zero second mux port
		// gives two.
		assertEquals(0, AntennaStructureUtil.getMuxLevels(AntennaStructureUtil.getNetwork(device(1, 0, 0, 2, 0, 0))));
		assertEquals(2, AntennaStructureUtil.getMuxLevels(AntennaStructureUtil.getNetwork(device(1, 1, 1, 1, 1, 2, 1, 2, 1))));
	}

	@Test
	public void secondLevelMuxesOfTwoReaderPortsStayApart() throws Exception {
		// reader ports 1 and 2, each with a second-level mux on its first-level mux port 1
		Device d = device(1, 1, 1, 1, 1, 2, 2, 1, 1, 2, 1, 2);
		// Expects two muxes under key 3, one per reader port, rather than one merged entry.
		assertEquals(2, AntennaStructureUtil.getMuxMap2(AntennaStructureUtil.getNetwork(d)).get(3).size());
	}
}
