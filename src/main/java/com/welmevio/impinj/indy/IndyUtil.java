/*
 * Helpers over an IndyPlatform that turn GPIO, antenna and diagnostics settings into firmware
 * register reads and writes, and translate EPC Gen2 settings between the library's enums and the
 * chip's integers. The antenna registers work select-then-access: ANT_SELECT picks the logical
 * antenna and the following ANT_* reads and writes apply to it, so such sequences must not
 * interleave with another thread's on the same platform. Translations from an int throw
 * IndyException 515 for values without a match.
 */
package com.welmevio.impinj.indy;

import com.welmevio.spec.protocol.EpcGen2;

import java.math.BigDecimal;

import net.ihg.util.log.ClassLog;

/**
 * Limits of the Indy modules (dBm), their GPIO, antenna and diagnostics registers, and the Gen2
 * settings in the chip's encoding.
 */
public class IndyUtil {

	public static final BigDecimal POWER_MIN = new BigDecimal("10");
	public static final BigDecimal POWER_MAX = new BigDecimal("30");
	public static final BigDecimal MAX_SENSITIVITY = new BigDecimal("-84");
	public static final BigDecimal MIN_SENSITIVITY = new BigDecimal("-40");

	/** Bits 0-3: the lines that are outputs. */
	public static final int GPIO_CONFIG = 0x0A00;
	public static final int GPIO_OUTPUT = 0x0A01;
	public static final int GPIO_INPUT = 0x0A02;
	public static final int GPIO_LINES = 4;
	/** The logical antenna the next registers apply to, then its settings. */
	public static final int ANT_SELECT = 0x0701;
	public static final int ANT_ENABLED = 0x0702;
	public static final int ANT_PHYSICAL_PORT = 0x0703;
	public static final int ANT_DWELL = 0x0705;
	/** Tenths of dBm. */
	public static final int ANT_POWER = 0x0706;
	public static final int ANT_INV_CYCLES = 0x0707;
	public static final int ANTENNAS = 16;
	/** One bit a diagnostic packet, in the order configureInvDiags takes them. */
	public static final int INV_DIAGS = 0x0203;

	public static BigDecimal getMaxAllowedPower() {
		return POWER_MAX;
	}

	public static void printHardwareOOptions(IndyPlatform p, ClassLog log) throws IndyException {
		// Both register reads happen only when debug logging is on.
		if (log.isDebugEnabled())
			log.debug("Indy " + p.getInfo().getChip() + " firmware " + printErrorInHex(p.readFWRegister(IndyOEM.MAC_VERSION))
					+ " GPIO outputs " + Integer.toBinaryString(p.readFWRegister(GPIO_CONFIG)));
	}

	/** The first gpos lines become outputs, the rest inputs. */
	public static void configureGPIOs(IndyPlatform p, int gpos) throws IndyException {
		p.writeFWRegister(GPIO_CONFIG, (1 << gpos) - 1);
	}

	/** Line from 0. */
	public static void setGPO(IndyPlatform p, int line, boolean high) throws IndyException {
		// Read-modify-write keeps the other output lines at their levels; it is not atomic against
		// other callers.
		int v = p.readFWRegister(GPIO_OUTPUT);
		p.writeFWRegister(GPIO_OUTPUT, high ? v | 1 << line : v & ~(1 << line));
	}

	public static void setGPO(IndyPlatform p, boolean[] levels) throws IndyException {
		// Lines beyond the array are written low: {true, false, true} writes 0b101.
		int v = 0;
		for (int i = 0; i < levels.length; i++)
			if (levels[i])
				v |= 1 << i;
		p.writeFWRegister(GPIO_OUTPUT, v);
	}

	public static boolean[] getGPI(IndyPlatform p) throws IndyException {
		int v = p.readFWRegister(GPIO_INPUT);
		boolean[] b = new boolean[GPIO_LINES];
		for (int i = 0; i < b.length; i++)
			b[i] = (v >> i & 1) == 1;
		return b;
	}

	public static int getGPOPorts(IndyPlatform p) throws IndyException {
		// Only the four low config bits count: 0b0011 gives 2 outputs, and getGPIPorts then 2
		// inputs.
		return Integer.bitCount(p.readFWRegister(GPIO_CONFIG) & ((1 << GPIO_LINES) - 1));
	}

	public static int getGPIPorts(IndyPlatform p) throws IndyException {
		return GPIO_LINES - getGPOPorts(p);
	}

	/** Antenna from 0; power in tenths of dBm, dwell time in ms. */
	public static void configureAntenna(IndyPlatform p, boolean debug, int antenna, int physicalPort, boolean enabled, int power, int dwellTime, int invCycles) throws IndyException {
		// The selection comes first; the following writes apply to that antenna.
		p.writeFWRegister(ANT_SELECT, antenna);
		p.writeFWRegister(ANT_ENABLED, enabled ? 1 : 0);
		p.writeFWRegister(ANT_PHYSICAL_PORT, physicalPort);
		// Tenths of dBm: 300 is 30.0 dBm, POWER_MAX.
		p.writeFWRegister(ANT_POWER, power);
		p.writeFWRegister(ANT_DWELL, dwellTime);
		p.writeFWRegister(ANT_INV_CYCLES, invCycles);
	}

	/** {antenna from 1, power in tenths of dBm} of each enabled antenna. */
	public static int[][] getPortPowerList(IndyPlatform p) throws IndyException {
		java.util.List<int[]> l = new java.util.ArrayList<int[]>();
		// Each of the 16 antennas is selected in turn, leaving antenna 15 selected; antenna 0 is
		// reported as {1, power}.
		for (int i = 0; i < ANTENNAS; i++) {
			p.writeFWRegister(ANT_SELECT, i);
			if (p.readFWRegister(ANT_ENABLED) != 0)
				l.add(new int[] {i + 1, p.readFWRegister(ANT_POWER)});
		}
		return l.toArray(new int[0][]);
	}

	public static void configureInvDiags(IndyPlatform p, boolean... enabled) throws IndyException {
		int v = 0;
		// enabled[i] becomes bit i: (true, false, true) writes 5.
		for (int i = 0; i < enabled.length; i++)
			if (enabled[i])
				v |= 1 << i;
		p.writeFWRegister(INV_DIAGS, v);
	}

	public static int translateEPCgen2Session(EpcGen2.SESSION s) {
		return s.getValue();
	}

	public static EpcGen2.SESSION translateEPCgen2Session(int s) {
		// Only the two low bits are used, so 5 selects the same session as 1.
		return EpcGen2.SESSION.values()[s & 0x03];
	}

	/** One bit: 0 inventories A (A, AB), 1 inventories B (B, BA). */
	public static int translateEPCgen2Target(EpcGen2.TARGET t) {
		// B and BA give 1; A, AB, any other value and null give 0.
		return EpcGen2.TARGET.B.equals(t) || EpcGen2.TARGET.BA.equals(t) ? 1 : 0;
	}

	public static EpcGen2.TARGET translateEPCgen2Target(int t) {
		// Any nonzero value reads back as B.
		return t == 0 ? EpcGen2.TARGET.A : EpcGen2.TARGET.B;
	}

	/** kHz. */
	public static int translateEPCgen2Blf(EpcGen2.BLF b) {
		// Returns 250 for any b, the only rate the reverse translation accepts.
		return 250;
	}

	public static EpcGen2.BLF translateEPCgen2Blf(int b) throws IndyException {
		if (b == 250)
			return EpcGen2.BLF.BLF250;
		throw new IndyException(515, "BLF " + b + " kHz not supported");
	}

	public static int translateEPCgen2Region(EpcGen2.REGION r) {
		// The enum ordinal is the chip value, so reordering REGION changes what is sent; the
		// reverse checks the range.
		return r.ordinal();
	}

	public static EpcGen2.REGION translateEPCgen2Region(int r) throws IndyException {
		if (r < 0 || r >= EpcGen2.REGION.values().length)
			throw new IndyException(515, "Region " + r + " not supported");
		return EpcGen2.REGION.values()[r];
	}

	/** The Miller subcarrier count. */
	public static int translateEPCgen2Encoding(EpcGen2.ENCODING e) {
		return e.getValue();
	}

	public static EpcGen2.ENCODING translateEPCgen2Encoding(int e) throws IndyException {
		// Linear search on getValue; the first matching constant wins.
		for (EpcGen2.ENCODING v : EpcGen2.ENCODING.values())
			if (v.getValue() == e)
				return v;
		throw new IndyException(515, "Encoding " + e + " not supported");
	}

	/** Nanoseconds. */
	public static int translateEPCgen2Tari(EpcGen2.TARI t) {
		return t.getValue();
	}

	public static EpcGen2.TARI translateEPCgen2Tari(int t) throws IndyException {
		for (EpcGen2.TARI v : EpcGen2.TARI.values())
			if (v.getValue() == t)
				return v;
		throw new IndyException(515, "Tari " + t + " ns not supported");
	}

	/** kHz of the channel in the region: ETSI 865.7 MHz + 600 kHz steps, FCC 902.75 MHz + 500 kHz, Japan 916.8 MHz + 1.2 MHz. */
	public static int getFrequency(int channel, EpcGen2.REGION region) throws IndyException {
		// FCC channel 10 gives 902750 + 5000 = 907750 kHz; other regions, and channels past ETSI
		// and JAPAN 0-3 or FCC 0-49, fall through to the exception.
		if (region == null || channel < 0)
			throw new IndyException(515, "No frequency for channel " + channel + " in " + region);
		switch (region) {
		case ETSI:
			if (channel < 4)
				return 865700 + 600 * channel;
			break;
		case FCC:
			if (channel < 50)
				return 902750 + 500 * channel;
			break;
		case JAPAN:
			if (channel < 4)
				return 916800 + 1200 * channel;
			break;
		}
		throw new IndyException(515, "No frequency for channel " + channel + " in " + region);
	}

	public static String printErrorInHex(int code) {
		// At least four upper-case hex digits: 1281 prints as 0x0501.
		return String.format("0x%04X", code);
	}
}
