/*
 * Configures a ThingMagic module to address more antennas through an external multiplexer whose
 * select lines are driven by mirroring GPIs 5 and 6 onto GPO lines. At construction, init reads
 * the antenna tree into a mux map and derives the sorted mux values. It computes a per-model
 * offset and publishes a list of virtual inventory ports, then prepares the GPIO hardware and the
 * native mirror. Afterwards, resolveMux1, resolvePort and getVirtualPort translate between a
 * virtual port and its physical port and 1-based mux value using that same offset. start and stop
 * only drive the native library, with stop also handing the GPIOs back.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.gpio.LinuxGPIONativeLib;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.device.RFIDReaderMuxer;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.Antenna;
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
 * Muxer for ThingMagic modules.
 * 
 * The GPIs 5 and 6 are mirrored to the GPO lines that drive the external mux.
 */
public class Native4PortMuxerWithTM implements RFIDReaderMuxer {

    /**
     * Count of switch GPOs; it selects the model offset, the GPI-to-GPO mirror mapping and the
     * branches of resolveMux1 and disableGPIO. Nothing in this class reassigns it.
     */
    private int switchGPOs = 2;

    /**
     * When true, every derived mux value is passed through BitUtil.flipBits with width 4 before it
     * is stored, so the sorted order follows the flipped values.
     */
    private static final boolean NEGATE_GPOS = ConfigurationHelper.getGlobal().
            getBooleanX("com.welmevio.mux.NegateGPOs", "com.welmevio.mux.NegateGPOs", false);
    
    // Inverts the value written to the GPOs when they are initialized:
    private static final boolean NEGATE_INIT_GPOS = ConfigurationHelper.getGlobal().
            getBooleanX("com.welmevio.mux.NegateInitGPOs", "com.welmevio.mux.NegateInitGPOs", false);
    
    // If true, we use GPOs 6,5, otherwise 2,1
    private static final boolean ADD_4_GPOS = ConfigurationHelper.getGlobal().
            getBooleanX("com.welmevio.mux.Add4", "com.welmevio.mux.Add4", false);

    // If true, don't reorder the antenna ports and keep them as configured in Antenna Map.
    // If false, build the ports from the physical ports and the mux values
    private static final boolean KEEP_ANTENNA_ORDER = ConfigurationHelper.getGlobal().
        getBooleanX("com.welmevio.mux.KeepAntennaOrder", "com.welmevio.mux.KeepAntennaOrder", true);
    
    /**
     * When true, init registers GPIChangeListener, which logs every GPI change reported by the
     * native library.
     */
    private static final boolean debugGPIListener = ConfigurationHelper.getGlobal().
        getBooleanX("com.welmevio.mux.DebugGPIListener", "com.welmevio.mux.DebugGPIListener", false);
    
    /**
     * Shared by all instances and by the inner listener.
     */
    protected static ClassLog log = ClassLogFactory.getLog("[MUXER]");
    
    /**
     * Native GPIO library that watches the GPIs and mirrors them onto the mux GPO lines.
     */
    private LinuxGPIONativeLib muxer;

    /**
     * Antenna configuration tree; it is the source of both the mux map and the highest level-1
     * antenna port.
     */
    private TreeNode<RFIDDevice> mapTree;
    private int[] physicalPorts;
    /**
     * Virtual ports computed by init and handed to the module as INV_ANTENNAS.
     */
    private int[] readerPorts;

    /**
     * Keyed by tree level: level 2 holds the first mux layer, whose tuple keys carry the reader
     * port first and map to per-mux-port flags. A level 3 entry means a second mux level, which is
     * rejected.
     */
    private Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map;
    private Map<Integer, Map<Tuple<Integer, RFIDMux>, List<Integer>>> map2;

    private ThingMagicOEM module;
    private GPIChangeListener gpiListener = new GPIChangeListener();
    /**
     * Number of RF ports reported by the module; it is the base for resolving virtual ports back
     * to physical ones.
     */
    private int portNumber;
    /**
     * Distinct 0-based mux values in ascending order, or empty when no mux is configured.
     */
    private List<Integer> muxValuesOrdered;

    // GPOs to use to manipulate the muxer:
    private List<Integer> gpoLines = null;
    /**
     * Distance between the virtual ports of one physical port on consecutive mux values.
     */
    private int virtualAntennaOffset;
    private List<Antenna> antennaList;

    /**
     * Create one muxer with the muxer configuration.
     *
     * @param module the ThingMagic module to be muxed.
     * @param muxer the muxer implementation.
     * @param mapTree the antenna configuration tree.
     * @param antennaList the configured antennas.
     * @param physicalPorts the physical reader ports.
     * @throws ParamException
     */
    protected Native4PortMuxerWithTM(ThingMagicOEM module, LinuxGPIONativeLib muxer,
        TreeNode<RFIDDevice> mapTree,
        List<Antenna> antennaList,
        int[] physicalPorts) throws ParamException {
        super();
        this.module = module;
        this.muxer = muxer;
        this.mapTree = mapTree;
        this.antennaList = antennaList;
        this.physicalPorts = physicalPorts;
        // init runs last because it reads every field assigned above; it throws RuntimeException
        // for unsupported models or antenna layouts, so no muxer is built then.
        init();
    }

    /**
     * Return the local reader ports.
     *
     * @return the local reader ports.
     */
    public int[] getReaderPorts() {
        return readerPorts;
    }

    /**
     * Initialize the reader ports.
     */
    private void init() throws ParamException {
        // The map must exist before getCommonMuxValues and before mapPorts, which consults it
        // through antennaHasMux.
        this.map = AntennaStructureUtil.getMuxMap(mapTree);
        this.muxValuesOrdered = getCommonMuxValues(map);

        // Enable the switch GPOs for the native interface.
        try {
            int[] ports = {1, 2};
            // Asks the module to use GPOs 1 and 2 as its port switch lines. A ReaderException is
            // logged and reported as a reader error, but init goes on.
            module.getInternal().paramSet("/reader/antenna/portSwitchGpos", ports);

            printAntennaMap((int[][])module.getInternal().
                paramGet("/reader/antenna/txRxMap"));

        } catch (ReaderException e) {
            log.error("Reader error setting TMR_PARAM_ANTENNA_PORTSWITCHGPOS: " + e.getMessage());
            if (log.isDebugEnabled())
                log.debug("", e);

            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
                AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR,
                    "Error setting TMR_PARAM_ANTENNA_PORTSWITCHGPOS at ip " + module.getIP() +
                        ". Message: " + e.getMessage()), 0L);
        }

        // Calculate offset according to ThingMagic models:
        this.virtualAntennaOffset = getAntennaOffset(switchGPOs);
        // Must be read before any resolve call, since resolveMux1 and normalizePort depend on it.
        this.portNumber = (Integer) module.getParameter(ReaderParam.RF_PORT_NUMBER);
        // Either one virtual port per configured antenna, in list order, or every mux value
        // expanded for each physical port on a mux.
        if (KEEP_ANTENNA_ORDER)
            readerPorts = mapPorts(antennaList, muxValuesOrdered, virtualAntennaOffset);
        else
            readerPorts = mapPorts(physicalPorts, muxValuesOrdered, virtualAntennaOffset);

        module.setParameter(ReaderParam.INV_ANTENNAS, readerPorts);

        // Init GPOs:
        this.gpoLines = getGPOLines();
        
        if (ADD_4_GPOS) {
        this.gpoLines = Arrays.asList(new Integer[] { 6, 5 });
        } else {
        this.gpoLines = Arrays.asList(new Integer[] { 2, 1 });
        }

        // Create the physical listener:
        muxer.stop();
        // gpoLines must already be set here, because disableGPIO reads its range and drives those
        // GPOs.
        disableGPIO(true);
        // Configure the GPIs as mux.
        muxer.deleteGPIs();
        
        // GPIs 5 and 6 are watched; with two switch GPOs they are mirrored pairwise onto gpoLines,
        // 5 to the first entry and 6 to the second.
        muxer.addGPIs(Arrays.asList(new Integer[] { 5, 6 }));
        
        if (switchGPOs == 2) {
            muxer.addGPIMirrorAction(Arrays.asList(new Integer[] { 5, 6 }),
                        gpoLines);
        } else if (switchGPOs == 1) {
            muxer.addGPIMirrorAction(Arrays.asList(new Integer[] { 5 }),
                 Arrays.asList(new Integer[] { 1 }));
        }

        // Set default tag operation mux:
        if (!muxValuesOrdered.isEmpty())
            module.setParameter(ReaderParam.TAG_OP_MUX1,
            // Use the lowest value for TAG_OP
            muxValuesOrdered.get(0) + 1);

        if (debugGPIListener) {
            muxer.registerGPIChange(gpiListener);
        }

        // Reset the mux GPO lines:
        for (int i : gpoLines) {
            // Leaves every mux GPO low so the mux starts from a known selection.
            muxer.setGPO(i, false);
        }

    }

    /**
     * Each row holds an antenna number followed by its values; the row [1,1,1] logs as "antenna 1:
     * 1  1 ".
     */
    protected void printAntennaMap(int[][] antennas) {
        // Log the antenna txRx map.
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
     * Map reader ports from local to external according to muxes.
     *
     * @param readerPorts the local reader ports.
     * @param muxPorts list of multiplex ports.
     * @param virtualOffset offset value depending reader model.
     * @return the mapped array.
     */
    private int[] mapPorts(int[] readerPorts, List<Integer> muxPorts,
            int virtualOffset) {
        // Example: readerPorts {1,2}, a mux only on port 1, muxPorts [0,2] and offset 4 give
        // [1,9,2]. The muxed port expands to 1+0*4 and 1+2*4, and port 2 stays as it is.
        List<Integer> ports = new ArrayList<>();

        for (int i = 0; i < readerPorts.length; i++) {
            // Only ports connected to a mux get virtual ports:
            if (antennaHasMux(map, readerPorts[i])) {
                for (int j = 0; j < muxPorts.size(); j++) {
                    int value = readerPorts[i] + (muxPorts.get(j) * virtualOffset);
                    ports.add(value);
                }
            } else
                ports.add(readerPorts[i]);
        }

        return ports.stream().mapToInt(value -> value).toArray();
    }

    /**
     * Yields exactly one port per antenna in list order, duplicates kept. The antenna's mux port
     * is 1-based, so port 2 on mux port 3 with offset 4 gives 2+2*4=10, matching getVirtualPort.
     */
    private int[] mapPorts(List<Antenna> antennas, List<Integer> muxPorts,
        int virtualOffset) {
    List<Integer> ports = new ArrayList<>();

    for (int i = 0; i < antennas.size(); i++) {
        Antenna antenna = antennas.get(i);
        int port = antenna.getReaderPort();
        int mux1 = antenna.getMuxPort();
        
        // Only ports connected to a mux get virtual ports:
        if (antennaHasMux(map, antenna.getReaderPort())) {
                int value = port + ((mux1 - 1) * virtualOffset);
                ports.add(value);
        } else
            ports.add(port);
    }

    return ports.stream().mapToInt(value -> value).toArray();
}
    
    /**
     * Get the highest mux value.
     *
     * @param muxValues the values.
     * @return the value.
     */
    private int getMaxMuxValue(List<Integer> muxValues) {
        // Optional.get throws NoSuchElementException when the list is empty.
        return muxValues.stream().max(Integer::compare).get();
    }


    /**
     * The flag is passed through to GPIOManagement for GPIs 5 and 6, with a middle argument of
     * false, and for each mux GPO, with true. Before the GPOs are handed over, the whole bank
     * holding them is driven.
     */
    private void disableGPIO(boolean disable) {
        GPIOManagement gpioMgm = OSManager.getGlobal().getGPIOManagement();        
        if (switchGPOs == 1) 
            gpioMgm.disableGPIO(5, false, disable);
        else if (switchGPOs == 2) {
            gpioMgm.disableGPIO(5, false, disable);
            gpioMgm.disableGPIO(6, false, disable);
        }

        // Range of GPOs (1-4 or 5-8) holding the mux lines:
        int[] minMax = getMinMax(gpoLines);

        // Widens the mux lines to their bank: lines [2,1] give min 1 and max 2, so GPOs 1 to 4 are
        // driven, while [6,5] give 5 to 8.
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
                    // Each GPO is written as !NEGATE_INIT_GPOS; a failing line is printed and the
                    // loop carries on with the next one.
                    gpioMgm.setGPO(i, !NEGATE_INIT_GPOS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (gpoLines != null) {
            for (int gpo: gpoLines) {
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
        
        for (int i: gpoLines) {
            if (i > max)
                max = i;
            if (i < min)
                min = i;
        }
        
        return new int[] {min, max};
    }

	public void update() {
        ;
	}

    /**
     * Inverts the virtual port layout by subtracting the offset until the port falls within
     * portNumber, returning a 1-based mux value. With portNumber 4 and offset 4, port 3 gives 1,
     * port 9 gives 3 (9, 5, 1), and port 13 or higher gives 4. An unhandled switchGPOs value
     * returns 0.
     */
    @Override
    public int resolveMux1(int readerPort) {
    	  if (switchGPOs == 1) {
    	        if (readerPort <= portNumber)
    	            return 1;
    	        else
    	            return 2;
    	    }
    	    else if (switchGPOs == 2) {
    	        if (readerPort <= portNumber)
    	            return 1;
    	        else {
    	            int effectivePort = readerPort;
    	            effectivePort -= virtualAntennaOffset;
    	            if (effectivePort <= portNumber)
    	                return 2;
    	            else {
    	                effectivePort -= virtualAntennaOffset;
    	                if (effectivePort <= portNumber)
    	                    return 3;
    	                else
    	                    return 4;
    	            }
    	        }
    	    }
    	    return 0;
    }

    /**
     * Folds a virtual port back onto a physical port by modulo-like subtraction of portNumber.
     */
    @Override
    public int resolvePort(int readerPort) {
        return normalizePort(readerPort, portNumber);
    }

    /**
     * Always 0, because only one mux level is accepted.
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
        // Unlike start, stop also returns the GPIs and GPO lines to the OS, rewriting the GPO bank
        // on the way.
        disableGPIO(false);
    }

    @Override
    public int getVirtualPort(int port, int mux1, int mux2) {
        // Forward counterpart of resolveMux1: port 2 with mux1 3 and offset 4 gives 10, and a mux1
        // of 0 or below leaves the port unchanged. mux2 is ignored.
        return port + (mux1 > 0 ? (mux1 - 1) * virtualAntennaOffset : 0);
    }

    /**
     * Needs a positive portNumber, or the loop cannot end. With portNumber 4, port 9 goes to 5 and
     * then to 1.
     */
    private int normalizePort(int i, int portNumber) {
        if (i <= portNumber)
            return i;

        do {
            i = i - portNumber;
        } while (i > portNumber);

        return i;
    }


    /**
     * True if any first-level mux is keyed by this reader port. A null map or a missing level 2
     * means no mux.
     */
    private boolean antennaHasMux(Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map,
            int port) {
        if (map != null) {
            Map<Tuple<Integer, RFIDMux>, Integer[]> m = map.get(2);

            if (m == null) {
                return false;
            }

            for (Tuple<Integer, RFIDMux> t : m.keySet()) {
                if (port == t.getA()) {
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the muxes on the first mux level, which are the level-2 entries; it expects level 2
     * to be present.
     */
    private int getMuxesAtLevel1(Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map) {
        Map<Tuple<Integer, RFIDMux>, Integer[]> m = map.get(2);
        return m.size();
    }

    /**
     * Get the virtual port offset depending on the reader model (M6e, M6e-Micro/M6e-M and
     * M6e-Nano).
     *
     * @param switchPorts number of switch GPOs.
     * @return the integer offset.
     */
    private int getAntennaOffset(int switchPorts) {
        // "M6e" is matched ignoring case, and the other models exactly. Each model's offset halves
        // when two switch GPOs are used instead of one. An unknown model throws, and a switch
        // count other than 1 or 2 returns 0.
        String model = module.getRFEngine().getModel();
    
        if ("M6e".equalsIgnoreCase(model)) {
        	if (switchPorts == 1)
        		return 8;
        	else if (switchPorts == 2)
        		return 4;
        } else if ("M6e-Micro".equals(model) || "M6e-M".equals(model)) {
        	if (switchPorts == 1)
        		return 4;
        	else if (switchPorts == 2)
        		return 2;
        } else if ("M6e-Nano".equals(model)) {
        	if (switchPorts == 1)
        		return 2;
    	else if (switchPorts == 2)
    		return 1;
        } else
            throw new RuntimeException("Unknown model: " + model);

        return 0;
    }

    /**
     * Returns the sorted mux values used by the muxes of the first mux level.<br>
     * 
     * @param map mux structure.
     * @return the mux values set in any mux map.
     */
    private List<Integer> getCommonMuxValues(Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map) {

        // A third level means nested muxes. This is reported as a configuration problem, and the
        // exception aborts init.
        if (map.get(3) != null) {
            String msg = "Antenna configuration not supported. Only one mux level allowed.";
            AdvanNetUtil.getStatus().addMessage(
                AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                    module.getIP(), msg, null), true, 10 * 1000);
            throw new RuntimeException(msg);
        } else {
            Map<Tuple<Integer, RFIDMux>, Integer[]> m = map
                .get(2);

            if (m == null) {
                /*
                 * No antennas defined.
                 */
                return Collections.EMPTY_LIST;
            }

            // The TreeSet both sorts and deduplicates, so muxes with flags [1,0,1,1] and [0,1,0,0]
            // together yield [0,1,2,3].
            Set<Integer> common = new TreeSet<>();

            // 'i' represents the index in the mux map.
            // For example, for muxMap: [1,0,1,1], the 'i' values are 0, 2 and 3.
            for (Tuple<Integer, RFIDMux> mux : m.keySet()) {
                Integer[] muxPorts = m.get(mux);
                for (int i = 0; i < muxPorts.length; i++) {
                    // Only flags equal to 1 count; null and other values are skipped.
                    if (muxPorts[i] != null && 1 == muxPorts[i]) {
                        if (NEGATE_GPOS)
                            common.add(BitUtil.flipBits(i, 4));
                        else
                            common.add(i);
                    }
                }
            }

            return new ArrayList<>(common);
        }
    }

    /**
     * Variant for maps that list 1-based mux ports. Values keep map order and duplicates, so ports
     * [1,3] give [0,2].
     */
    private List<Integer> getUserMuxValues(Map<Integer, Map<Tuple<Integer, RFIDMux>, List<Integer>>> map) {

        if (map.get(3) != null) {
            String msg = "Antenna configuration not supported. Only one mux level allowed.";
            AdvanNetUtil.getStatus().addMessage(
                AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                    module.getIP(), msg, null), true, 10 * 1000);
            throw new RuntimeException(msg);
        } else {
            Map<Tuple<Integer, RFIDMux>, List<Integer>> m = map
                .get(2);

            if (m == null) {
                /*
                 * No antennas defined.
                 */
                return Collections.EMPTY_LIST;
            }

            List<Integer> common = new ArrayList<Integer>();

            // Mux ports are 1-based, mux values are 0-based.
            for (Tuple<Integer, RFIDMux> mux : m.keySet()) {
                List<Integer> muxPorts = m.get(mux);
                for (int i = 0; i < muxPorts.size(); i++) {
                    if (NEGATE_GPOS) {
                        common.add(BitUtil.flipBits(muxPorts.get(i)-1, 4));
                    } else {
                        common.add(muxPorts.get(i)-1);
                    }
                }
            }

            return common;
        }
    }

    
    /**
     * Same test as antennaHasMux, but it expects a non-null map.
     */
    @SuppressWarnings("unused")
    private boolean hasMux(Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map,
            int port) {

        Map<Tuple<Integer, RFIDMux>, Integer[]> m = map
                .get(2);

        if (m == null) {
            /*
             * No antennas defined.
             */
            return false;
        }

        Set<Integer> common = new TreeSet<Integer>();

        for (Tuple<Integer, RFIDMux> mux: m.keySet()) {
            if (mux.getA() == port)
                return true;
        }

        return false;
    }
    
    /**
     * Picks the smallest number of lines that can binary-encode the highest level-1 antenna: up to
     * 2 uses one, up to 4 two, up to 8 three and up to 16 four. For example, 3 gives [2,1], and
     * anything above 16 is reported and thrown.
     */
    private List<Integer> getGPOLines() {
        int max = AntennaStructureUtil.
                getHighestAntennaAtLevel(mapTree, 1);
        if (max > 16) {
            String msg = "Wrong antenna definition. One antenna is defined at port: " + max;
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                        module.getIP(), msg, null), true, 10 * 1000);
                throw new RuntimeException(msg);
        } else if (max <= 2) {
            return Arrays.asList(new Integer[] { 1 });
        } else if (max <= 4) {
            return Arrays.asList(new Integer[] { 2, 1 });
        } else if (max <= 8) {
            return Arrays.asList(new Integer[] { 3, 2, 1 });
        }

        return Arrays.asList(new Integer[] { 4, 3, 2, 1 });
    }



    /**
     * Active only when debugGPIListener is set; it only logs.
     */
    private class GPIChangeListener
            implements LinuxGPIONativeLib.GpiChangeInterruption {

        @Override
        public void callback(Pointer gpi_names, Pointer gpi_values, int length) {
            // Both native arrays are read with the same length, so names and values pair up by
            // index.
            int[] values = gpi_values.getIntArray(0, length);
            String[] names = gpi_names.getStringArray(0, length);
            log.info("GPIs[" + Arrays.toString(names) + "] values:" + Arrays.toString(values));
        }
    }

    public static void main(String[] args) {
        try {
            int[] readerPorts = {1};
            int[] muxPorts = {0,2};
            int virtualOffset = 4;

            int[] test = {0,2,8,16,88,90,92,96};
            
            for (int i: test) {
                // Prints the ceiling of i divided by 8: 90 gives 11 plus 1 for the remainder,
                // which is 12, and 88 gives exactly 11.
                int l = (i >> 3) + (((i & 0x000007) > 0) ? 1: 0);
                System.out.println("[" + i + "] " + l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
