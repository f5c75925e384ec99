package com.welmevio.util;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.model.Antenna;
import com.welmevio.util.hashing.HashUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Antenna lookups, identities and per antenna reader settings.
 */
public class AntennaUtil {

	private AntennaUtil() {
	}

	/** The device's antenna at the reader port and mux ports, or null. */
	public static Antenna getAntenna(Device d, int readerPort, int mux1, int mux2) {
		if (d == null || d.getAntennas() == null)
			return null;
		for (Antenna a : d.getAntennas())
			if (a.getReaderPort() == readerPort && a.getMuxPort() == mux1 && a.getMuxPort2() == mux2)
				return a;
		return null;
	}

	/** An identity of the antenna at the ports of the controller (device id or reader address). */
	public static long getAntennaId(String controllerId, int readerPort, int mux1, int mux2) {
		long c = controllerId == null ? 0 : HashUtil.hash(controllerId.toCharArray());
		return HashUtil.hash64(c, readerPort, mux1, mux2);
	}

	public static long getAntennaId(Antenna a) {
		return getAntennaId(a.getControllerId(), a.getReaderPort(), a.getMuxPort(), a.getMuxPort2());
	}

	/** Same reader port and mux ports. */
	public static boolean useSamePort(Antenna a, Antenna b) {
		if (a == null || b == null)
			return a == b;
		return a.getReaderPort() == b.getReaderPort() && a.getMuxPort() == b.getMuxPort() && a.getMuxPort2() == b.getMuxPort2();
	}

	/** Same ports of the same controller (a missing controller id matches any). */
	public static boolean isEquivalent(Antenna a, Antenna b) {
		if (!useSamePort(a, b))
			return false;
		if (a == null || a.getControllerId() == null || b.getControllerId() == null)
			return true;
		return Objects.equals(a.getControllerId(), b.getControllerId());
	}

	/** The distinct reader ports of the antennas, in ascending order. */
	public static int[] getReaderPorts(Collection<Antenna> antennas) {
		Set<Integer> ports = new TreeSet<Integer>();
		if (antennas != null)
			for (Antenna a : antennas)
				ports.add(a.getReaderPort());
		int[] r = new int[ports.size()];
		int i = 0;
		for (Integer p : ports)
			r[i++] = p;
		return r;
	}

	/** current plus the ports of toAdd that it lacks, in that order. */
	public static int[] aggregateAntennas(int[] current, List<Integer> toAdd) {
		Set<Integer> s = new LinkedHashSet<Integer>();
		if (current != null)
			for (int p : current)
				s.add(p);
		if (toAdd != null)
			s.addAll(toAdd);
		int[] r = new int[s.size()];
		int i = 0;
		for (Integer p : s)
			r[i++] = p;
		return r;
	}

	/** Rows {reader port, mux port, mux port 2, power} of the antennas that set a power; null if none. */
	public static int[][] getAntennaSpecificPower(Collection<Antenna> antennas) {
		return rows(antennas, true);
	}

	/** Rows {reader port, mux port, mux port 2, sensitivity} of the antennas that set one; null if none. */
	public static int[][] getAntennaSpecificSensitivity(Collection<Antenna> antennas) {
		return rows(antennas, false);
	}

	private static int[][] rows(Collection<Antenna> antennas, boolean power) {
		List<int[]> l = new ArrayList<int[]>();
		if (antennas != null) {
			for (Antenna a : antennas) {
				if (a.getConf() == null)
					continue;
				java.math.BigDecimal v = power ? a.getConf().getPower() : a.getConf().getSensitivity();
				if (v != null)
					l.add(new int[] { a.getReaderPort(), a.getMuxPort(), a.getMuxPort2(), v.intValue() });
			}
		}
		return l.isEmpty() ? null : l.toArray(new int[l.size()][]);
	}
}
