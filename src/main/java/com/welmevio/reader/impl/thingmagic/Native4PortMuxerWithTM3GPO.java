/*
 * Turns the configured antenna tree into the reader's virtual antenna numbers and sets up the GPIO
 * lines that drive an external mux. The tree may hold physical ports and at most one mux level.
 * The constructor runs init, which does the following in order: it groups the tree by level,
 * collects the mux output indexes in use, and sets the port-switch GPOs. It then picks a virtual
 * offset from the RF engine model, writes the expanded antenna list to the module, and rebuilds
 * the native GPI set with its mirror action. Later, the resolve methods map a virtual number back
 * to a port and a mux through fixed tables. start and stop toggle the native library, and stop
 * also reruns disableGPIO with false.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.gpio.LinuxGPIONativeLib;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.device.RFIDReaderMuxer;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.reader.RFIDMux;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.BitUtil;
import com.welmevio.util.Tuple;
import com.welmevio.util.tree.TreeNode;
import com.sun.jna.Pointer;
import com.thingmagic.ReaderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Maps Welmevio ports and one-level mux selections onto the reader's virtual antenna numbers, and
 * drives the external mux through GPO lines that mirror internal GPI feedback lines 5, 6 and 7.
 */
public class Native4PortMuxerWithTM3GPO implements RFIDReaderMuxer {

	/**
	 * Passed to getAntennaOffset, whose result comes only from the RF engine model.
	 */
	private int switchGPOs = 3;

	/**
	 * Read once at class load from the global configuration, default false; when set,
	 * getCommonMuxValues passes each collected index through BitUtil.flipBits with width 4.
	 */
	private final static boolean NEGATE_GPOS = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.mux.NegateGPOs",
			"com.welmevio.mux.NegateGPOs", false);

	/**
	 * When set, disableGPIO drives the GPO bank with false instead of true.
	 */
	private final static boolean NEGATE_INIT_GPOS = ConfigurationHelper.getGlobal()
			.getBooleanX("com.welmevio.mux.NegateInitGPOs", "com.welmevio.mux.NegateInitGPOs", false);

	private final static boolean ADD_4_GPOS = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.mux.Add4",
			"com.welmevio.mux.Add4", false);

	/**
	 * When set, init registers GPIChangeListener so that each GPI change is logged.
	 */
	private final static boolean debugGPIListener = ConfigurationHelper.getGlobal().getBooleanX(
			"com.welmevio.mux.DebugGPIListener", "com.welmevio.mux.DebugGPIListener", false);

	// a port in the welmevio language is the first level array index here
	private int[][][] welmevioToTMM6ePorts = { { { 1 }, { 9 }, { 5 }, { 13 }, { 17 }, { 25 }, { 21 }, { 29 } },
			{ { 2 }, { 10 }, { 6 }, { 14 }, { 18 }, { 26 }, { 22 }, { 30 } },
			{ { 3 }, { 11 }, { 7 }, { 15 }, { 19 }, { 27 }, { 23 }, { 31 } },
			{ { 4 }, { 12 }, { 8 }, { 16 }, { 20 }, { 28 }, { 24 }, { 32 } } };

	/**
	 * Single-row table for the one-port module; mapPorts indexes it with readerPorts[0] - 1, so
	 * physical port 1 is the only valid port there, and the mux index picks the virtual antenna.
	 */
	private int[][][] welmevioToTMM6eNanoPorts = { { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 7 }, { 6 }, { 8 } } };

	/**
	 * Indexed by virtual number minus one in resolvePort for four-port readers; the port repeats 1
	 * to 4, e.g. virtual 6 gives port 2.
	 */
	private int[] virtualPortToAntennaPort = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4,
			1, 2, 3, 4, 1, 2, 3, 4 };
	/**
	 * One-based mux output per virtual number on four ports, read by resolveMux1; e.g. virtual 5
	 * gives mux 3, which matches welmevioToTMM6ePorts[0][2] = 5 for zero-based index 2.
	 */
	private int[] virtualPortToMuxPort = { 1, 1, 1, 1, 3, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 4, 5, 5, 5, 5, 7, 7, 7, 7, 6, 6,
			6, 6, 8, 8, 8, 8 };

	/**
	 * Counterpart of virtualPortToMuxPort for the one-port module.
	 */
	private int[] virtualPortToMuxPortM6eNano = { 1, 2, 3, 4, 5, 7, 6, 8 };

	protected static ClassLog log = ClassLogFactory.getLog("[MUXER]");

	private LinuxGPIONativeLib muxer;
	private TreeNode<RFIDDevice> mapTree;
	private int[] physicalPorts;
	private int[] readerPorts;
	/**
	 * Antenna tree grouped by level; level 2 holds the muxes, and antennaHasMux matches their
	 * key's first element against a port; any level 3 entry is rejected.
	 */
	private Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map;
	private ThingMagicOEM module;

	private GPIChangeListener gpiListener = new GPIChangeListener();
	/**
	 * Sorted, duplicate-free zero-based mux output indexes; empty when the tree has no level 2.
	 */
	private List<Integer> muxValues;

	// gpio list to use in the external mux
	private List<Integer> gpoLines = null;

	/**
	 * 4 on M6e and 1 on M6e-Nano; getVirtualPort multiplies the mux index by it.
	 */
	private int virtualAntennaOffset;
	/**
	 * RF port count from the module; mapPorts and the resolve methods handle only 1 and 4,
	 * otherwise giving an empty antenna list or 0.
	 */
	private int portNumber;

	protected Native4PortMuxerWithTM3GPO(ThingMagicOEM module, LinuxGPIONativeLib muxer, TreeNode<RFIDDevice> mapTree,
			int[] physicalPorts) throws ParamException {
		this.module = module;
		this.muxer = muxer;
		this.mapTree = mapTree;
		this.physicalPorts = physicalPorts;
		// init throws ParamException from module parameters and RuntimeException for an unknown
		// model or a second mux level, so construction fails outright in those cases.
		init();
	}

	public int[] getReaderPorts() {
		return readerPorts;
	}

	private void init() throws ParamException {

		map = AntennaStructureUtil.getMuxMap(mapTree);

		muxValues = getCommonMuxValues(map);

		// Must be read before mapPorts, which branches on it.
		portNumber = (Integer) module.getParameter(ReaderParam.RF_PORT_NUMBER);

		// set the port switch GPOs (TMR_PARAM_ANTENNA_PORTSWITCHGPOS)
		try {

			// A ReaderException here is logged and posted as a reader error, but init carries on
			// with the mapping.
			int[] ports = { 1, 2, 3 };

			module.getInternal().paramSet("/reader/antenna/portSwitchGpos", ports);
			int[][] res = (int[][]) module.getInternal().paramGet("/reader/antenna/txRxMap");
			printAntennaMap(res);
		} catch (ReaderException e) {
			log.error("Reader error setting TMR_PARAM_ANTENNA_PORTSWITCHGPOS: " + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("", e);
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR,
							"Error setting TMR_PARAM_ANTENNA_PORTSWITCHGPOS at ip " + module.getIP() + ". Message: "
									+ e.getMessage()),
					0L);
		}

		// Throws for any model other than M6e or M6e-Nano, before the antenna list reaches the
		// module.
		virtualAntennaOffset = getAntennaOffset(switchGPOs);

		// A physical port with a mux expands to one virtual antenna per collected index, e.g. port
		// 1 with indexes [0, 2] on a four-port M6e yields 1 and 5; a port without a mux is kept as
		// it is.
		readerPorts = mapPorts(physicalPorts, muxValues, virtualAntennaOffset);
		module.setParameter(ReaderParam.INV_ANTENNAS, readerPorts);

		// will be used as GPOs as well
		if (ADD_4_GPOS) {
			// Must be set before disableGPIO, which reads these lines through getMinMax.
			gpoLines = Arrays.asList(new Integer[] { 7, 6, 5 });
		} else {
			gpoLines = Arrays.asList(new Integer[] { 3, 2, 1 });
		}

		// The native library is stopped while its GPI set is rebuilt; start runs it again.
		muxer.stop();

		// stop handling GPOs with respect to module, and GPOs in general (but not in
		// OSManager)
		disableGPIO(true);

		muxer.deleteGPIs();
		// create GPI lines for internal feedback
		muxer.addGPIs(Arrays.asList(new Integer[] { 5, 6, 7 }));
		// mirror the real, physical GPOs to indicate selected muxes.
		muxer.addGPIMirrorAction(Arrays.asList(new Integer[] { 7, 6, 5 }), gpoLines);

		// always use normal read mux1
		if (!muxValues.isEmpty())
			module.setParameter(ReaderParam.TAG_OP_MUX1, muxValues.get(0) + 1);

		if (debugGPIListener)
			muxer.registerGPIChange(gpiListener);

		// initialize all GPOs to make no conflict!
		for (int i : gpoLines) {
			// Each mux GPO starts at false after disableGPIO has driven the surrounding bank.
			muxer.setGPO(i, false);
		}

	}

	/**
	 * Each txRxMap row is logged as its first value, the antenna, followed by the rest of its
	 * values.
	 */
	protected void printAntennaMap(int[][] antennas) {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < antennas.length; i++) {
			sb.append(System.getProperty("line.separator") + "antenna " + antennas[i][0] + ": ");
			for (int j = 1; j < antennas[i].length; j++) {
				sb.append(" " + antennas[i][j] + " ");
			}
		}
		log.info("Antenna map: " + sb + System.getProperty("line.separator"));
	}

	/**
	 * The readerPorts parameter is the physical port list, not the field; the output follows
	 * physical-port order.
	 */
	private int[] mapPorts(int[] readerPorts, List<Integer> muxPorts, int virtualOffset) {

		List<Integer> ports = new ArrayList<>();

		if (portNumber == 1) {

			if (antennaHasMux(map, readerPorts[0])) {
				for (int j = 0; j < muxPorts.size(); j++) {
					ports.add(welmevioToTMM6eNanoPorts[readerPorts[0] - 1][muxPorts.get(j)][0]);
				}
			} else {
				ports.add(readerPorts[0]);
			}

		} else if (portNumber == 4) {

			// i=0 -> port 1
			// i=1 -> port 2
			for (int i = 0; i < readerPorts.length; i++) {

				// if the antenna structure has a mux on this port
				if (antennaHasMux(map, readerPorts[i])) {
					for (int j = 0; j < muxPorts.size(); j++) {
						ports.add(welmevioToTMM6ePorts[readerPorts[i] - 1][muxPorts.get(j)][0]);
					}
				} else {
					ports.add(readerPorts[i]);
				}
			}

		}

		// Stays empty when portNumber is neither 1 nor 4.
		return ports.stream().mapToInt(port -> port).toArray();
	}

	private void disableGPIO(boolean disable) {
		GPIOManagement gpioMgm = OSManager.getGlobal().getGPIOManagement();
		gpioMgm.disableGPIO(5, false, disable);
		gpioMgm.disableGPIO(6, false, disable);
		gpioMgm.disableGPIO(7, false, disable);

		/*
		 * get lowest and highest, and light up anything in the middle that is
		 * disabled.
		 */
		int[] minMax = getMinMax(gpoLines);

		// Widens the range to the bank that holds the lines: {3, 2, 1} gives 1..4 and {7, 6, 5}
		// gives 5..8.
		if (minMax[0] < 4)
			minMax[0] = 1;
		else
			minMax[0] = 5;

		if (minMax[1] < 4)
			minMax[1] = 4;
		else
			minMax[1] = 8;

		if (gpoLines != null) {
			for (int i = minMax[0]; i <= minMax[1]; i++) {
				try {
					// A failing line is printed and skipped, so the rest of the bank is still set.
					gpioMgm.setGPO(i, !NEGATE_INIT_GPOS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (gpoLines != null) {
			for (int gpo : gpoLines) {
				gpioMgm.disableGPIO(gpo, true, disable);
			}
		}

	}

	/**
	 * An empty list returns {Integer.MAX_VALUE, Integer.MIN_VALUE}.
	 */
	private int[] getMinMax(List<Integer> gpoLines) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i : gpoLines) {
			if (i > max)
				max = i;
			if (i < min)
				min = i;
		}
		return new int[] { min, max };
	}

	public void update() {
	}

	/**
	 * readerPort is a one-based virtual number; above 32 on four ports, or above 8 on one port,
	 * the lookup throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int resolveMux1(int readerPort) {
		if (portNumber == 1) {
			return virtualPortToMuxPortM6eNano[readerPort - 1];
		} else if (portNumber == 4) {
			return virtualPortToMuxPort[readerPort - 1];
		}
		return 0;
	}

	/**
	 * The one-port module always reports port 1; four ports look the port up by virtual number.
	 */
	@Override
	public int resolvePort(int readerPort) {

		if (portNumber == 1) {
			return 1;
		} else if (portNumber == 4) {
			return virtualPortToAntennaPort[readerPort - 1];
		}
		return 0;

	}

	/**
	 * getCommonMuxValues rejects a second level, so there is never a second mux.
	 */
	public int resolveMux2(int readerPort) {
		return 0;
	}

	@Override
	public void start() {
		muxer.start();
	}

	@Override
	public void stop() {
		muxer.stop();
		disableGPIO(false);
	}

	/**
	 * A mux1 of 0 or less means no mux; otherwise, e.g., port 2 with mux1 3 and offset 4 gives 2 +
	 * 2 * 4 = 10.
	 */
	@Override
	public int getVirtualPort(int port, int mux1, int mux2) {
		// with no mux, we return the physical port
		return port + (mux1 > 0 ? (mux1 - 1) * virtualAntennaOffset : 0);
	}

	/**
	 * Only level 2 is checked; a null map or a missing level gives false.
	 */
	private boolean antennaHasMux(Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map, int port) {
		if (map != null) {
			Map<Tuple<Integer, RFIDMux>, Integer[]> m = map.get(2);
			if (m == null)
				return false;
			for (Tuple<Integer, RFIDMux> t : m.keySet()) {
				if (port == t.getA()) {
					return true;
				}
			}
		}
		return false;
	}

	private int getAntennaOffset(int switchPorts) {

		String model = module.getRFEngine().getModel();
		// M6e matches in any case, but M6e-Nano only with exact case.
		if ("M6e".equalsIgnoreCase(model)) {
			return 4;
		} else if ("M6e-Nano".equals(model)) {
			return 1;
		} else {
			throw new RuntimeException("Unknown or not compatible model: " + model);
		}
	}

	/**
	 * Returns every index i whose entry is 1 in any mux's port array, kept in a TreeSet so the
	 * result is sorted and unique; e.g. [1, null, 1] and [0, 1] give [0, 1, 2].
	 */
	private List<Integer> getCommonMuxValues(Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map) {

		// A level 3 entry is posted as a configuration problem and aborts init.
		if (map.get(3) != null) {
			String msg = "Antenna configuration not supported. Only one mux level allowed.";
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, module.getIP(),
							msg, null),
					true, 10000L);
			throw new RuntimeException(msg);
		}

		Map<Tuple<Integer, RFIDMux>, Integer[]> m = map.get(2);
		if (m == null)
			return Collections.EMPTY_LIST;

		Set<Integer> common = new TreeSet<Integer>();

		for (Tuple<Integer, RFIDMux> mux : m.keySet()) {

			Integer[] muxPorts = m.get(mux);

			for (int i = 0; i < muxPorts.length; i++) {
				if (muxPorts[i] != null) {
					if (1 == muxPorts[i]) {
						if (NEGATE_GPOS)
							common.add(BitUtil.flipBits(i, 4));
						else
							common.add(i);
					}
				}
			}
		}

		return new ArrayList<>(common);
	}

	/**
	 * Reads size names and size values from the two native arrays and logs them; registered only
	 * when debugGPIListener is set.
	 */
	private class GPIChangeListener implements LinuxGPIONativeLib.GpiChangeInterruption {

		public void callback(Pointer p, Pointer p2, int size) {

			int[] values = p2.getIntArray(0L, size);
			String[] names = p.getStringArray(0L, size);

			log.info("GPIs[" + Arrays.toString(names) + "] values:" + Arrays.toString(values));
		}

	}

	public static void main(String[] args) {
		try {

			int[] readerPorts = { 1 };
			int[] muxPorts = { 0, 2 };

			int virtualOffset = 4;

			int[] test = { 0, 2, 8, 16, 88, 90, 92, 96 };
			for (int i : test) {

				// Counts 8-wide groups rounded up: 90 gives 90 >> 3 = 11, plus 1 because 90 & 7 =
				// 2, so 12.
				int l = (i >> 3) + ((i & 7) > 0 ? 1 : 0);
				System.out.println("[" + i + "] " + l);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
