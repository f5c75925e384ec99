/*
 * Runs sequential (synchronous) RFID reads for one device, with an optional background thread that
 * reads over and over. Configuration comes from the helper in onInit and from fromXMap, and init
 * then applies the advanced JSON string. start configures the reader (Gen2 filter, TID, mux flag)
 * and, with smart reading, groups antennas into ReadStep entries kept per reader. readAllX reads
 * either from the cache or from the reader, and after a live read it can announce the end of the
 * cycle with an event built once in setDevice. stop pauses the SequentialReader thread, and
 * shutdown ends it and drops it so that a later start creates a new one.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.SequentialRFIDReadMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Sequential (synchronous) RFID read mode.
 */
public class SynchReadMode extends RFIDReadModeSupport implements SequentialRFIDReadMode {

    public SynchReadMode() {
        super(RFIDOperationMode.SEQUENTIAL);
    }
    
    protected SynchReadMode(RFIDOperationMode mode) {
        super(mode);
    }

    /**
     * Static logger used by every method of this class, subclasses included, because fields
     * resolve statically.
     */
    protected static ClassLog log = ClassLogFactory.getLog("SynchReadMode");

    /**
     * Read steps for each reader, replaced for that reader each time extractStepsForReader runs.
     */
    protected Map<RFIDReader, List<ReadStep>> steps = new HashMap<RFIDReader, List<ReadStep>>();
    protected Map<String, Antenna> antennas = new HashMap<String, Antenna>();
    protected boolean smartReading;
    protected double antennaFactor;
    protected int readTime;
    /**
     * Set to readTime when start runs with smart reading; getReadTime returns readTime, not this
     * value.
     */
    protected int currentReadTime;
    protected boolean autoRead;
    /**
     * Background reading thread; it is created only when start runs with autoRead and is null
     * again after shutdown.
     */
    private SequentialReader seqReader;
    /**
     * Built once in setDevice and sent again after each live readAllX, so setDevice must come
     * before that path is used.
     */
    private DeviceInfoEvent readCycleEnded;
    private boolean sendReadCycleEnd;
    /**
     * Raw advanced JSON string; it is kept by fromXMap, written back by toXMap and parsed by init.
     */
    private String jsonConf;

    /**
     * Set only from the "adrd150.03.fix" JSON key and applied in initReader as the second-level
     * mux parameter.
     */
    private boolean adrd150_03_fix ;

    /**
     * readTime defaults to 500 here but to 300 in fromXMap, so its value depends on which of the
     * two ran last.
     */
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = this.getConfigurationHelper();
        smartReading = ch.getBoolean("smartReading", false);
        antennaFactor = ch.getDouble("antennaFactor", 0.8);
        readTime = ch.getInt("readTime", 500);
        sendReadCycleEnd = ch.getBooleanX("sendReadCycleEnd","com.welmevio.process.SendReadCycleEnd",true);
        init();
    }

    @Override
    public void isCompatible() throws DeviceException {
    }

    @Override
    public void setDevice(Device d) {
        super.setDevice(d);
        // The event is bound to this device and the global network ID, and it carries a fixed info
        // string.
        this.readCycleEnded = (DeviceInfoEvent) AdvanNetEventUtil.createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_INFO);
        this.readCycleEnded.setDeviceId(this.device.getDeviceID());
        this.readCycleEnded.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
        this.readCycleEnded.addInfo("SEQUENTIAL_READ_CYCLE_ENDED");
    }

    @Override
    protected void initReader(RFIDReader reader) throws ParamException {
        super.initReader(reader);
        reader.setParameter(ReaderParam.INV_READ_TIME, readTime);
        reader.setParameter(ReaderParam.TAG_ID_LENGTH, TIDLength);
        reader.setParameter(ReaderParam.TAG_ID_OFFSET, TIDOffset);
        reader.setParameter(ReaderParam.TAG_ID, enableTID);
        try {
            if (this.adrd150_03_fix)
                this.getDevice().setParameter(ReaderParam.READER_150_03_2ND_LEVEL_MUX, true);
            else
                this.getDevice().setParameter(ReaderParam.READER_150_03_2ND_LEVEL_MUX, false);
        }catch(Exception e){e.printStackTrace();};
    }

    /**
     * Reads a JSON map. A null parse result leaves the fields as they are, and a missing key sets
     * its flag to false. A value that is not a map throws, and init catches it and reports a
     * configuration problem.
     */
    private void parseJSONConf(String jsonConf){
        Object o = JSONUtil.fromJSON(jsonConf);
        if (o == null)
            return;
        if (!(o instanceof Map))
            throw new InvalidFormatException("WRONG_TYPE "+o.getClass().getName());
        Map m = (Map) o;
        debug = ObjectHelper.getBoolean("debug",m, false);
        verbose = ObjectHelper.getBoolean("verbose",m, false);
        adrd150_03_fix =  ObjectHelper.getBoolean("adrd150.03.fix",m, false);
    }

    @Override
    public void stop() {
        if (seqReader != null){
            seqReader.startStop(false);
        }
        super.stop();
    }

    @Override
    public boolean shutdown() {
        if (seqReader != null)
            this.seqReader.shutdown();
        // Clearing the reference makes the next autoRead start build a fresh thread, because an
        // ended thread cannot be restarted.
        seqReader = null;
        return super.shutdown();
    }

    /**
     * Starts the reader, applying the EPC Gen2 filter and, with smart reading,
     * building the read steps.
     */
    @Override
    public void start() throws DeviceException {
        // The thread is started and resumed before the reader is configured, and the catch below
        // pauses it again if configuration fails.
        super.start();
        if (autoRead){
            if (seqReader == null){
                this.seqReader = new SequentialReader(this.device);
                this.seqReader.start();
            }
            seqReader.startStop(true);
        }
        if (this.autoRead) {
            seqReader.startStop(true);
        }

        try {
            // A device with no antennas fails here and ends up as a DeviceException with code 17.
            if (this.device.getAntennas().size() == 0)
                throw new RuntimeException(ReaderUtil.NO_ANTENNA_CONFIGURED);

            this.verify(this.filterMaskBitLength, this.filterMaskHex, this.swFilterOnly);

            RFIDReader reader = this.device.getReader();

            if (this.getApplyEPCGen2Filter()) {
                EpcGen2Configuration.Filter filter = new EpcGen2Configuration.Filter();
                filter.active = true;
                filter.bank = EpcGen2.BANK.EPC;
                filter.pointer = this.filterMaskOffset;
                filter.maskLength = this.filterMaskBitLength;
                filter.mask = this.getFilterMask();

                // With a filter, initReader runs first and the Gen2 filter is set after it.
                this.initReader(reader);
                reader.setParameter(ReaderParam.GEN2_FILTER, filter);
            } else {
                /*
                 * NOTE: Need to override the filter, since its by device not by
                 * reader.
                 */
                reader.setParameter(ReaderParam.GEN2_FILTER, null);
                this.initReader(reader);
            }

            // Steps are rebuilt on every start, so changes to the antenna tree take effect on a
            // restart.
            if (this.smartReading) {
                reader.setParameter(ReaderParam.INV_READ_TIME, readTime);
                this.currentReadTime = readTime;
                extractStepsForReader(reader);
                if (this.device.getAntennas().size() > this.steps.get(reader).size())
                    log.info("reader[" + reader.getIP() + "] read steps reduced from "
                        + this.device.getAntennas().size() + " to " + this.steps.get(reader).size());
            }

            // The device is reported as seen only when the reader's init returns true.
            if (reader.init()){
                DeviceManager.getGlobal().getMonitor().reportSeen(this.device);
            }

        } catch (Exception e) {
            log.error("Device[" + this.device.getID() + "] error starting reader. Error message: " + e.getMessage());
            if (log.isDebugEnabled())
                log.debug("",e);
            if (seqReader != null)
                seqReader.startStop(false);
            throw new DeviceException(17, e);
        }
        // Reached only when nothing above threw, so running stays unchanged after a failed start.
        this.running = true;
    }

    /**
     * Reads into the list and calls onRead for each tag added by this read.
     */
    @Override
    protected int readToList (RFIDReader reader, Map<ReaderParam,Object> params, Antenna am, List<TagDataX> list) throws Exception {
        int reads = super.readToList(reader, params, am, list);
        int size = list.size();
        for (int i = (size-reads); i < size; i++){
            this.onRead(reader, list.get(i));
        }
        return reads;
    }

    @Override
    public void readAllX(List<TagDataX> tags, Set<DeviceController.ReadOptions> options) {
        if (options != null && options.contains(DeviceController.ReadOptions.CACHED)){
            // Turns the nanoTime elapsed since startTimeNanos into milliseconds and subtracts it
            // from now, which gives the start time in wall-clock milliseconds. Example: now 10,000
            // ms and 2,500,000,000 ns elapsed give 7,500 ms.
            long startMs = System.currentTimeMillis() - (System.nanoTime() - this.startTimeNanos) / 1000000;
            readAllFromCacheX(tags, false, startMs, false);
        }else{
            try {
                readFromReader(this.getDevice().getReader(), tags);
                // The cycle-end event is sent only after a live read that succeeded, never for a
                // cached read.
                if (this.sendReadCycleEnd)
                    AdvanNetEventUtil.sendEvent(this.readCycleEnded, EventUtil.RUNTIME_ASYNCH_MAX_1);
            } catch (Exception e) {
                // Checked exceptions from the reader are wrapped so that they fit the method
                // signature.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Makes one ReadStep for each group of symmetric antennas in the device cache's
     * "ANTENNA_TREE", so there are as many steps as groups and no more.
     */
    protected void extractStepsForReader (RFIDReader reader) {
        this.steps.remove(reader);
        List<ReadStep> steps = new ArrayList<ReadStep>();
        List<Set<Antenna>> l = AntennaStructureUtil.getAntennasBySymmetry((TreeNode) DeviceUtil.getCache(device).get("ANTENNA_TREE"), false);
        for (Set<Antenna> s : l) {
            steps.add(new ReadStep(s, readTime, this.antennaFactor));
        }
        if (log.isDebugEnabled())
            log.debug("steps[" + steps.size() + "]: " + steps);
        this.steps.put(reader, steps);
    }

    @Override
    public void stopReader(RFIDReader reader) throws Exception {
    }

    @Override
    public boolean isAsynch() {
        return false;
    }

    /**
     * Finds the device antenna on the given reader port with the step's mux ports.
     */
    protected Antenna getAntenna (RFIDReader reader, ReadStep rs, int readerPort) {
        // Returns the first antenna that matches the port and both of the step's mux ports, or
        // null when none does.
        List<Antenna> aa = this.device.getAntennas();
        for (Antenna a : aa) {
            if (a.getReaderPort() == readerPort && a.getMuxPort() == rs.mux1 && a.getMuxPort2() == rs.mux2) {
                return a;
            }
        }
        return null;
    }

    protected String getAntennaKey (RFIDReader reader, ReadStep rs,int readerPort) {
        return "" + reader.getIP() + "." + readerPort + "." + rs.mux1 + "." + rs.mux2;
    }

    /**
     * Creates a context for a specific step of the reader/device
     */
    protected Map<ReaderParam, Object> getContextForReadStep(ReadStep rs, RFIDReader reader) {
        Map<ReaderParam, Object> params = new HashMap<ReaderParam, Object>();
        // Passes the whole array of the step's reader ports, so one inventory covers every antenna
        // in the group.
        params.put(ReaderParam.INV_ANTENNAS, rs.readerPort);
        params.put(ReaderParam.TAG_OP_MUX1, rs.mux1);
        params.put(ReaderParam.TAG_OP_MUX2, rs.mux2);
        return params;
    }

    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        // Always written as false, because this mode is synchronous.
        XMLMarshallableUtil.setBoolean(m, "asynch", false);
        XMLMarshallableUtil.setBoolean(m, "smartReading", smartReading);
        XMLMarshallableUtil.setInt(m, "readTime", readTime);
        XMLMarshallableUtil.setDouble(m, "antennaFactor", antennaFactor);
        XMLMarshallableUtil.setBoolean(m, "autoRead", autoRead);
        XMLMarshallableUtil.setString(m, "jsonConf", jsonConf);

        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {

        super.fromXMap(m);

        smartReading = XMLMarshallableUtil.getBoolean(m, "smartReading", false);
        readTime = XMLMarshallableUtil.getInt(m, "readTime", 300);
        antennaFactor = XMLMarshallableUtil.getDouble(m, "antennaFactor", 0.8);
        autoRead = XMLMarshallableUtil.getBoolean(m,"autoRead", false);
        jsonConf = XMLMarshallableUtil.getString(m,"jsonConf");

        // Re-parses the restored jsonConf, so its flags override what the helper set.
        init();
    }

    /**
     * One inventory pass over a group of antennas that share mux ports and differ only in reader
     * port.
     */
    protected static class ReadStep {

        protected int readTime;
        protected int mux1;
        protected int mux2;
        protected int[] readerPort;
        protected String locationID;
        protected Set<Antenna> antennas;

        public ReadStep (Set<Antenna> s, int readTime, double antennaFactor) {
            this.readerPort = new int[s.size()];
            int i = 0;
            this.antennas = s;
            for (Antenna a : s) {
                // mux1, mux2, locationID and the base read time are taken from each antenna in
                // turn, so the last one iterated decides them.
                this.mux1 = a.getMuxPort();
                this.mux2 = a.getMuxPort2();
                this.locationID = a.getLocation().getLocID();
                if (a.getConf() != null && a.getConf().getReadTime() > 0) {
                    this.readTime = a.getConf().getReadTime();
                } else {
                    this.readTime = readTime;
                }

                this.readerPort[i++] = a.getReaderPort();
            }
            // The step's time (an antenna's own read time, else readTime) grows with group size but
            // is damped by the factor. Example: 500, 3 antennas, factor 0.8 gives 500 * 3 * 0.64 =
            // 960; a single antenna keeps 500. The cast truncates.
            this.readTime = (int) (this.readTime * (s.size() * Math.pow(antennaFactor, s.size() - 1)));
        }

        @Override
        public String toString () {
            String ports = "";
            for (int i = 0; i < readerPort.length; i++) {
                ports += readerPort[i] + ",";
            }
            return "[reader:" + ports + ",mux1:" + mux1 + ",mux2:" + mux2 + ",time:" + readTime + "]";
        }
    }

    @Override
    protected void init () {
        // Empty or null JSON leaves the flags as they are. A parse error is logged and posted as a
        // network configuration problem message and is not thrown, so startup goes on.
        if (ObjectHelper.isNotVoid(this.jsonConf)){
            try {
                parseJSONConf (this.jsonConf);
            }catch (Exception e){
                String msg = "Error parsing Advanced JSON conf: "+this.jsonConf;
                log.error(msg,e);
                if (log.isDebugEnabled())
                    log.debug("",e);
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error ("+msg+")",e),true,10000);
            }
        }
    }

    @Override
    public long getReadTime() {
        return this.readTime;
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("[");
        sb.append("readTime:"+readTime);
        sb.append(",smartReading:"+smartReading);
        sb.append(",antennaFactor:"+antennaFactor);
        sb.append("]");
        return sb.toString();
    }
    @Override
    public void callback(RFIDDeviceCallback.Event event) {

    }

    @Override
    public void flushBuffers() {

    }

    @Override
    protected void handleRead(RFIDReader reader, TagDataX data) {

    }

    /**
     * Calls the device controller over and over while it is not stopped, and sleeps on its own
     * monitor while it waits.
     */
    private class SequentialReader extends Thread{

        private volatile boolean shutdown = false;
        /**
         * Volatile because the caller threads write it and the loop reads it with no lock.
         */
        private volatile boolean stopped = true;
        private DeviceController controller ;
        private Device d;

        public SequentialReader(Device d){
            super("welmevio.Sequential.Reader");
            this.d = d;
            this.controller = ControllerManager.getDeviceInstance();
        }

        public void shutdown(){
            this.shutdown = true;
            synchronized (this) {
                this.notify();
            }
        }

        public void startStop (boolean start){
            // The flag is written before the notify, so the woken loop sees the new value.
            this.stopped = !start;
            synchronized (this) {
                this.notify();
            }
        }

        @Override
        public void run (){
            while (!shutdown){
                // Waits while it is not shut down, it is stopped, and the device has not started;
                // the timed wait checks again at least every 30 seconds.
                while (!shutdown && stopped && !d.isStarted()) {
                    synchronized (this) {
                        try {
                            wait(30000);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread at once, without the termination log
                            // line.
                            return;
                        }
                    }
                }
                if (shutdown) return;

                while (!shutdown && !stopped) {

                    try {
                        // A failing read is printed and the loop goes on, so one bad read does not
                        // end continuous reading.
                        this.controller.readX(d, DeviceController.NO_CLONES);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
            log.info("Thread["+Thread.currentThread().getName()+"] terminated.");

        }
    }
}
