/*
 * Runs bulk tag encoding on a ThingMagic-based reader. start() connects the device, builds the
 * TagEncoder once by reflection and wakes a worker thread; stop() only pauses that thread. In each
 * cycle the worker reads every reader port in turn and queues the unwritten tags strongest RSSI
 * first. It then commissions each queued tag with the EPC, passwords and user data the encoder
 * derives, stopping when the queue empties, when stop is requested or when encodeTimeMs runs out.
 * A per-EPC status map survives across cycles so that written tags are skipped, and start() asks
 * the worker to clear it.
 */
package com.welmevio.device.impl;

import com.welmevio.adrd_m4_100.WelmevioSerialReader;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.encoder.TagEncoder;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagWriteEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.op.RFIDOp;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.CommissionTagOp;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.tree.TreeNode;
import com.thingmagic.Gen2;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SimpleReadPlan;
import com.thingmagic.TagFilter;
import com.thingmagic.TagProtocol;
import com.thingmagic.TagReadData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class BulkEncodingReadMode extends AsynchReadMode implements ReadTrigger.ReadTriggerListener {

    /**
     * Set from the "encoder" key. parseEncoder adds a package prefix to short names in place, so
     * after a successful parse this holds the full class name.
     */
    private String encoderClassname = null;
    /**
     * Time budget for commissioning in one cycle. It is checked only after each tag, so one slow
     * write can run past it.
     */
    private int encodeTimeMs = 5000;
    /**
     * Hex form of the access password currently on the tags. init converts it to an int, which is
     * passed as the current password in every CommissionTagOp.
     */
    protected String currentPasswordHex;

    /**
     * Created on the first start and reused by every later start. It keeps the encoder it was
     * built with, so an encoder parsed later through fromXMap never reaches it.
     */
    private BulkEPCChanger readerThread;
    private TagEncoder encoder;

    public BulkEncodingReadMode() {
        super(RFIDOperationMode.BULK_ENCODING);
    }

    public BulkEncodingReadMode(RFIDOperationMode mode) {
        super(mode);
    }

    /**
     * Only reads configuration values; encodeTimeMs keeps 5000 when the key is absent. The encoder
     * is not built here but on the first start.
     */
    public void onInit() {
    	super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        encoderClassname = ch.getString("encoder", null);
        encodeTimeMs = ch.getInt("encodeTimeMs", encodeTimeMs);
        currentPasswordHex = ch.getString("currentPasswordHex", null);

    }

    /**
     * With checkExists true, a missing class name is reported for 60 s and thrown as a
     * RuntimeException prefixed "33:". With false, the method just returns. The class must have a
     * public no-argument constructor, and any failure while loading or casting is reported and
     * thrown the same way.
     */
    private void parseEncoder(boolean checkExists) {
        if (checkExists && ObjectHelper.isVoid(encoderClassname)) {
            String msg = "Encoder classname required.";
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, msg, null), true, 60000);
            log.warn(msg);
            throw new RuntimeException("33:" + msg);
        }

        if (ObjectHelper.isVoid(encoderClassname))
            return;

        // Names outside com.welmevio are resolved in com.welmevio.encoders; for example, "Foo" becomes
        // "com.welmevio.encoders.Foo".
        if (!encoderClassname.startsWith("com.welmevio")) {
            encoderClassname = "com.welmevio.encoders." + encoderClassname;
        }

        try {
            Class<?> clazz = Class.forName(encoderClassname);
            encoder = (TagEncoder)clazz.newInstance();
        } catch (Exception e) {
            String msg = "Encoder object is not valid: " + e.getMessage();
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, msg, e), true, 60000);
            log.warn(msg);
            throw new RuntimeException("33:" + msg);
        }
    }


    /**
     * Rejects any antenna tree that has antennas at level 1 or 2 (multiplexed setups) with
     * DeviceException code 9. An asymmetric layout only logs a warning.
     */
    public void isCompatible() throws DeviceException {
        TreeNode<RFIDDevice> tree = getAntennaTree();

        if (AntennaStructureUtil.getMaxAntennasAtLevel(tree, 1) > 0 || AntennaStructureUtil.getMaxAntennasAtLevel(tree, 2) > 0) {
            String msg = "Invalid antenna configuration. Multiplexing is not allowed.";
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, msg, null), true, 10000);
            log.warn(msg);
            throw new DeviceException(9,  msg);
        }

        if (!AntennaStructureUtil.fastMuxModeCompliance(tree)) {
            log.warn("Antenna configuration is not symmetric. This read mode could be more efficient with complete symmetry, Please verify your antenna setup.");
        }
    }

    /**
     * The order matters: connect, build the encoder if needed, create and start the thread once,
     * then build the read plan and wake the thread. A failed connect is reported for 10 s and
     * rethrown as code 23.
     */
    public synchronized void start() throws DeviceException {
        try {
            device.connect();
        } catch (Exception e) {
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR, device, "Reader Error (" + e.getMessage() + "): " + device.getID(), e), true, 10000);
            throw new DeviceException(23, e);
        }
        // Avoid instantiating encoder on start if it was already created already.
        if (encoder == null) {
            parseEncoder(true);
        }

        if (readerThread == null) {
            readerThread = new BulkEPCChanger(device.getReader(), this, null, encoder);
        }

        if (!readerThread.isAlive()) {
            try {
                // The thread can be started only once; a failure here is printed and start
                // continues.
                readerThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Collects the distinct reader ports. For example, antennas on ports 1, 1, 2 and 3 give a
        // three-element array in HashSet order.
        List<Antenna> antennas = device.getAntennas();
        Set<Integer> ports = new HashSet<>();
        antennas.forEach(antenna -> ports.add(antenna.getReaderPort()));
        int[] portArray = new int[ports.size()];
        int i = 0;
        for (Integer integer : ports) {
            portArray[i++] = integer;
        }

        // Runs before init, which reads the reader's TAG_OP parameter into the read plan.
        loadEmbeddedOp();

        try {
            readerThread.init(portArray);
            // Requesting a status map clear on every start makes tags written in an earlier run
            // eligible again.
            readerThread.clearStatus = true;

            // Sets the run flag and notifies the worker, which is waiting in run.
            readerThread.read(true);
        } catch (ReaderException | ParamException e) {
            String msg = "Error startung operation: " + e.getMessage();
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, msg, null), true, 10000);
            log.warn(msg);
            throw new DeviceException(9,  msg);
        }
    }

    /**
     * Detiene las lecturas
     *
     */
    public synchronized void stop() {
        // Clears the run flag. The worker finishes its current port reads, leaves the encoding
        // loop at the next tag and then waits again.
        if (readerThread != null) {
            readerThread.read(false);
        }
        super.stop();
    }


    /******************************************************
     * 
     *             XMLMARSHALLABLE INTERFACE
     * 
     ******************************************************/
    /**
     * Serializa
     *
     */
    public Map toXMap() {
        // Writes the same three keys that onInit and fromXMap read.
        Map m = super.toXMap();

        XMLMarshallableUtil.setString(m, "encoder", encoderClassname);
        XMLMarshallableUtil.setInt(m, "encodeTimeMs", encodeTimeMs);
        XMLMarshallableUtil.setString(m, "currentPasswordHex", currentPasswordHex);
        return m;
    }


    /**
     * Parses the encoder with checkExists false, so a missing name is accepted here and fails only
     * later, on start.
     */
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        encoderClassname = XMLMarshallableUtil.getString(m, "encoder");
        encodeTimeMs = XMLMarshallableUtil.getInt(m, "encodeTimeMs");
        currentPasswordHex = XMLMarshallableUtil.getString(m, "currentPasswordHex");
        parseEncoder(false);
    }


    /**
     * Worker thread that owns readsMap, statusMap and the queue. Other threads only set flags
     * (threadStart, clearStatus, shutdown), so the maps are touched only by this thread.
     */
    private class BulkEPCChanger extends Thread {
        private StringBuilder sb = new StringBuilder();
        private StatusConsumer statusPrinter = new StatusConsumer();

        /**
         * Gate for the run loop. read sets it before notifying, so a notify sent while the worker
         * is busy is not lost; the loop checks the flag again before waiting.
         */
        private volatile boolean threadStart = false;
        private boolean shutdown = false;
        /**
         * Set by start and consumed by the worker at the top of the next cycle, so the map is
         * cleared on the thread that uses it.
         */
        private volatile boolean clearStatus = false;

        StringBuilder taginfo = new StringBuilder();

        private Reader tmReader;
        private TagEncoder encoder;

        /**
         * Reads of one cycle grouped by EPC. It is cleared each cycle and used only for the log in
         * printRawReads.
         */
        private Map<String, List<ReadInfo>> readsMap = new HashMap<>();
        /**
         * Per-EPC write status that persists across cycles until clearStatus is requested.
         */
        private Map<String, TagStatus> statusMap = new HashMap<>();
        /**
         * Max-RSSI first: a read at -40 is polled before one at -60, and equal values come out in
         * no set order.
         */
        private Queue<ReadInfo> queue = new PriorityQueue<>(new Comparator<ReadInfo>() {
            public int compare(ReadInfo tag1, ReadInfo tag2) {
                return (tag1.rssi > tag2.rssi) ? -1 : (tag1.rssi < tag2.rssi) ? 1 : 0;
            }
        });
        private ThingMagicOEM reader;
        private int currentAccessPassword;
        private int[] ports;
        private SimpleReadPlan srp;

        /**
         * Accepts only ThingMagicOEM readers and keeps both the wrapper and its internal Reader.
         * Any other reader is reported and rejected with DeviceException code 9.
         */
        public BulkEPCChanger(RFIDReader reader, RFIDDeviceCallback callbacker, Map<Param, Object> params, TagEncoder encoder) throws DeviceException {
            super("[Welmevio] BulkEncoderThread");

            if (!(reader instanceof ThingMagicOEM)) {
                String msg = "SML encoding thread cannot be started. Wrong internal RFID module: " + reader;
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, msg, null), true, 60000);
                log.error(msg);
                throw new DeviceException(9, msg);
            }

            this.reader = (ThingMagicOEM)reader;
            this.tmReader =  ((ThingMagicOEM)reader).getInternal();

            this.encoder = encoder;
        }

        /**
         * Installs a GEN2 read plan over all ports, with the optional select filter, the
         * translated TAG_OP and a weight of 100. run narrows this plan's antenna list per port.
         */
        public void init(int[] ports) throws ReaderException, ParamException {
            this.ports = ports;

            // Build a tag filter (if needed)
            TagFilter filter = getTagFilter();

            // Create simple read plan
            RFIDOp op = (RFIDOp) reader.getParameter(ReaderParam.TAG_OP);
            srp = new SimpleReadPlan(ports, TagProtocol.GEN2, filter, ThingMagicUtil.translateOp(reader, op), 100);
            tmReader.paramSet("/reader/read/plan", srp);

            int[][] powerTable = new int[0][];
            tmReader.paramSet("/reader/radio/portReadPowerList", powerTable);


            try {
                // A parse failure is only printed, and currentAccessPassword keeps its previous
                // value (0 before the first success).
                currentAccessPassword = TagUtil.getIntFromPassword(currentPasswordHex);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                reader.printReaderConfig();
            } catch (RFIDReaderException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns a Gen2 Select on the EPC bank at filterMaskOffset only when EPC filtering is
         * enabled and the mask is non-empty; otherwise it returns null, meaning no filter.
         */
        private TagFilter getTagFilter() {
            if(getApplyEPCGen2Filter()) {
                byte[] mask = getFilterMask();
                if (mask != null && mask.length != 0) {
                    return new Gen2.Select(false, Gen2.Bank.EPC, filterMaskOffset, filterMaskBitLength, getFilterMask());
                }
            }
            return null;
        }

        public void read(boolean start) {
            threadStart = start;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Sets threadStart as well so the wait loop exits; run then sees shutdown and returns.
         */
        public void shutdown() {
            shutdown = true;
            threadStart = true;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Each pass waits for the run flag, clears status if requested, reads all ports, then
         * encodes queued tags until the queue empties, the flag drops or the time budget is spent.
         */
        public void run() {
            List<TagReadData> tags = new ArrayList<>();
            boolean changed = false;

            while (!shutdown) {

                synchronized (this) {
                    while (!threadStart) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait even when the flag is false, so one cycle
                            // runs anyway.
                            break;
                        }
                    }
                }

                if (shutdown) return;

                if (clearStatus) {
                    clearStatus = false;
                    statusMap.clear();
                }

                try {
                    changed = false;
                    tags.clear();
                    readsMap.clear();

                    List<TagReadData> aggregated = new ArrayList<>();

                    // The full port list is saved here and restored in finally, so the installed
                    // plan always returns to all ports.
                    int[] originalPorts = srp.antennas;

                    try {
                        tags.clear();
                        readsMap.clear();

                        // Read each port in turn, splitting the on time between them
                        int antennaReadTime = onTime/ports.length;
                        for (int antenna : ports) {
                            // The plan is narrowed to one port so that each batch of reads comes
                            // from that port.
                            srp.antennas = new int[] {antenna};
                            tmReader.paramSet("/reader/read/plan", srp);

                            ((WelmevioSerialReader)tmReader).read(antennaReadTime, tags);
                            log.info("Partial reads " + tags.size());
                            aggregated.addAll(tags);
                            // Fills the queue and readsMap from this port's reads before the list
                            // is cleared for the next port.
                            processRawReads(tags, queue, readsMap);
                            tags.clear();
                        }

                        printRawReads(aggregated, readsMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        srp.antennas = originalPorts;
                        tmReader.paramSet("/reader/read/plan", srp);
                    }

                    log.info("Processing " + queue.size() + " tags...");

                    long startTime = System.nanoTime();
                    // Get tags by rssi

                    ReadInfo readInfo = null;
                    int encoded = 0;
                    // A tag seen on several ports is queued several times, each with its own
                    // antenna. After the first successful write, the written check skips the rest.
                    while ((readInfo = queue.poll()) != null && threadStart) {
                        TagStatus status = statusMap.get(readInfo.epchex);
                        if (status.written)
                            continue; // Tag already written. Skip

                        long start = System.nanoTime();
                        byte[] epc = readInfo.epc;
                        byte[] tid = readInfo.tid;

                        // Encode tag
                        int password = encoder.getAccessPassword(epc, tid);
                        CommissionTagOp op = new CommissionTagOp(currentAccessPassword, encoder.getEPC(tid), password, encoder.getKillPassword(epc, tid), 0, ByteUtil.toShortArray(encoder.getUserData(epc, tid)));
                        TagFilter filter = null;
                        // Targets the tag by TID at tagOpOffset when TID is the op bank and a TID
                        // was read. Otherwise it matches the EPC starting at bit 32 of the EPC
                        // bank, past the Gen2 CRC and PC words.
                        if (tagOpBank == EpcGen2.BANK.TID && tid != null && tid.length > 0) {
                            filter = new Gen2.Select(false, Gen2.Bank.TID, tagOpOffset, tid.length * 8, tid);
                        } else {
                            filter = new Gen2.Select(false, Gen2.Bank.EPC, 32, epc.length * 8, epc);
                        }

                        try {
                            // Set before the attempt, so it also records failed writes.
                            status.lastWrite = System.nanoTime();
                            ThingMagicUtil.tagCommission(tmReader, op, filter, readInfo.antenna, TIDLength, 2, true, -1, false, false);
                            status.written = true;
                            status.lastRead = System.nanoTime();
                            // Incremented only after a successful write.
                            status.retries++;
                            changed = true;
                            encoded++;
                            createWriteEvent(readInfo, op);

                            log.info("Encoding of tag[" + readInfo + "] finished in: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + " ms");
                        } catch (ReaderException e) {
                            // The tag stays unwritten and is queued again if it is read in a later
                            // cycle.
                            log.error("Error encoding tag[" + readInfo + "] with filter " + filter + " Error: " + e.getMessage());
                        }

                        // For example, with encodeTimeMs 5000 a write that ends at 5.2 s closes
                        // the cycle, and the tags still queued are dropped by queue.clear.
                        if (System.nanoTime() - startTime > TimeUnit.MILLISECONDS.toNanos(encodeTimeMs))
                            break;
                    }

                    // Set only after a successful write, so encoded is at least 1 here and the
                    // division cannot be by zero; 10 tags in 2000 ms gives 200 ms per tag.
                    if (changed) {
                        changed = false;
                        int time = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                        System.out.println("Encoded " + encoded + " in " + time + " ms. Time/tag: " + time / encoded);
                        printStatus(statusMap);
                    }
                    // Drops tags left over after a time-out or stop so the next cycle queues only
                    // fresh reads.
                    queue.clear();
                } catch (OutOfMemoryError e) {
                    log.error(e.getMessage(), e);
                    // Terminates the whole JVM with exit status 45.
                    System.exit(45);
                }
                catch (Throwable e) {
                    try {
                        e.printStackTrace();
                        String msg = e.getMessage() != null? e.getMessage(): e.getClass().getName();
                        log.error("Device[" + device.getID() + "] error starting device: " + msg, e);

                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }

                        AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, "Unknown error (" + msg + ") at device: " + device.getID(), e), true, 0);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        StringBuilder statussb = new StringBuilder();
        /**
         * Lists every EPC in HashMap order, numbered from 1, then prints the encoded and pending
         * totals to standard output.
         */
        private void printStatus( Map<String, TagStatus> statusMap) {
            statussb.setLength(0);
            int encoded = 0;
            int pending = 0;
            int counter = 1;
            statussb.append("ENCODING STATUS").append(StringUtil.CRLF);
            for (String epc: statusMap.keySet()) {
                TagStatus ts = statusMap.get(epc);

                statussb.append('[').append(counter++).append("] ").append(epc);
                statussb.append(':').append(ts.written? "encoded" : "pending").append(StringUtil.CRLF);


                if (ts.written) {
                    encoded++;
                }
                else
                    pending++;
            }

            statussb.append("TOTAL ENCODED: " + encoded + ", PENDING: " + pending);
            System.out.println(statussb.toString());
        }

        /**
         * For each EPC it takes the read with the highest RSSI, then reports the weakest of those
         * bests. For example, EPC A with -50 and -45 and EPC B with -60 give bests of -45 and -60,
         * and -60 is the global worst. With no EPCs the placeholder with Integer.MAX_VALUE is
         * logged.
         */
        private void printRawReads(List<TagReadData> tags, Map<String, List<ReadInfo>> readsMap) {
            log.info("Read detail. Total reads: " + tags.size() + " Unique: " + readsMap.size());
            ReadInfo worstCandidate = new ReadInfo();
            worstCandidate.rssi = Integer.MAX_VALUE;

            for (String epc: readsMap.keySet()) {
                taginfo.setLength(0);
                List<ReadInfo> list = readsMap.get(epc);
                ReadInfo bestCandidate = new ReadInfo();
                bestCandidate.rssi = Integer.MIN_VALUE;
                taginfo.append("[" + epc + "]").append('{');
                for (ReadInfo tag: list) {
                    if (tag.rssi > bestCandidate.rssi)
                        bestCandidate = tag;

                    taginfo.append('(').append(tag).append(')');
                }
                taginfo.append("} best:").append(bestCandidate);
                System.out.println(taginfo);
                if (bestCandidate.rssi < worstCandidate.rssi) {
                    worstCandidate = bestCandidate;
                }
            }
            log.info("Global worst amongst epc's best " + worstCandidate + "\n");
        }

        /**
         * Reads that fail the mask, compared from the first EPC bit, are dropped. Every other read
         * creates or updates its EPC's status, so reads of written tags are still counted. Only
         * unwritten tags reach the queue and readsMap.
         */
        private void processRawReads(List<TagReadData> tags, Queue<ReadInfo> queue, Map<String, List<ReadInfo>> readsMap) throws Exception {
            for (final TagReadData tag : tags) {
                if (!acceptsBitsX(tag.getTag().epc, BulkEncodingReadMode.this.getFilterMask(), 0, BulkEncodingReadMode.this.filterMaskBitLength, BulkEncodingReadMode.this.allowExtendedEPCFilter)) {
                    continue;
                }
                String epc = tag.epcString();
                byte[] tid = tag.getData();

                if (encoder.requiresTID() && tid != null && tid.length == 0) {
                }

                TagStatus status = statusMap.get(epc);
                if (status == null) {
                    status = new TagStatus();
                    status.lastRead = System.nanoTime();
                    statusMap.put(epc, status);
                }
                status.reads++;

                if (status.written)
                    continue;

                // The constructor copies the EPC and TID arrays, so queued entries don't depend on
                // the TagReadData buffers.
                ReadInfo ri = new ReadInfo(tag.getTag().epc, tid, tag.antenna, tag.rssi, tag.readCount, tag.getTime());
                queue.add(ri);

                List<ReadInfo> list = readsMap.get(epc);
                if (list == null) {
                    list = new ArrayList<>();
                    readsMap.put(epc, list);
                }

                list.add(ri);
            }
        }

        /**
         * The event carries the EPC that was read as the old EPC. The new EPC is the one in the
         * op, or the old EPC when the encoder supplied none.
         */
        private void createWriteEvent(ReadInfo oldTag, CommissionTagOp op) {
            TagWriteEvent event = (TagWriteEvent) EventUtil.createEvent(TagWriteEvent.class, DeviceEvent.EventType.TAG_WRITE);
            event.setDeviceId(device.getID());
            event.setOldEpc(oldTag.epchex);
            if (ByteUtil.isVoid(op.getEpc())) {
                event.setNewEpc(oldTag.epchex);
            } else {
                event.setNewEpc(HexStringX.printHex(op.getEpc()));
            }
            AdvanNetEventUtil.sendEvent(event, null);
        }
        /**
         * A zero mask length accepts every EPC, and so does an extended filter once the first two
         * assertions pass. Otherwise it compares bit by bit, most significant bit first. For
         * example, a mask of 0x30 with length 4 accepts a first EPC byte of 0x3A, because the top
         * nibbles are both 3.
         */
        private boolean acceptsBitsX(byte[] epc, byte[] mask, int offsetBits, int maskBitLength, boolean allowExtendedEPCFilter) throws Exception {
            if (maskBitLength == 0) {
                return true;
            }

            AssertUtil.assertGreaterThan(epc.length, 0L);
            AssertUtil.assertGreaterOrEqualsThan(offsetBits, 0L);

            // Extended filters accept the EPC regardless of its length
            if (allowExtendedEPCFilter) {
                return true;
            }

            AssertUtil.assertGreaterOrEqualsThan(epc.length << 3, offsetBits + maskBitLength);

            for (int i = offsetBits; i < offsetBits + maskBitLength; i++) {
                int epcByte = i >> 3;
                int maskByte = (i - offsetBits) >> 3;
                int epcBit = 7 - (i & 7);
                // The mask is indexed from its own bit 0; (7 - j) & 7 gives 7 for j = 8, so each
                // mask byte starts again at its top bit.
                int maskBit = (7 - (i - offsetBits)) & 7;
                if (((epc[epcByte] >> epcBit) & 1) != ((mask[maskByte] >> maskBit) & 1)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Status of one EPC. The times come from System.nanoTime: lastRead is set on the first read
     * and after each successful write, and lastWrite at each attempt.
     */
    private class TagStatus {
        long lastRead = 0;
        long lastWrite = 0;
        int reads = 0;
        int retries = 0;
        boolean written = false;
    }


    /**
     * A single read, with the EPC's hex form computed once for logging, for statusMap lookups and
     * for write events.
     */
    private class ReadInfo {
        byte[] tid;
        byte[] epc;
        String epchex;
        int antenna;
        int rc;
        int rssi;
        long ts;

        public ReadInfo() {
        }

        public ReadInfo(byte[] epc, byte[] tid, int antenna, int rssi, int readCount, long ts) {
            this.epc = epc.clone();
            this.epchex = HexStringX.printHex(epc);
            this.tid = tid != null? tid.clone(): null;
            this.antenna = antenna;
            this.rssi = rssi;
            this.rc = readCount;
            this.ts = ts;
        }

        public String toString() {
            return "[" + epchex + "] port: " + antenna + ",rssi:" + rssi + ",rc:" + rc + ",ts:" + ts;
        }
    }

    /**
     * Appends one numbered line per entry, counting from 0. setBuilder must be called first,
     * because it supplies the builder and resets the counter.
     */
    private class StatusConsumer implements BiConsumer<String, TagStatus> {
        private StringBuilder sb;
        private int counter = 0;

        void setBuilder(StringBuilder sb) {
            this.sb = sb;
            this.counter = 0;
        }

        public void accept(String t, TagStatus u) {
            sb.append('[').append(counter++).append(']').append(t);
            sb.append(':').append(u.written? "encoded" : "pending").append(StringUtil.CRLF);
        }
    }
}
