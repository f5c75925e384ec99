/*
 * Runs an interactive console that drives one RFID reader through its HTTP parameter service and
 * its TCP event stream in order to run a radio-immunity test. The constructor resolves the device
 * ID and stops RF. It then checks and forces the inventory settings, applies per-model power and
 * GPO outputs, and registers the console commands. A TCPReader thread pulls length-framed XML
 * messages from the socket into a shared queue. A Processor thread parses them and, depending on
 * the shared EMCState, feeds either calibration statistics or per-cycle read buffers. After
 * calibration, validate runs on a scheduled executor every testPeriod ms and reports mismatches
 * against the calibrated reference on screen and by sound.
 */
package com.welmevio.utils;

import com.welmevio.os.OSUtil;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.MultiSensorEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.math.MeasureStats;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.ihg.framework.message.Message;
import net.ihg.util.DateUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.URLUtil;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

/**
 * One instance, also held in the static app field, owns the state used by the console command
 * handlers, the Processor and TCPReader threads and the executor tasks. Only the handling of the
 * reads map and the queue monitor is wrapped in synchronized blocks; the other fields are read and
 * written from several threads directly.
 */
public class AdvanNetEMCConsole extends ConsoleSupport {

    /**
     * Comma-separated names overridable by system property. registerSensors drops any sensor line
     * of the gpioAll response that contains one of these as a substring, so such sensors never
     * enter the calibrated reference.
     */
    private static final String IGNORED_SENSORS = System.getProperty("com.welmevio.emc.IgnoredSensors", 
         "SENSOR_LIGHT,SENSOR_HUMIDITY,SENSOR_CONSUMPTION_7,SENSOR_IC_TEMPERATURE_7,SENSOR_CONSUMPTION_1");
    
    /**
     * When the property is exactly "true", verifySystem skips the sensor-notification checks and
     * the sensor period setting; any other value keeps them.
     */
    private static final boolean IGNORE_SENSOR = "true".equals(System.getProperty("com.welmevio.emc.IgnorSensor", "false"));
    
    /**
     * The default is "true", so the GPI-notification checks in verifySystem and the GPI comparison
     * in validate are skipped unless the property is set to some other value.
     */
    private static final boolean IGNORE_GPI = "true".equals(System.getProperty("com.welmevio.emc.IgnorGPI", "true"));
    
    /**
     * When true, it suppresses all three sounds played here: the calibration-end beep, the
     * validation error beep and the beep for messages with ERROR status.
     */
    private static final boolean DISABLE_SOUND = "true".equals(System.getProperty("com.welmevio.emc.DisableSound", "false"));
    
    /**
     * Seconds after which rfid_on and cw_on schedule an automatic stop, unless cwDisableAutoStop
     * is set. It is read from a property in the static block, with 300 as the fallback.
     */
    private static int DISABLE_TIMEOUT;
    
    /**
     * Printed in the menu header by printConsole.
     */
    private static String VERSION = "190117";

    /**
     * TCP port of the event stream, used by TCPReader when -p is not given.
     */
    private static final int DEF_ADVANNET_SOCKET_PORT = 3177;
    
    /**
     * Port of the device's HTTP service. Every URL built in this class, for parameters, GPOs,
     * antennas, radio modes and the device list, targets this port on the host address.
     */
    private static final int ADVANNET_PORT = 3161;
    /**
     * Default calibration window in ms. main clamps the option to 1500..10000, so this default
     * passes unchanged while a value such as 500 becomes 1500.
     */
    private static final int DEF_CALIBRATION_TIME = 2000;
    /**
     * Default validation period in ms. main clamps it to 1200..10000.
     */
    private static final int DEF_TEST_PERIOD = 1500;
    /**
     * Default dB drop below a tag's calibrated minimum RSSI that validate reports as an error.
     * main clamps it to 10..40.
     */
    private static final int DEF_RSSI_MARGIN = 15;
    /**
     * Default dB drop that validate reports as a warning, shown only in debug mode. main clamps it
     * to 5..40.
     */
    private static final int DEF_RSSI_MARGIN_WARN = 10;
    /**
     * Default sensor tolerance in percent, clamped to 10..50 in main. For example, 20 accepts 20
     * to 30 for a reference value of 25.
     */
    private static final int DEF_SENSOR_MARGIN = 20;

    /**
     * endCalibration moves a tag with fewer calibration reads than this into the ignored set for
     * the whole test.
     */
    private static final int MINIMUM_CAL_TAG_READS = 8;
    /**
     * In each validation cycle, validate drops a tag with fewer reads than this, which then counts
     * as missing.
     */
    private static final int MINIMUM_TAG_READS = 2;

    /**
     * Used twice: endCalibration ignores tags whose calibration average is below it, and validate
     * drops a tag for the cycle when any single read is below it. If parsing throws in the static
     * block, it stays at the int default of 0.
     */
    private static int MINIMUM_TAG_RSSI;
    
    /**
     * Parsed from IGNORED_SENSORS in the static block and consulted line by line in
     * registerSensors.
     */
    private static List<String> ignoredSensorsList;

    // AdvanNet URL pattern
    private static final String SENSOR_GPI_DATA_FILE = "/devices/${device}/gpioAll";
    /**
     * Each ${device} placeholder is filled with the system ID through
     * StringUtil.replaceProperties, and the resulting path is requested from address on
     * ADVANNET_PORT.
     */
    private static final String STOP_RF_FILE = "/devices/${device}/stop";
    private static final String START_RF_FILE = "/devices/${device}/start";
    private static final String STOP_CW_FILE = "/devices/${device}/dev/cw/off";
    private static final String START_CW_FILE = "/devices/${device}/dev/cw/on";
    private static final String STOP_RX_FILE = "/devices/${device}/dev/rx/off";
    private static final String START_RX_FILE = "/devices/${device}/dev/rx/on";
    private static final String FREQ_TABLE_FILE = "/devices/${device}/reader/parameters/RF_FREQ_TABLE";
    private static final String RF_PORT_FILE = "/devices/${device}/reader/parameters/RF_PORT_NUMBER";
    private static final String ANTENNAS_FILE = "/devices/${device}/antennas";
    /**
     * ${timeout} takes the prbs command's value in ms, already clamped to 256..65535.
     */
    private static final String RUN_PRBS_FILE = "/devices/${device}/dev/prbs/${timeout}";
    /**
     * ${freq} takes a value chosen from the table returned for FREQ_TABLE_FILE.
     */
    private static final String SET_FREQ_FILE = "/devices/${device}/dev/freq/${freq}";
    /**
     * Fetched by figureOutSystem when no system ID is given on the command line.
     */
    private static final String DEVICES_ALL_JSON = "/devices/jsonMinDevices";
    
    static {
        // Each property is parsed in its own try block, so a failure in one leaves the others set.
        // Here -65 is passed to figureOutInteger as the fallback value.
        try {
            MINIMUM_TAG_RSSI = ObjectHelper.figureOutInteger(System.getProperty("com.welmevio.emc.MinTagRSSI", "-65"), -65);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Splits the comma-separated IGNORED_SENSORS string into the list used by
            // registerSensors.
            ignoredSensorsList = StringUtil.toList(IGNORED_SENSORS, ",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Auto-stop delay in seconds for rfid_on and cw_on, with 300 passed as the fallback.
            DISABLE_TIMEOUT = ObjectHelper.figureOutInteger(System.getProperty("com.welmevio.emc.DisableTimeout", "300"), 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lifecycle of a test. start or reset sets CAL_START. The first InventoryMessage moves it to
     * CAL_DATA_CAPTURE. endCalibration sets CAL_FINALIZATION and then TEST_DATA_CAPTURE. validate
     * switches to TEST_DATA_VALIDATION for the length of one cycle. CAL_START also jumps straight
     * to TEST_DATA_CAPTURE after 10 s with no inventory.
     */
    private enum EMCState {
        STOP, CAL_START, CAL_DATA_CAPTURE, CAL_FINALIZATION, TEST_DATA_CAPTURE, TEST_DATA_VALIDATION
    }

    /**
     * Two threads run every delayed or periodic task: the 10-second calibration fallback,
     * endCalibration, the rfid and CW auto-stops, and the periodic validate.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    /**
     * Set by -d in main. It enables extra logging in getParameter, validate, endCalibration and
     * the Processor.
     */
    private static boolean debug;
    /**
     * Calibration window in ms, set in main. It is unboxed when the Processor schedules
     * endCalibration, so main must assign it before any test starts.
     */
    private static Integer calibrationTime;
    private static Integer rssiMargin;
    private static Integer rssiMarginWarn;
    /**
     * Sensor tolerance percent, used by getHighLimit and getLowLimit.
     */
    private static float sensorMarginPercentage;
    /**
     * Set in main and used by executeAsTest.
     */
    private static AdvanNetEMCConsole app;
    /**
     * Initial delay and period of the periodic validate task, in ms.
     */
    private static int testPeriod;
    /**
     * Unboxed in validate, so it must be set by main before testing begins.
     */
    private static Boolean beepOnError;
    /**
     * When true, rfid_on and cw_on skip scheduling the DISABLE_TIMEOUT auto-stop and print a
     * manual-stop warning instead.
     */
    private static Boolean cwDisableAutoStop;
    private TCPReader reader;
    private Processor processor;
    /**
     * The TCPReader hits this once for each complete frame it processes; 30000 is the argument
     * passed to ThroughputX.getThroughput.
     */
    private ThroughputX throughput = ThroughputX.getThroughput(30000);
    /**
     * Counts of parsed messages per message type, updated only by the Processor and printed in
     * validate's progress line.
     */
    private Map<String, Long> totalMsgReceived = new HashMap<String, Long>();
    /**
     * Hand-off from TCPReader (producer) to Processor (consumer). Its monitor also carries the
     * wait and notify calls between the two threads.
     */
    private Queue<String> queue = new ConcurrentLinkedQueue<String>();
    /**
     * Counts every tag read added by addCalibration or registerData, across calibration and
     * testing.
     */
    private int totalEPCReads = 0;
    /**
     * Calibration statistics keyed by EPC hex string. After endCalibration it holds only the tags
     * that passed the read-count and RSSI filters, and validate requires all of these tags in each
     * cycle.
     */
    private Map<String, CalibrationData> cal = new HashMap<String, CalibrationData>();
    /**
     * Reference GPI states read from the device at the end of calibration; validate compares
     * reported GPI transitions with it.
     */
    private Map<String, Boolean> gpis = new HashMap<String, Boolean>();
    /**
     * Reference sensor values read at the end of calibration; validate builds the allowed band for
     * each sensor from them.
     */
    private Map<String, Double> sensors = new HashMap<String, Double>();
    /**
     * GPI transitions collected from events since the last checked cycle, keyed "GPI" plus the
     * line number.
     */
    private Map<String, Collection<Boolean>> gpiMeasures = new HashMap<String, Collection<Boolean>>();
    /**
     * Sensor values collected from events since the last checked cycle, keyed by sensor ID plus
     * "_" plus feature ID.
     */
    private Map<String, Collection<Double>> sensorMeasures = new HashMap<String, Collection<Double>>();
    /**
     * System.nanoTime value at the start of testing; getTestTime prints elapsed time relative to
     * it.
     */
    private long testStartTime;
    /**
     * Handle of the periodic validate task. The Processor creates it lazily, and the stop, reset
     * and exit commands cancel it.
     */
    private Future<?> future;
    /**
     * Shared test state. It is written by the console commands, the Processor, endCalibration,
     * validate and the 10-second fallback task.
     */
    private EMCState state = EMCState.STOP;
    /**
     * Per-cycle tag reads keyed by EPC hex string. registerData fills it under its monitor, and
     * validate empties it at the end of each cycle under the same monitor.
     */
    private Map<String, Collection<TagDataX>> reads = new ConcurrentHashMap<String, Collection<TagDataX>>();
    private final String system;
    private final String address;
    /**
     * Port of the TCP event stream that TCPReader connects to.
     */
    private final int port;
    /**
     * EPCs rejected during calibration. validate removes them from each cycle's reads, and
     * startCalibration clears the set.
     */
    private Set<String> ignored = new HashSet<String>();
    
    /**
     * Last frequency chosen in cw_on, rx_on or prbs. Zero means none yet, so no default is offered
     * at the prompt.
     */
    protected int lastFreq;
    /**
     * Comma-separated frequencies from the last rfid_on, offered as the default at the next
     * rfid_on prompt.
     */
    protected String lastFreqs;
    /**
     * Comma-separated antennas from the last setAntennaFromUser, offered as the prompt default and
     * printed in the rfid_on and cw_on confirmations.
     */
    protected String lastAntennas;
    protected String lastRegion;
    protected String lastPower;
    /**
     * Auto-stop tasks for CW and RFID. cw_off and rfid_off cancel them, and start cancels both
     * before turning RF on.
     */
    protected ScheduledFuture<?> stopCWFuture;
    protected ScheduledFuture<?> stopRFIDFuture;
    /**
     * The 10-second fallback armed by start. The Processor cancels it when the first inventory
     * arrives.
     */
    protected ScheduledFuture<?> checkCalibrationFuture;
    /**
     * The scheduled endCalibration task. The stop command cancels it.
     */
    protected ScheduledFuture<?> endCalibrationFuture;
    /**
     * Counts validate cycles. Sensor and GPI checks run only on even values, so they run on every
     * second cycle starting with the first.
     */
    private int validateIO = 0;
    
    /**
     * The order of steps matters. The system ID must be resolved before any device URL is built,
     * RF is stopped before verifySystem and configureSystem rewrite parameters, and the commands
     * are registered last. Fatal device or connectivity errors end the process with
     * System.exit(-1).
     */
    public AdvanNetEMCConsole(String sys, String address, int port) {
        this.address = address;
        this.port = port;
        
        System.out.println("***********************************************************");
        System.out.println("****************** AdvanNetEMCConsole *********************");
        System.out.println("***********************************************************");
        System.out.println();
        System.out.println("Changelog");
        System.out.println("-----------------------------------------------------------");
        System.out.println("Version 190117");
        System.out.println(" * Allowed operation for AdvanReader-10 by using an AdvanNet instance on a PC");
        System.out.println("-----------------------------------------------------------");
        System.out.println("Version 181127");
        System.out.println(" * Fixed the use of power in cw_on command (Need AdvanNet fix 190113");
        System.out.println(" * Allowed the immunity test when no tags are found");
        System.out.println("-----------------------------------------------------------");
        System.out.println();
        System.out.println("***********************************************************");
        System.out.println();
        System.out.println();
        
        // With no -s option, the ID is taken from the device list, which must contain exactly one
        // device. An IOException is reported as a connectivity problem, and any other failure is
        // reported as an ID lookup failure.
        if (ObjectHelper.isVoid(sys)) {
            try {
                sys = figureOutSystem();
                System.out.println("[INFO] Device ID is: " + sys);
            } catch (IOException e) {
                System.out.println();
                System.out.println("[ERROR] IO error[" + e.getMessage() + "]. Please verify i) the device is up, ii) the initial beep has been heard and iii) there is connectivity to the device IP " + address);
                System.out.println("[ERROR] Verify the right device exists at " + address + " and the host computer can access it. Please try 'ping " + address + "' in a command/terminal window.");
                System.out.println();
                System.exit(-1);
            } catch (Exception e) {
                System.out.println();
                System.out.println("[ERROR] Unable to guess device ID. Please verify device configuration or use the systemid (-s) option");
                System.out.println();
                e.printStackTrace();
                System.exit(-1);
            }
        }
        
        this.system = sys;

        // The Processor starts first, so it is already waiting on the queue when frames arrive.
        this.processor = new Processor();
        this.processor.start();

        // TCPReader starts with stopped=true, so it waits without opening the socket until a
        // command clears stopped and notifies it.
        this.reader = new TCPReader(address, queue);
        this.reader.start();
        
        try {
            // A failure to stop RF is only logged, because the radio may already be idle.
            startStopRF(false);
        } catch (IOException e1) {
            System.out.println("[INFO] unable to stop RF. Perhaps it is just stopped: " + e1.getMessage());
        }

        verifySystem();
        
        configureSystem();
        
        System.out.println();
        System.out.println("*****************************************");
        System.out.println("********   DEVICE RF IS STOPPED   *******");
        System.out.println("*****************************************");
        System.out.println();

        CMD cmd = new CMD("quit");
        // Shuts down both worker threads and exits. It does not cancel the validation task before
        // exiting, unlike exit.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Exiting...");
                reader.shutdown();
                processor.shutdown();
                System.exit(0);
                return null;
            }
        });

        cmd = new CMD("exit");
        // Same as quit, but it also cancels the periodic validate task before System.exit.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Exiting...");
                reader.shutdown();
                processor.shutdown();
                if (future != null) {
                    future.cancel(true);
                }
                System.exit(0);
                return null;
            }
        });
        
        cmd = new CMD("help");
        // Prints the command reference. The rfid_on and cw_on entries include the current
        // DISABLE_TIMEOUT value.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println();
                System.out.println("#####################################################");
                System.out.println("## HELP PAGE ########################################");
                System.out.println("#####################################################");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("start");
                System.out.println("-----------------------------------------------------");
                System.out.println("Executes the testing. Testing includes the following:");
                System.out.println("  * Start device RF, if nto started already");
                System.out.println("  * Calibration: RFID and sensor data is received for a period of time to initialize reference data");
                System.out.println("  * Validation: once reference data is acquired, new received data is validated against reference data");
                System.out.println("    Any mismatch is reported on-screen and by using a low pitch beep");
                System.out.println();                
                System.out.println("-----------------------------------------------------");
                System.out.println("stop");
                System.out.println("-----------------------------------------------------");
                System.out.println("Stops the current testing, if started");
                System.out.println();                
                System.out.println("-----------------------------------------------------");
                System.out.println("region");
                System.out.println("-----------------------------------------------------");
                System.out.println("Changes the RF region.");
                System.out.println();                
                System.out.println("-----------------------------------------------------");
                System.out.println("power");
                System.out.println("-----------------------------------------------------");
                System.out.println("Changes the RF power.");
                System.out.println();                
                System.out.println("-----------------------------------------------------");
                System.out.println("antenna");
                System.out.println("-----------------------------------------------------");
                System.out.println("Changes the active antennas.");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("reset");
                System.out.println("-----------------------------------------------------");
                System.out.println("Resets the current testing, if active, by nulling reference data and starting a new calibration process.");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("rfid_on");
                System.out.println("-----------------------------------------------------");
                System.out.println("Offers a list of available carrier frequencies.");
                System.out.println("After selecting the carrier, the regular RFID protocol is started at the last selected read power.");
                System.out.println("In case the operation is not stopped manually and to avoid module damage, the RFID is disabled after " + DISABLE_TIMEOUT + " seconds.");
                System.out.println();                
                System.out.println("-----------------------------------------------------");
                System.out.println("rfid_off");
                System.out.println("-----------------------------------------------------");
                System.out.println("stops the ongoing RFID operation, if active");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("cw_on");
                System.out.println("-----------------------------------------------------");
                System.out.println("Offers a list of available carrier frequencies.");
                System.out.println("After selecting the carrier, the carrier is enabled at the last selected read power.");
                System.out.println("In case the carrier is not disabled and to avoid module damage, the carrier is disabled after " + DISABLE_TIMEOUT + " seconds.");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("cw_off");
                System.out.println("-----------------------------------------------------");
                System.out.println("Disables the carrier, if enabled");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("rx_on");
                System.out.println("-----------------------------------------------------");
                System.out.println("Offers a list of available carrier frequencies.");
                System.out.println("After selecting the carrier, the module starts in reception-only mode");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("rx_off");
                System.out.println("-----------------------------------------------------");
                System.out.println("Disables the reception-only mode, if enabled");
                System.out.println();
                System.out.println("-----------------------------------------------------");
                System.out.println("prbs");
                System.out.println("-----------------------------------------------------");
                System.out.println("Offers a list of available carrier frequencies.");
                System.out.println("Offers a range of timeout of the duration of the signal generated.");
                System.out.println("After selecting the carrier and the timeout, a pseudo random bit generation is enabled at the selected carrier");
                System.out.println();
                System.out.println();
                System.out.println("#####################################################");
                System.out.println("## HELP PAGE END ####################################");
                System.out.println("#####################################################");
                System.out.println();
                System.out.println();
                return "";
            }
        });
        
        cmd = new CMD("start");
        // Asks for one antenna, checks that the region can be read, enables the socket reader,
        // turns CW off and cancels pending auto-stops, starts RF and arms calibration. If the
        // region read fails, the command returns before any radio state changes.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                setAntennaFromUser(in, false);
                System.out.println("Starting test...");
                System.out.println("Calibration will start upon receiving the first Inventory message.");

                try {
                    String region = getParameter(address, system, "reader", "RF_REGION");
                    System.out.println("[INFO] Current RF region: " + region);
                } catch (Exception e) {
                    System.out.println("[ERROR] Unable to retrieve RF region: ");
                    e.printStackTrace();
                    return null;
                }
                
                // Clearing stopped lets TCPReader leave its wait loop once it is notified at the
                // end of this command.
                reader.stopped = false;
                
                try {
                    // startStopCW validates quietly, so a refusal here prints only the short info
                    // line.
                    startStopCW(false);
                    if (stopCWFuture != null) {
                        stopCWFuture.cancel(true);
                    }
                } catch (IOException e) {
                    System.out.println("[INFO] Unable to stop CW. Perhaps RF is on.");
                }

                if (stopRFIDFuture != null) {
                    stopRFIDFuture.cancel(true);
                }

                startStopRF(true);
                
                // In CAL_START, the Processor begins calibration on the first InventoryMessage it
                // receives.
                state = EMCState.CAL_START;
                // Fallback: if no inventory has started calibration within 10 s, testing begins
                // with an empty calibration map. validate then has no tags to require and checks
                // only sensor and GPI data.
                checkCalibrationFuture = executor.schedule(new Runnable() {
                    public void run() {
                        if (EMCState.CAL_START == state) {
                            System.out.println("[INFO] No reads have been received. Test will not take into account any future read");
                            System.out.println("[WARN] In case this is an Immunity test you should make sure at least one tag is available");
                            testStartTime = System.nanoTime();
                            state = EMCState.TEST_DATA_CAPTURE;
                        }
                    }
                }, 10, TimeUnit.SECONDS);
                
                // Resets the "OK_MSG" key that validate passes to
                // LogUtil.shouldLogWithTimeFrequency for its progress line.
                LogUtil.reset("OK_MSG");

                // TCPReader waits on its own monitor, so the notify has to run while holding that
                // monitor.
                synchronized (reader) {
                    reader.notify();
                }

                return null;
            }
        });
        
        cmd = new CMD("stop");
        // Cancels a pending endCalibration, stops RF, parks the reader and returns the state to
        // STOP. The periodic validate task is cancelled last.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Stopping test...");
                if (endCalibrationFuture != null) {
                    endCalibrationFuture.cancel(true);
                }
                startStopRF(false);

                reader.stopped = true;
                state = EMCState.STOP;
                testStartTime = 0;
                
                synchronized (reader) {
                    reader.notify();
                }
                
                if (future != null) {
                    future.cancel(true);
                }
                
                return null;
            }
        });
        
        cmd = new CMD("reset");
        // Starts a new calibration without restarting RF. The silent flag makes the Processor
        // discard messages while the queue and the calibration map are cleared. Unlike start,
        // reset does not schedule the 10-second fallback, so calibration restarts only when an
        // InventoryMessage arrives.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Resetting test...");
                
                processor.silent = true;
                
                queue.clear(); 
                cal.clear();
                
                processor.silent = false;
               
                if (future != null) {
                    future.cancel(true);
                }
                
                LogUtil.reset("OK_MSG");

                state = EMCState.CAL_START;
                return null;
            }
        });
        
        cmd = new CMD("region");
        // Stops RF, shows the current region, then prompts until the input matches one of the
        // fixed region names; goBack aborts the command. A failed setParam is only printed, yet
        // lastRegion is still updated.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                startStopRF(false);
                try {
                    String region = getParameter(address, system, "reader", "RF_REGION");
                    System.out.println("[INFO] Current RF region: " + region);
                } catch (Exception e) {
                    System.out.println("[ERROR] Unable to retrieve RF region: ");
                    e.printStackTrace();
                    return null;
                }

                List<String> l = getAvailableRegions();
                String region = null;
                
                do {
                    System.out.println("Enter region " + l + (lastRegion != null ? " (" + lastRegion + ")" : "") + ": ");
                    ReadLine line = lastRegion == null ? readLine(in) : readLine(in, lastRegion);
                    if (line.goBack) return null;
                    String command = line.line;
                    region = command;
                    if (!l.contains(region)) {
                        System.out.println("Invalid RF region: " + region);
                        region = null;
                    }
                    
                } while (region == null);
                
                try {
                    setParam(address, system, "reader", "RF_REGION", region);
                    System.out.println("[INFO] RF region successfully changed to: " + region);
                } catch (Exception e) {
                    System.out.println("[ERROR] Unable to configure region: " + region);
                }
                
                lastRegion = region;
                
                return null;
            }
        });
        
        cmd = new CMD("power");
        // Stops RF, shows the current power, then prompts until the input matches a list entry
        // exactly as text. For example, "20" is accepted while "20.0" is rejected. A failed
        // setParam is only printed.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                startStopRF(false);
                try {
                    String power = getParameter(address, system, "reader", "RF_READ_POWER");
                    System.out.println("[INFO] Current RF power: " + power);
                } catch (Exception e) {
                    System.out.println("[ERROR] Unable to retrieve RF region: ");
                    e.printStackTrace();
                    return null;
                }

                List<String> l = getAvailablePower();
                String power = null;
                
                do {
                    System.out.println("Enter power " + l + (lastPower != null ? " (" + lastPower + ")" : "") + ": ");
                    ReadLine line = lastPower == null ? readLine(in) : readLine(in, lastPower);
                    if (line.goBack) return null;
                    String command = line.line;
                    power = command;
                    if (!l.contains(power)) {
                        System.out.println("Invalid RF power: " + power);
                        power = null;
                    }
                    
                } while (power == null);

                try {
                    setParam(address, system, "reader", "RF_READ_POWER", power);
                    System.out.println("[INFO] RF power successfully changed to: " + power);
                } catch (Exception e) {
                    System.out.println("[ERROR] Unable to configure power: " + power);
                }
                
                lastPower = power;
                
                return null;
            }
        });
        
        cmd = new CMD("rfid_on");
        // Runs plain inventory: CW and RF off, one or more antennas, a hop table of chosen
        // frequencies, a keypress, then RF on with an optional auto-stop. The state stays STOP, so
        // the Processor only counts the messages.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                startStopCW(false);
                startStopRF(false);
                
                reader.stopped = false;
                state = EMCState.STOP;

                synchronized (reader) {
                    reader.notify();
                }

                setAntennaFromUser(in, true);
                
                Map<Integer, Integer> l = getAvailableFreqs();
                List<Integer> selected = new ArrayList<Integer>();
                int freq = -1;
                
                do {
                    System.out.println("Enter comma separated CW frequency (by value or index) " + printFreqs(l) + (lastFreqs != null ? " (" + lastFreqs + ")" : "") + ": ");
                    ReadLine line = lastFreqs == null ? readLine(in) : readLine(in, "" + lastFreqs);
                    if (line.goBack) return null;
                    String command = line.line;
                    try {
                        for (String t : StringUtil.toList(command, ",")) {
                            freq = Integer.parseInt(t);
                            // Each comma-separated number is either a frequency between 860000 and
                            // 1000000 exclusive, or a value no larger than the table size. It is
                            // first looked up as an index and then as a frequency value. With
                            // table {1:900000, 2:910000}, "2" adds 910000, "910000" adds itself
                            // and "5" is skipped without a message.
                            if ((freq > 860000 && freq < 1000000) || (freq <= l.size())) {
                                if (l.containsKey(freq)) {
                                    selected.add(l.get(freq));
                                } else {
                                    if (l.containsValue(freq)) {
                                        selected.add(freq);
                                    } else {
                                        System.out.println("Invalid CW frequency selection: " + freq);
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid frequency value: " + command);
                    }
                    
                } while (selected.isEmpty());
                
                // Writes the selection as the RF_HOP_TABLE parameter in List.toString form, for
                // example "[900000, 910000]".
                setCWFreq(selected);
                
                if (cwDisableAutoStop) {
                    System.out.println("****************************************************************");
                    System.out.println("** AUTOMATICALLY STOP IS DISABLED ******************************");
                    System.out.println("** TO AVOID MODULE OVERHEAT STOP MANUALLY USING rfid_off *********");
                    System.out.println("****************************************************************");
                } else {
                    System.out.println("****************************************************************");
                    System.out.println("** TO AVOID MODULE OVERHEAT* ***********************************");
                    System.out.println("** THE OPERATION WILL BE STOPPED AUTOMATICALLY AFTER " + DISABLE_TIMEOUT + " SECONDS *");
                    System.out.println("** IF NOT STOPPED MANUALLY USING rfid_off ************************");
                    System.out.println("****************************************************************");
                }
                System.out.println("Press any key to start RFID operation at ports[" + lastAntennas +"] and frequency: " + selected);
                
                // Waits for one input line. The result, including a goBack request, is not
                // examined.
                readLine(in, "a");

                startStopRF(true);
                
                System.out.println("RFID started at frequency: " + selected);
                
                if (!cwDisableAutoStop) {
                    // After DISABLE_TIMEOUT seconds, stops RF and prints a banner. It is skipped
                    // when cwDisableAutoStop is set.
                    stopRFIDFuture = executor.schedule(new Runnable() {
                        public void run() {
                            try {
                                startStopRF(false);
                                System.out.println();
                                System.out.println();
                                System.out.println("****************************************************************");
                                System.out.println("***** DEVICE RFID OPERATION STOPPED ****************************");
                                System.out.println("***** You may use rfid_on command to start it again ************");
                                System.out.println("****************************************************************");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, DISABLE_TIMEOUT, TimeUnit.SECONDS);
                }

                // Saved as a comma list so the next rfid_on offers it as the default.
                lastFreqs = StringUtil.fromList(selected, ",");
                
                return null;
            }
        });
        
        cmd = new CMD("rfid_off");
        // Parks the reader, cancels the RFID auto-stop and then stops RF.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Stopping RFID operation..");

                reader.stopped = true;
                state = EMCState.STOP;
                
                synchronized (reader) {
                    reader.notify();
                }
                
                if (stopRFIDFuture != null) {
                    stopRFIDFuture.cancel(true);
                }
                
                startStopRF(false);
                
                return null;
            }
        });

        cmd = new CMD("cw_on");
        // Runs a continuous carrier at one frequency on one antenna. RF is stopped first, the
        // frequency is set through the dev/freq URL, and CW starts after a keypress, with an
        // optional auto-stop.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                startStopRF(false);
                
                reader.stopped = false;
                state = EMCState.STOP;

                synchronized (reader) {
                    reader.notify();
                }

                setAntennaFromUser(in, false);
                
                Map<Integer, Integer> l = getAvailableFreqs();
                int freq = -1;
                
                do {
                    System.out.println("Enter CW frequency " + printFreqs(l) + (lastFreq > 0 ? " (" + lastFreq + ")" : "") + ": ");
                    ReadLine line = lastFreq == 0 ? readLine(in) : readLine(in, "" + lastFreq);
                    if (line.goBack) return null;
                    String command = line.line;
                    try {
                        freq = Integer.parseInt(command);
                        // Input from 1 to 99 that does not exceed the table size is taken as an
                        // index, and anything else as a frequency value. The result must be a
                        // value in the table. A non-numeric entry leaves freq at -1, so the prompt
                        // repeats.
                        if (freq > 0 && freq < 100 && freq <= l.size()) {
                            freq = l.get(freq);
                        }
                        
                        if (!l.containsValue(freq)) {
                            System.out.println("Invalid CW frequency: " + freq);
                            freq = -1;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid frequency value: " + command);
                    }
                    
                } while (freq == -1);
                
                setCWFreq(freq);
                
                if (cwDisableAutoStop) {
                    System.out.println();
                    System.out.println("****************************************************************");
                    System.out.println("** AUTOMATICALLY STOP IS DISABLED ******************************");
                    System.out.println("** TO AVOID MODULE OVERHEAT STOP MANUALLY USING cw_off *********");
                    System.out.println("****************************************************************");
                } else {
                    System.out.println();
                    System.out.println("****************************************************************");
                    System.out.println("** TO AVOID MODULE OVERHEAT* ***********************************");
                    System.out.println("** THE CARRIER WILL BE STOPPED AUTOMATICALLY AFTER " + DISABLE_TIMEOUT + " SECONDS *");
                    System.out.println("** IF NOT STOPPED MANUALLY USING cw_off ************************");
                    System.out.println("****************************************************************");
                }
                System.out.println("Press any key to start CW at port[" + lastAntennas +"] and frequency: " + freq);
                
                readLine(in, "a");

                // startStopCW validates quietly, so a refused start throws IOException without
                // printing the response body.
                startStopCW(true);
                
                System.out.println("CW started at frequency: " + freq);
                
                if (!cwDisableAutoStop) {
                    // After DISABLE_TIMEOUT seconds, turns CW off and prints a banner. It is
                    // skipped when cwDisableAutoStop is set.
                    stopCWFuture = executor.schedule(new Runnable() {
                        public void run() {
                            try {
                                startStopCW(false);
                                System.out.println();
                                System.out.println();
                                System.out.println("****************************************************************");
                                System.out.println("***** DEVICE CARRIER STOPPED ***********************************");
                                System.out.println("***** You may use cw_on command to start it again **************");
                                System.out.println("****************************************************************");
                                System.out.println();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, DISABLE_TIMEOUT, TimeUnit.SECONDS);
                }
                
                lastFreq = freq;
                
                return null;
            }
        });
        
        cmd = new CMD("cw_off");
        // Parks the reader, cancels the CW auto-stop and turns CW off.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Stopping CW..");

                reader.stopped = true;
                state = EMCState.STOP;
                
                synchronized (reader) {
                    reader.notify();
                }
                
                if (stopCWFuture != null) {
                    stopCWFuture.cancel(true);
                }
                
                startStopCW(false);
                
                return null;
            }
        });
        
        cmd = new CMD("rx_on");
        // Enters receive-only mode at one frequency, chosen with the same index-or-value rule as
        // cw_on. No auto-stop is scheduled; rx_off ends the mode.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                startStopRF(false);
                
                reader.stopped = false;
                state = EMCState.STOP;

                synchronized (reader) {
                    reader.notify();
                }

                setAntennaFromUser(in, false);
                
                Map<Integer, Integer> l = getAvailableFreqs();
                int freq = -1;
                
                do {
                    System.out.println("Enter CW frequency " + printFreqs(l) + (lastFreq > 0 ? " (" + lastFreq + ")" : "") + ": ");
                    ReadLine line = lastFreq == 0 ? readLine(in) : readLine(in, "" + lastFreq);
                    if (line.goBack) return null;
                    String command = line.line;
                    try {
                        freq = Integer.parseInt(command);
                        if (freq > 0 && freq < 100 && freq <= l.size()) {
                            freq = l.get(freq);
                        }
                        
                        if (!l.containsValue(freq)) {
                            System.out.println("Invalid CW frequency: " + freq);
                            freq = -1;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid frequency value: " + command);
                    }
                    
                } while (freq == -1);
                
                setCWFreq(freq);                
                startStopRx(true);
                
                System.out.println("****************************************************************");
                System.out.println("Reception-only mode has started at frequency: " + freq);
                System.out.println("Type rx_off to stop it.");
                System.out.println("****************************************************************");
                
                lastFreq = freq;
                
                return null;
            }
        });
        
        cmd = new CMD("rx_off");
        // Parks the reader and turns receive-only mode off.
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            public Object execute() throws IOException {
                System.out.println("Stopping reception-only mode..");

                reader.stopped = true;
                state = EMCState.STOP;
                
                synchronized (reader) {
                    reader.notify();
                }
                
                startStopRx(false);
                
                return null;
            }
        });
        
        cmd = new CMD("prbs");
        addCommand(cmd, new Command(cmd, clReader, clWriter) {
            // Starts a pseudo-random bit sequence at one frequency. RF is started and stopped once
            // before the prompts, and an IOException from either call aborts the command. No
            // auto-stop is scheduled here; the duration is the timeout sent in the URL.
            public Object execute() throws IOException {
                startStopRF(false);

                startStopRF(true);
                startStopRF(false);
                
                setAntennaFromUser(in, false);
                
                Map<Integer, Integer> l = getAvailableFreqs();
                int freq = -1;
                
                do {
                    // Lists the raw index-to-frequency map rather than the printFreqs form. Input
                    // is interpreted with the same index-or-value rule as cw_on.
                    System.out.println("Enter CW frequency " + l + (lastFreq > 0 ? " (" + lastFreq + ")" : "") + ": ");
                    ReadLine line = lastFreq == 0 ? readLine(in) : readLine(in, "" + lastFreq);
                    if (line.goBack) return null;
                    String command = line.line;
                    try {
                        freq = Integer.parseInt(command);
                        if (freq > 0 && freq < 100 && freq <= l.size()) {
                            freq = l.get(freq);
                        }
                        
                        if (!l.containsValue(freq)) {
                            System.out.println("Invalid CW frequency: " + freq);
                            freq = -1;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid frequency value: " + command);
                    }
                    
                } while (freq == -1);
                
                int timeout = -1;
                
                do {
                    System.out.println("Enter timeout [min:256 ms, max:65535 ms] (1000 ms): ");
                    ReadLine line = readLine(in, "1000");
                    if (line.goBack) return null;
                    String command = line.line;
                    try {
                        timeout = Integer.parseInt(command);
                        // Out-of-range values are clamped, not rejected: 100 becomes 256 and 70000
                        // becomes 65535. Only non-numeric input repeats the prompt.
                        timeout = MathUtil.limit(timeout, 256, 65535);
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid timeout value: " + command);
                    }
                    
                } while (timeout == -1);

                System.out.println("PRBS generator running at frequency: " + freq);
                
                setCWFreq(freq);
                runPRBS(timeout);
                
                lastFreq = freq;
                
                return null;
            }
        });
    }
    
    /**
     * In multiple mode, each comma-separated number from 1 to the port count is accepted, and
     * others are skipped without a message. For example, with 4 ports, " 1, 3,7" selects [1, 3].
     * In single mode, any integer is accepted without a range check. goBack returns without
     * touching the antenna configuration. The prompt repeats while nothing is selected.
     */
    protected void setAntennaFromUser(BufferedReader in, boolean multipleAllowed) throws IOException {
        List<Integer> l = getAvailableAntennas();
        List<Integer> selected = new ArrayList<Integer>();
        int antenna = -1;
        
        do {
            if (multipleAllowed) {
                System.out.println("Enter comma separated antennas " + l + (lastAntennas != null ? " (" + lastAntennas + ")" : "") + ": ");
            } else {
                System.out.println("Enter one antenna " + l + (lastAntennas != null ? " (" + lastAntennas + ")" : "") + ": ");
            }
            ReadLine line = lastAntennas == null ? super.readLine(in) : super.readLine(in, "" + lastAntennas);
            if (line.goBack) return;
            String command = line.line;
            try {
                if (multipleAllowed) {
                    for (String t : StringUtil.toList(command.trim(), ",")) {
                        antenna = Integer.parseInt(t.trim());
                        if (antenna > 0 && antenna <= l.size()) {
                            if (l.contains(antenna)) {
                                selected.add(antenna);
                            } else {
                                System.out.println("Invalid antenna selection: " + antenna);
                            }
                        }
                    }
                } else {
                    selected.add(Integer.parseInt(command.trim()));
                }
                
            } catch (NumberFormatException e) {
                System.out.println("Invalid antenna value: " + command);
            }
            
        } while (selected.isEmpty());
        
        // Applies the selection before it is remembered, so a RuntimeException from setAntenna
        // leaves lastAntennas unchanged.
        setAntenna(selected);
        System.out.println("Antenna configuration changed: " + selected);
        
        lastAntennas = StringUtil.fromList(selected, ",");
    }
    
    
    /**
     * Applies a read power and an alternating GPO pattern (odd outputs on, even outputs off) for
     * the listed model IDs. Eight outputs are set for some models and five for others. Models not
     * listed are left unchanged. Any failure ends the process.
     */
    private void configureSystem() {
        try {
            if ("AdvanReader-m4-150".equals(system) || "AdvanReader-m2-150".equals(system)) {
                setParam(address, system, "reader", "RF_READ_POWER", "31.5");
                setGPO(address, system, 1, true);
                setGPO(address, system, 2, false);
                setGPO(address, system, 3, true);
                setGPO(address, system, 4, false);
                setGPO(address, system, 5, true);
                setGPO(address, system, 6, false);
                setGPO(address, system, 7, true);
                setGPO(address, system, 8, false);
            } else if ("AdvanFitting-200".equals(system)) {
                setParam(address, system, "reader", "RF_READ_POWER", "25");
                setGPO(address, system, 1, true);
                setGPO(address, system, 2, false);
                setGPO(address, system, 3, true);
                setGPO(address, system, 4, false);
                setGPO(address, system, 5, true);
                setGPO(address, system, 6, false);
                setGPO(address, system, 7, true);
                setGPO(address, system, 8, false);
            } else if ("AdvanSafe-100".equals(system) || "AdvanGuard-100".equals(system) || "AdvanSafe-200".equals(system)) {
                setParam(address, system, "reader", "RF_READ_POWER", "30");
                setGPO(address, system, 1, true);
                setGPO(address, system, 2, false);
                setGPO(address, system, 3, true);
                setGPO(address, system, 4, false);
                setGPO(address, system, 5, true);
                setGPO(address, system, 6, false);
                setGPO(address, system, 7, true);
                setGPO(address, system, 8, false);
            } else if ("AdvanReader-m1-60".equals(system) || "AdvanReader-m1-70".equals(system)) {
                setParam(address, system, "reader", "RF_READ_POWER", "27");
                setGPO(address, system, 1, true);
                setGPO(address, system, 2, false);
                setGPO(address, system, 3, true);
                setGPO(address, system, 4, false);
                setGPO(address, system, 5, true);
            } else if ("AdvanReader-m2-60".equals(system) || "AdvanReader-m2-70".equals(system)) {
                setParam(address, system, "reader", "RF_READ_POWER", "30");
                setGPO(address, system, 1, true);
                setGPO(address, system, 2, false);
                setGPO(address, system, 3, true);
                setGPO(address, system, 4, false);
                setGPO(address, system, 5, true);
            }
        } catch (Exception e1) {
            System.out.println("[ERROR] Unknown error detected while configuring device. Error msg: " + e1.getMessage());
            System.exit(-1);
        }
    }

    /**
     * Reads session, target and Q before writing any of them, then forces each value that differs
     * to S0, A or Q_4. Optional GPI and sensor checks follow, and the current power, antennas and
     * region are printed. Each failure path ends the process, and the catch clauses pick the
     * message by exception type.
     */
    private void verifySystem() {
        try {
            System.out.println("[INFO] Validating configuration for device[" + system + "] at IP: " + address);
            
            System.out.println("   Validating EPCGen2 Session and Target...");
            String session = getParameter(address, system, "reader", "GEN2_SESSION");
            String target = getParameter(address, system, "reader", "GEN2_TARGET");
            String q = getParameter(address, system, "reader", "GEN2_Q");
            
            if (!"S0".equals(session)) {
                try {
                    System.out.println("[INFO] Device[" + address + "] setting Session to S0");
                    setParam(address, system, "reader", "GEN2_SESSION", "S0");
                } catch (Exception e) {
                    System.out.println();
                    System.out.println("[ERROR] Device should use Session and Target S0/A.");
                    System.out.println("[ERROR] Configure device at URL: http://" + address + ":3161/main.html (admin/admin) and try again");
                    System.exit(-1);
                }
            }
            
            if (!"A".equals(target)) {
                try {
                    System.out.println("[INFO] Device[" + address + "] setting Target to A");
                    setParam(address, system, "reader", "GEN2_TARGET", "A");
                } catch (Exception e) {
                    System.out.println();
                    System.out.println("[ERROR] Device should use Session and Target S0/A.");
                    System.out.println("[ERROR] Configure device at URL: http://" + address + ":3161/main.html (admin/admin) and try again");
                    System.exit(-1);
                }
            }

            if (!"Q_4".equals(q)) {
                try {
                    System.out.println("[INFO] Device[" + address + "] setting Q to 4");
                    setParam(address, system, "reader", "GEN2_Q", "Q_4");
                } catch (Exception e) {
                    System.out.println();
                    System.out.println("[ERROR] Device should use Q_4.");
                    System.out.println("[ERROR] Configure device at URL: http://" + address + ":3161/main.html (admin/admin) and try again");
                    System.exit(-1);
                }
            }

            // Both the support and the enable flags must read true. A missing or unparsable value
            // counts as false through the fallback passed to figureOutBoolean.
            if (!IGNORE_GPI) {
                System.out.println("   Validating GPI notification...");
                boolean gpiSupported = ObjectHelper.figureOutBoolean(getParameter(address, system, "MCU", "MCU_GPI_NOTIFICATION_SUPPORTED"), false);
                if (!gpiSupported) {
                    System.out.println("[ERROR] Device does not support GPI notification");
                    System.exit(-1);
                }

                boolean gpiEnabled = ObjectHelper.figureOutBoolean(getParameter(address, system, "MCU", "MCU_GPI_NOTIFICATION_ENABLE"), false);
                if (!gpiEnabled) {
                    System.out.println("[ERROR] Device GPI notification is disabled");
                    System.out.println("[ERROR] Configure device and try again");
                    System.exit(-1);
                }
            }

            if (!IGNORE_SENSOR) {
                System.out.println("   Validating Sensor notification...");
                boolean sensorSupported = ObjectHelper.figureOutBoolean(getParameter(address, system, "MCU", "MCU_SENSOR_NOTIFICATION_SUPPORTED"), false);
                if (!sensorSupported) {
                    System.out.println("[ERROR] Device does not support sensor notification");
                    System.exit(-1);
                }

                boolean sensorEnabled = ObjectHelper.figureOutBoolean(getParameter(address, system, "MCU", "MCU_SENSOR_NOTIFICATION_ENABLE"), false);
                if (!sensorEnabled) {
                    System.out.println("[ERROR] Device sensor notification is disabled");
                    System.out.println("[ERROR] Configure device and try again");
                    System.exit(-1);
                }

                // Writes a 500 ms sensor notification period. The process exits if the device
                // rejects it.
                try {
                    System.out.println("[INFO] Device[" + address + "] setting sensorPeriod to 500 ms");
                    setParam(address, system, "MCU", "MCU_SENSOR_NOTIFICATION_PERIOD", "500");
                } catch (Exception e) {
                    System.out.println();
                    System.out.println("[ERROR] Device sensor notification period is not compatible with the required period. It should be less than 500 ms");
                    System.out.println("[ERROR] Configure device and try again");
                    e.printStackTrace();
                    System.exit(-1);
                }
            }
            
            String power = getParameter(address, system, "reader", "RF_READ_POWER");
            System.out.println("[INFO] Device RF power is: " + power + " dBm (Use the power command to change it)");

            System.out.println("[INFO] Device active antennas: " + getActiveAntennas() + " Use the antenna command to change it.");
            
            String region = getParameter(address, system, "reader", "RF_REGION");
            System.out.println("[INFO] Device RF region is: " + region + " Use the region command to change it.");
            
            System.out.println("[INFO] Validation completed successfully.");
        } catch (XPathExpressionException e1) {
            System.out.println();
            System.out.println("[ERROR] Unable to retrieve session and target parameters. Error msg: " + e1.getMessage());
            System.exit(-1);
        } catch (IOException e1) {
            System.out.println();
            System.out.println("[ERROR] Unable to connect to device at.: " + address + ". Error msg: " + e1.getMessage());
            System.out.println("[ERROR] Verify the right device exists at " + address + " and the host computer can access it. Please try 'ping " + address + "' in a command/terminal window.");
            System.exit(-1);
        } catch (Exception e1) {
            System.out.println("[ERROR] Unknown error detected while doing device validation. Error msg: " + e1.getMessage());
            System.exit(-1);
        }
    }

    private String figureOutSystem() throws IOException, XMapParseException {
        // Fetches the device list. The response is an XML envelope whose data/result entry holds a
        // JSON array, and exactly one entry with an "id" key is accepted. An empty or multi-device
        // list throws IOException, which the constructor reports as a connectivity error.
        URL parmeterURL = new URL("http", address, ADVANNET_PORT, DEVICES_ALL_JSON);
        String xmlFile = getFileFromInputStream(parmeterURL.openStream());
        Map xmap = XMapManager.getDefaultParser().loadFromString(xmlFile, true);
        String json = (String) ((Map) xmap.get("data")).get("result");
        Collection<Map> devs = (Collection<Map>) JSONUtil.fromJSON(json);
        if (devs != null && devs.size() == 1) {
            Map deviceMap = devs.iterator().next();
            if (!deviceMap.containsKey("id")) {
                throw new IOException("Device map does not contain ID");
            }
            return (String) deviceMap.get("id");
        }
        
        throw new IOException("Unable to retrieve device ID");
    }
        
    protected void runPRBS(int timeout) throws IOException {
        // The response must contain an OK status element; otherwise an IOException is thrown and
        // the body is printed.
        String file = StringUtil.replaceProperties(RUN_PRBS_FILE, new String[] { "device", "timeout" }, new String[] { system, "" + timeout });
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        validateRESTResponse(response);
    }
    
    protected void setCWFreq(int freq) throws IOException {
        // Sets the single working frequency through the dev/freq URL; used by cw_on, rx_on and
        // prbs.
        String file = StringUtil.replaceProperties(SET_FREQ_FILE, new String[] { "device", "freq" }, new String[] { system, "" + freq });
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        validateRESTResponse(response);
    }
    
    protected void setCWFreq(List<Integer> freqs) throws IOException {
        // Sets the hop list as a parameter, unlike the single-frequency overload, which calls a
        // dedicated URL.
        setParam(address, system, "reader", "RF_HOP_TABLE", freqs.toString());
    }
    
    /**
     * A null or empty list returns without changes. The first antenna also becomes TAG_OP_ANTENNA,
     * and a failure there is only printed. Then one ANTENNA_DEFINITION entry per port, with zero
     * mux, orientation and location values, is sent with PUT. A response containing "ERROR" raises
     * an unchecked RuntimeException.
     */
    protected void setAntenna(List antennas) throws IOException {
        if (antennas == null || antennas.size() == 0) {
            return;
        }
        
        Object antennaOp = antennas.get(0);
        
        try {
            setParam(address, system, "reader", "TAG_OP_ANTENNA", antennaOp.toString());
        } catch (Exception e) {
            System.out.println("[ERROR] Unable to configure Op antenna: " + antennaOp);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("<request>");
        sb.append("<entries>");
        for (Object antenna : antennas) {
            sb.append("<entry>");
            sb.append("<class>ANTENNA_DEFINITION</class>");
            sb.append("<cid>" + system + "</cid>");
            sb.append("<port>" + antenna + "</port>");
            sb.append("<mux1>0</mux1>");
            sb.append("<mux2>0</mux2>");
            sb.append("<orientation>0</orientation>");
            sb.append("<location>");
            sb.append("<class>LOCATION</class>");
            sb.append("<locID></locID>");
            sb.append("<x>0</x>");
            sb.append("<y>0</y>");
            sb.append("<z>0</z>");
            sb.append("</location>");
            sb.append("</entry>");
        }
        
        sb.append("</entries></request>");
        
        URL url = new URL("http", address, ADVANNET_PORT, "/devices/" + system + "/antennas");
        String xmlFileResponse = getFileFromURL(url, sb.toString());
        if (xmlFileResponse.contains("ERROR")) {
            throw new RuntimeException("[ERROR] The antennas was not set successfully: " + xmlFileResponse);
        }
    }
    
    /**
     * Fixed choices that the region command validates input against.
     */
    protected List<String> getAvailableRegions() {
        List<String> l = new ArrayList<String>();
        l.add("ETSI");
        l.add("FCC");
        l.add("JAPAN");
        return l;
    }

    /**
     * Fixed power choices from 5 to 31.5 in 0.5 steps, compared as strings by the power command.
     */
    protected List<String> getAvailablePower() {
        List<String> l = new ArrayList<String>();
        l.add("5");
        l.add("5.5");
        l.add("6");
        l.add("6.5");
        l.add("7");
        l.add("7.5");
        l.add("8");
        l.add("8.5");
        l.add("9");
        l.add("9.5");
        l.add("10");
        l.add("10.5");
        l.add("11");
        l.add("11.5");
        l.add("12");
        l.add("12.5");
        l.add("13");
        l.add("13.5");
        l.add("14");
        l.add("14.5");
        l.add("15");
        l.add("15.5");
        l.add("16");
        l.add("16.5");
        l.add("17");
        l.add("17.5");
        l.add("18");
        l.add("18.5");
        l.add("19");
        l.add("19.5");
        l.add("20");
        l.add("20.5");
        l.add("21");
        l.add("21.5");
        l.add("22");
        l.add("22.5");
        l.add("23");
        l.add("23.5");
        l.add("24");
        l.add("24.5");
        l.add("25");
        l.add("25.5");
        l.add("26");
        l.add("26.5");
        l.add("27");
        l.add("27.5");
        l.add("28");
        l.add("28.5");
        l.add("29");
        l.add("29.5");
        l.add("30");
        l.add("30.5");
        l.add("31");
        l.add("31.5");
        return l;
    }

    /**
     * Each response line that contains "result" yields one frequency from the text between its
     * first '>' and the following '<', keyed by a counter starting at 1 in response order. For
     * example, two such lines holding 900000 and 910000 give {1:900000, 2:910000}. A non-numeric
     * value throws NumberFormatException out of the command.
     */
    protected Map<Integer, Integer> getAvailableFreqs() throws IOException {
        String file = StringUtil.replaceProperties(FREQ_TABLE_FILE, new String[] { "device" }, new String[] { system });
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        validateRESTResponse(response);
        Map<Integer, Integer> l = new HashMap<Integer, Integer>();
        int counter = 1;
        BufferedReader br = new BufferedReader(new StringReader(response));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (line.indexOf("result") == -1) {
                continue;
            }
            
            line = line.trim();
            int startIndex = line.indexOf('>') + 1;
            int endIndex = line.indexOf('<', startIndex);
            l.put(counter++, Integer.parseInt(line.substring(startIndex, endIndex)));
        }
        
        return l;
    }
    
    /**
     * Renders each entry as value(index), joined with ", ". For example, {1:900000, 2:910000}
     * gives "900000(1), 910000(2)". The trailing separator is removed only when something was
     * written, so an empty map gives "".
     */
    protected String printFreqs(Map<Integer, Integer> l) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : l.entrySet()) {
            sb.append(e.getValue() + "(" + e.getKey() + ")");
            sb.append(", ");
        }
        
        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length());
        }
        
        return sb.toString();
    }
    
    /**
     * Takes the port count from the first line containing "result" and returns 1..count. For
     * example, 4 gives [1, 2, 3, 4]. With no such line, the count stays 1.
     */
    protected List<Integer> getAvailableAntennas() throws IOException {
        
        String file = StringUtil.replaceProperties(RF_PORT_FILE, new String[] { "device" }, new String[] { system });
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        validateRESTResponse(response);
        List<Integer> l = new ArrayList<Integer>();
        int ports = 1;
        BufferedReader br = new BufferedReader(new StringReader(response));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (line.indexOf("result") == -1) {
                continue;
            }
            
            line = line.trim();
            int startIndex = line.indexOf('>') + 1;
            int endIndex = line.indexOf('<', startIndex);
            ports = Integer.parseInt(line.substring(startIndex, endIndex));
            break;
        }
        
        for (int i = 1; i <= ports; i++) {
            l.add(i);
        }
        
        return l;
    }
    
    /**
     * Each response line containing "def" contributes the number between its first and second
     * commas. For example, "x,2,y" adds 2.
     */
    protected List<Integer> getActiveAntennas() throws IOException {
        String file = StringUtil.replaceProperties(ANTENNAS_FILE, new String[] { "device" }, new String[] { system });
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        validateRESTResponse(response);
        List<Integer> l = new ArrayList<Integer>();
        
        BufferedReader br = new BufferedReader(new StringReader(response));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (line.indexOf("def") == -1) {
                continue;
            }
            
            line = line.trim();
            int startIndex = line.indexOf(',') + 1;
            int endIndex = line.indexOf(',', startIndex);
            l.add(Integer.parseInt(line.substring(startIndex, endIndex)));
        }
        
        return l;
    }
    
    /**
     * A plain GET on the start or stop path. The response must carry an OK status, or an
     * IOException is thrown with the body printed.
     */
    protected void startStopRF(boolean start) throws IOException {
        String file;
        if (start) {
            file = StringUtil.replaceProperties(START_RF_FILE, new String[] { "device" }, new String[] { system });
        } else {
            file = StringUtil.replaceProperties(STOP_RF_FILE, new String[] { "device" }, new String[] { system });
        }

        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        validateRESTResponse(response);
    }
    
    protected void startStopCW(boolean start) throws IOException {
        String file;
        if (start) {
            file = StringUtil.replaceProperties(START_CW_FILE, new String[] { "device" }, new String[] { system });
        } else {
            file = StringUtil.replaceProperties(STOP_CW_FILE, new String[] { "device" }, new String[] { system });
        }

        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        // Validates without printing the body, because start expects this call to be refused while
        // RF is on.
        validateRESTResponse(response, false);
    }
    
    protected void startStopRx(boolean start) throws IOException {
        String file;
        if (start) {
            file = StringUtil.replaceProperties(START_RX_FILE, new String[] { "device" }, new String[] { system });
        } else {
            file = StringUtil.replaceProperties(STOP_RX_FILE, new String[] { "device" }, new String[] { system });
        }
        
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String response = URLUtil.readURL(url);
        // Validates quietly, as startStopCW does.
        validateRESTResponse(response, false);
    }
    
    private void validateRESTResponse(String response) throws IOException {
        validateRESTResponse(response, true);
    }
    
    /**
     * A null response, or one without an OK status element, throws an IOException with no message.
     * The debug parameter hides the static flag and only controls whether the body is printed.
     */
    private void validateRESTResponse(String response, boolean debug) throws IOException {
        if (response == null || response.indexOf("<status>OK</status>") == -1) {
            if (debug) {
                System.out.println("Invalid response:");
                System.out.println(response);
            }
            throw new IOException();
        }
    }
    
    /**
     * Called by the Processor on the first inventory in CAL_START. It clears the previous
     * calibration, the ignored tags and any pending sensor and GPI measures. The dots printed
     * during capture are appended to the "Calibration steps ." line.
     */
    private void startCalibration() {
        System.out.println();
        System.out.println("********************** CALIBRATION PROCESS START *************************");
        System.out.println("*** CALIBRATION END WILL BE NOTIFIED WITH A HIGH PITCH ONE-SECOND BEEP ***");
        System.out.println();
        System.out.print("Calibration steps .");
        cal.clear();
        ignored.clear();
        gpiMeasures.clear();
        sensorMeasures.clear();
    }

    /**
     * Reads the current GPI and sensor values line by line. The key is the text between the first
     * '<' and '>', and the value runs up to the next '<'. For example,
     * "<SENSOR_A_1>23.5</SENSOR_A_1>" stores SENSOR_A_1=23.5. GPI lines are tested first, so a
     * line containing both words goes to gpis. validate compares these keys with those built by
     * registerSensor and registerGPI.
     */
    private void registerSensors(Map<String, Boolean> gpis, Map<String, Double> sensors) throws IOException {
        String file = StringUtil.replaceProperties(SENSOR_GPI_DATA_FILE, new String[] { "device" }, new String[] { system });
        URL url = new URL("http", address, ADVANNET_PORT, file);
        String content = URLUtil.readURL(url);
        BufferedReader r = new BufferedReader(new StringReader(content));
        String line = null;
        while ((line = r.readLine()) != null) {
            if (line.contains("GPI")) {
                String key = line.substring(line.indexOf('<') + 1, line.indexOf('>'));
                String value = line.substring(line.indexOf('>') + 1, line.indexOf('<', line.indexOf('>')));
                gpis.put(key, Boolean.parseBoolean(value));
            } else if (line.contains("SENSOR")) {
                boolean ignore = false;
                
                // Matching is by substring, so an ignored name also excludes any sensor whose line
                // merely contains it.
                if (ignoredSensorsList.size() > 0) {
                    for (String ignored : ignoredSensorsList) {
                        if (line.contains(ignored)) {
                            ignore = true;
                            break;
                        }
                    }
                }

                if (ignore) {
                    continue;
                }
                
                String key = line.substring(line.indexOf('<') + 1, line.indexOf('>'));
                String value = line.substring(line.indexOf('>') + 1, line.indexOf('<', line.indexOf('>')));
                sensors.put(key, Double.parseDouble(value));
            }
        }
    }

    /**
     * Runs on the executor calibrationTime ms after the first inventory. It filters the calibrated
     * tags, exits if none are left, records reference GPI and sensor values, and then switches to
     * TEST_DATA_CAPTURE. The Processor creates the periodic validate task on the next message it
     * receives.
     */
    private void endCalibration() {
        // process the calibration reads, and retrieve sensor data
        // then start test
        try {
            state = EMCState.CAL_FINALIZATION;
            
            Iterator<String> it = cal.keySet().iterator();
            while (it.hasNext()) {
                String epc = it.next();
                CalibrationData cd = cal.get(epc);
                // With the defaults, a tag read 5 times is ignored for too few reads, and a tag
                // read 12 times with an average RSSI of -70 is ignored because -70 is below -65.
                if (cd.count < MINIMUM_CAL_TAG_READS) {
                    it.remove();
                    ignored.add(epc);
                    System.out.println("[" + epc + "] has reached only " + cd.count + " reads. Minimum is " + MINIMUM_CAL_TAG_READS);
                } else {
                    if (cd.rssiStats.getAvg() < MINIMUM_TAG_RSSI) {
                        it.remove();
                        ignored.add(epc);
                        System.out.println("[" + epc + "] rssi average level is " + cd.rssiStats.getAvg() + " reads. Minimum is " + MINIMUM_TAG_RSSI);
                    }
                }
            }
            // With no usable tag left, the test cannot proceed and the process exits.
            if (cal.size() == 0) {
                System.out.println();
                System.out.println("[ERROR] Unable to detect tags reliable enough for the calibration process");
                System.out.println("[ERROR] Please check installation and try again.");
                System.out.println("[ERROR] It is also possbile to verify if reads do exist by accessing the URL: http://" + address + ":3161/main.html (admin/admin)" );
                state = EMCState.STOP;
                System.exit(-1);
                return;
            }
            
            System.out.println();
            System.out.println();
            System.out.println("***************************************************************************");
            System.out.println("************************ CALIBRATION PROCESS END **************************");
            System.out.println("***************************************************************************");
            System.out.println("TOTAL tags calibrated: " + cal.size());
            for (CalibrationData cd : cal.values()) {
                System.out.println(cd);
            }
            System.out.println("IGONRED tags: " + ignored);
            System.out.println();
            // A failure here only prints a message. The reference maps then stay empty, so the
            // sensor count check cannot fail and every sensor comparison is skipped.
            try {
                gpis.clear();
                sensors.clear();
                registerSensors(gpis, sensors);
                System.out.println("Calibrated GPI values: " + gpis);
                System.out.println("Calibrated sensor values: " + sensors);
                System.out.println("Ignored sensors: " + ignoredSensorsList);
            } catch (Exception e) {
                System.out.println("Error registering data: " + e.getMessage());
                if (debug) {
                    e.printStackTrace();
                }
            }
            System.out.println();
            System.out.println("***************************************************************************");
            System.out.println("******************** TEST HAS STARTED AUTOMATICALLY ***********************");
            System.out.println("************ ANY ERROR WILL BE NOTIFIED WITH A LOW PITCH BEEP *************");
            System.out.println("***************************************************************************");

            if (!DISABLE_SOUND) {
                OSUtil.playSound("beep-1000ms.mp3");
            }
            state = EMCState.TEST_DATA_CAPTURE;
            testStartTime = System.nanoTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each read's RSSI to the statistics for its EPC hex string, creating the entry on first
     * sight. The Processor calls it only in CAL_DATA_CAPTURE.
     */
    private void addCalibration(Collection<TagDataX> values) throws Exception {
        for (TagDataX event : values) {
            CalibrationData cd = cal.get(event.getEPC().toHexString());
            if (cd == null) {
                cd = new CalibrationData(event.getEPC().toHexString());
                cal.put(event.getEPC().toHexString(), cd);
            }
            cd.addRSSI(event.getRssi());
            totalEPCReads++;
        }
    }
    
    /**
     * Appends each read to its EPC's list for the current cycle. The Processor calls it inside
     * synchronized(reads), and validate runs inside the same monitor, so registration and a
     * validation cycle do not interleave.
     */
    private void registerData(Collection<TagDataX> values) throws Exception {
        for (TagDataX event : values) {
            Collection<TagDataX> c = reads.get(event.getEPC().toHexString());
            if (c == null) {
                c = new ArrayList<TagDataX>();
                reads.put(event.getEPC().toHexString(), c);
            }
            c.add(event);
            totalEPCReads++;
        }
    }

    /**
     * Keys by sensor ID plus "_" plus feature ID and appends the value. validate checks the list
     * on the next even cycle.
     */
    private void registerSensor(SensorEvent event) {
        String key = event.getSensor().getId() + "_" + event.getFeatureId();
        Collection<Double> c = sensorMeasures.get(key);
        if (c == null) {
            c = new ArrayList<Double>();
            sensorMeasures.put(key, c);
        }
        c.add(event.getValue());
    }

    /**
     * Splits a multi-sensor event into one entry per reading, using the same key form as the
     * single-sensor overload.
     */
    private void registerSensor(MultiSensorEvent event) {
        for (MultiSensorEvent.SensorData sd : event.getData()) {
            String key = sd.getSensor().getId() + "_" + sd.getFeatureID();
            Collection<Double> c = sensorMeasures.get(key);
            if (c == null) {
                c = new ArrayList<Double>();
                sensorMeasures.put(key, c);
            }
            c.add(sd.getValue());
        }
    }

    /**
     * Records the event's direction flag under "GPI" plus the line number. validate requires every
     * recorded value to equal the reference state.
     */
    private void registerGPI(GPIEvent event) {
        String key = "GPI" + event.getLine();
        Collection<Boolean> c = gpiMeasures.get(key);
        if (c == null) {
            c = new ArrayList<Boolean>();
            gpiMeasures.put(key, c);
        }
        c.add(event.isLowToHigh());
    }
    
    /**
     * One validation cycle, run on the executor every testPeriod ms. It sets the state to
     * TEST_DATA_VALIDATION so the Processor drops new messages while the collected reads are
     * checked. The finally block always clears the reads, restores the previous state unless a
     * command changed it meanwhile, and advances the cycle counter, even after an exception.
     */
    private void validate() {
        // The previous state is saved so that the finally block can restore it, unless a command
        // has changed it during the cycle.
        EMCState oldState = state;
        state = EMCState.TEST_DATA_VALIDATION;

        try {

            // validate
            boolean error = false;
            int i = 0;
            // Tags rejected at calibration are removed before any counting, so they never count as
            // present or as unexpected.
            for (String epc : ignored) {
                reads.remove(epc);
            }

            // check that every tag has read at least MINIMUM_TAG_READS times
            Map<String, Integer> counter = new HashMap<String, Integer>();
            // First pass: removes each tag that has any read below MINIMUM_TAG_RSSI, and records
            // the read count of each remaining tag in counter.
            Iterator<String> it = reads.keySet().iterator();
            while (it.hasNext()) {
                String epc = it.next();
                Collection<TagDataX> res = reads.get(epc);
                boolean remove = false;
                for (TagDataX re : res) {
                    // A single read below MINIMUM_TAG_RSSI (default -65) removes the whole tag for
                    // this cycle. Because only the presence of remaining tags is checked below, a
                    // weak tag shows up as a missing-tag error, not as an RSSI error.
                    if (re.getRssi() < MINIMUM_TAG_RSSI) {
                        remove = true;
                        break;
                    }
                }
                
                if (remove) {
                    it.remove();
                    continue;
                }
                
                Integer c = counter.get(epc);
                if (c == null) {
                    counter.put(epc, res.size());
                } else {
                    counter.put(epc, i + res.size());
                }
            }

            // Second pass: drops tags below MINIMUM_TAG_READS from reads. For example, a tag read
            // once in this period is removed, while counter still shows its count in any error
            // message.
            Iterator<String> it1 = counter.keySet().iterator();
            while (it1.hasNext()) {
                String epc = it1.next();
                if (counter.get(epc) < MINIMUM_TAG_READS) {
                    reads.remove(epc);
                }
            }

            // Every calibrated tag must still be among the remaining tags. Example: 3 calibrated
            // tags with one dropped by the filters above is an error. Per-read RSSI checks run
            // only when no tag is missing. With an empty calibration this check never fails.
            if (!reads.keySet().containsAll(cal.keySet())) {
                System.out.println("[" + getTestTime() + "] TEST ERROR: Expecting[" + cal.size() + "]: " + cal.keySet() + ". But received[" + reads.size() + "]: " + reads.keySet() + " Counter: " + counter);
                error = true;
            } else {
                // Compares each read with its tag's calibrated minimum RSSI. For example, with a
                // minimum of -55 and margins 15/10: -71 is 16 dB lower and is an error; -68 is 13
                // dB lower and is a warning shown only in debug mode; -60 is 5 dB lower and
                // passes. i counts the reads compared.
                for (String epc : reads.keySet()) {
                    if (ignored.contains(epc)) {
                        continue;
                    }
                    Collection<TagDataX> c = reads.get(epc);
                    for (TagDataX event : c) {
                        CalibrationData cd = cal.get(event.getEPC().toHexString());
                        if (cd != null) {
                            i++;
                            int measure = event.getRssi();
                            int minLimit = (int) cd.rssiStats.getMin();
                            if (measure < minLimit) {
                                if (minLimit - measure > rssiMargin) {
                                    System.out.println("[" + getTestTime() + "] TEST ERROR: tag " + event.getEPC() + " read with rssi: " + measure + ". Reference value: " + minLimit + " Margin: " + rssiMargin);
                                    error = true;
                                } else {
                                    if (minLimit - measure > rssiMarginWarn && debug) {
                                        System.out.println("[" + getTestTime() + "] [WARN] TEST WARN: tag " + event.getEPC() + " read with rssi: " + measure + ". Reference value: " + minLimit + " Margin: " + rssiMarginWarn);
                                    }
                                }
                            }
                        } else if (debug) {
                            System.out.println("[" + getTestTime() + "] Unexpected tag:" + event.getEPC());
                        }
                    }
                }
            }

            // Sensor and GPI data are checked every second validation cycle
            if (validateIO % 2 == 0) {

                try {
                    // Fewer distinct sensor keys than reference sensors is an error. For example,
                    // 3 reference sensors with reports from only 2 keys fails.
                    if (sensorMeasures.size() < sensors.size()) {
                        System.out.println("[" + getTestTime() + "] TEST ERROR: Expecting " + sensors.keySet() + " sensors but received:" + sensorMeasures.keySet());
                        error = true;
                    }

                    if (!IGNORE_GPI) {
                        // Every recorded transition must equal the reference state. GPIs without a
                        // reference value are skipped.
                        for (String gpi : gpiMeasures.keySet()) {
                            Collection<Boolean> c = gpiMeasures.get(gpi);
                            Boolean refValue = gpis.get(gpi);
                            if (refValue == null) {
                                continue;
                            }
                            boolean ref = refValue;
                            for (Boolean b : c) {
                                if (b != ref) {
                                    System.out.println("[" + getTestTime() + "] TEST ERROR: Expecting GPI[" + gpi + "] " + ref + " but received:" + !ref);
                                    error = true;
                                }
                            }
                        }
                    }

                    // Each value must fall within the band given by getLowLimit and getHighLimit
                    // around its reference value. A NaN measure is an error, and sensors whose
                    // reference is missing or NaN are skipped.
                    for (String sensor : sensorMeasures.keySet()) {
                        Collection<Double> c = sensorMeasures.get(sensor);
                        Double initial = sensors.get(sensor);
                        if (initial != null && !Double.isNaN(initial)) {
                            for (Double measure : c) {
                                if (Double.isNaN(measure)) {
                                    System.out.println("[" + getTestTime() + "] TEST ERROR: Expecting Sensor[" + sensor + "] " + initial + " but received:" + measure);
                                    error = true;
                                } else {
                                    double lowLimit = getLowLimit(initial);
                                    double highLimit = getHighLimit(initial);
                                    if (!MathUtil.isInRange(lowLimit, highLimit, measure)) {
                                        System.out.println("[" + getTestTime() + "] TEST ERROR: Expecting Sensor[" + sensor + "] " + initial + " but received:" + measure);
                                        error = true;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Cleared only on checked cycles, so each check covers events collected over
                    // two test periods.
                    gpiMeasures.clear();
                    sensorMeasures.clear();
                }
            }

            if (debug) {
                System.out.println("[" + getTestTime() + "] Validated[" + Boolean.toString(error) + "]" + i + " reads.");
            }
            
            // Plays one error beep per failing cycle, however many errors the cycle found.
            if (error && beepOnError && !DISABLE_SOUND) {
                OSUtil.playSound("error-500ms.mp3");
            }
            
            // The progress line prints only on a passing cycle, and at most once per 30 s through
            // the "OK_MSG" key.
            if (!error && LogUtil.shouldLogWithTimeFrequency("OK_MSG", 30000)) {
                System.out.println("[" + getTestTime() + "] Test progressing... Rcvd. msgs: " + totalMsgReceived + ". Rcvd. reads: " + totalEPCReads);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing reads here starts the next period's collection empty, even when the cycle
            // threw an exception.
            reads.clear();
            if (state == EMCState.TEST_DATA_VALIDATION) {
                state = oldState;
            }
            validateIO++;
        }

    }

    /**
     * For references below 1, the upper bound is 1 + 0.2 × reference, so 0.5 gives 1.1. Otherwise
     * the percentage margin applies, so 25 with 20 % gives 30.
     */
    private double getHighLimit(double initial) {
        if (initial < 1) {
            return 1 + (initial * 0.2);
        }
        return initial * (1 + (sensorMarginPercentage / 100.0));
    }

    /**
     * For references below 1, the lower bound is fixed at -0.1, so a reference of 0 accepts values
     * from -0.1 to 1. Otherwise 25 with 20 % gives 20.
     */
    private double getLowLimit(double initial) {
        if (initial < 1) {
            return -0.1;
        }
        return initial * (1 - (sensorMarginPercentage / 100.0));
    }

    private String getTestTime() {
        // Converts elapsed nanoseconds since testStartTime to milliseconds before formatting.
        return DateUtil.formatRelativeTs((System.nanoTime() - testStartTime) / 1000000, false);
    }

    /**
     * Prints the command list and the EMC_Console> prompt without a trailing newline.
     */
    protected void printConsole() {
        System.out.println();
        System.out.println("*****************************************");
        System.out.println("*    EMC Certification Console Menu     *");
        System.out.println("*    Version: " + VERSION + "                *");
        System.out.println("*****************************************");
        System.out.println("*****************************************");
        System.out.println("Command list:");
        System.out.println("start\t\t- Starts testing.");
        System.out.println("stop\t\t- Stops testing");
        System.out.println("region\t\t- Changes the region");
        System.out.println("power\t\t- Changes the power");
        System.out.println("rfid_on\t\t- Enables regular RFID operation a specified frequency");
        System.out.println("rfid_off\t- Stops ongoing RFID operation");
        System.out.println("cw_on\t\t- Enables the carrier at a specified frequency");
        System.out.println("cw_off\t\t- Disables the carrier");
        System.out.println("rx_on\t\t- Enables the reception-only mode");
        System.out.println("rx_off\t\t- Disables the reception-only mode");
        System.out.println("prbs\t\t- Enabled the random bit generator at a specified frequency");
        System.out.println("reset\t\t- Resets the test by starting a new calibration process");
        System.out.println("help\t\t- Help page");
        System.out.println("quit\t\t- Exits the application");
        System.out.print("EMC_Console>");
    }

    /**
     * Relies on main having assigned the static app field and runs it.
     */
    public void executeAsTest() {
        try {
            app.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumer thread. It waits for frames, parses them into messages, counts them per type, and
     * routes them by the current state to calibration, to the per-cycle buffers or only to the
     * counters.
     */
    private class Processor extends Thread {

        private boolean shutdown = false;
        /**
         * Set by the reset command while it clears shared data. Messages drained during that time
         * are dropped, with a notice at most once a minute.
         */
        private boolean silent = false;

        /**
         * The notify runs under the queue monitor so that a thread blocked in run's wait can be
         * woken.
         */
        public void shutdown() {
            shutdown = true;
            synchronized (queue) {
                queue.notify();
            }
        }

        public void run() {
            while (!shutdown) {
                try {
                    synchronized (queue) {
                        // Re-checks emptiness after each wake-up, so a spurious wake-up or a
                        // notify with nothing queued leads back to waiting.
                        while (queue.isEmpty()) {
                            queue.wait();
                        }
                    }

                    if (shutdown) {
                        return;
                    }

                    String msg = null;
                    // Drains the whole queue before waiting again, so one notify can cover several
                    // frames.
                    while ((msg = queue.poll()) != null) {
                        if (silent) {
                            if (LogUtil.shouldLogWithTimeFrequency("SILENT1", 60000)) {
                                System.out.println("Message ignored. We are in silent mode");
                            }
                            continue;
                        }

                        // A parse failure yields null. The raw frame is printed at most once every
                        // 10 s and the frame is skipped.
                        Message m = parseMessage(msg);
                        if (m == null) {
                            if (LogUtil.shouldLogWithTimeFrequency("NULL1", 10000)) {
                                System.out.println("Message is null?");
                                System.out.println("Original xml: " + msg);
                            }
                            continue;
                        }

                        Long t = totalMsgReceived.get(m.getType());
                        if (t == null) {
                            totalMsgReceived.put(m.getType(), 1L);
                        } else {
                            totalMsgReceived.put(m.getType(), t + 1);
                        }

                        if (debug && LogUtil.shouldLogWithTimeFrequency("MSG1", 15000)) {
                            System.out.println("Message[" + m.getType() + "] received");
                        }

                        // An ERROR status is announced whatever the test state, and the message is
                        // then routed as usual.
                        if ("ERROR".equals(m.getStatus())) {
                            if (!DISABLE_SOUND) {
                                OSUtil.playSound("error-500ms.mp3");
                            }
                            System.out.println();
                            System.out.println();
                            System.out.println("*************** ERROR MESSAGE ****************");
                            System.out.println(msg);
                            System.out.println("**********************************************");
                            System.out.println();
                        }

                        // The first InventoryMessage in CAL_START cancels the 10-second fallback,
                        // resets the calibration data and schedules endCalibration. Execution then
                        // falls into the capture block below, so that message's reads count toward
                        // calibration.
                        if (state == EMCState.CAL_START) {
                            if (!(m instanceof InventoryMessage)) {
                                continue;
                            }
                            checkCalibrationFuture.cancel(true);
                            startCalibration();
                            state = EMCState.CAL_DATA_CAPTURE;
                            endCalibrationFuture = executor.schedule(new Runnable() {
                                public void run() {
                                    endCalibration();
                                }
                            }, calibrationTime, TimeUnit.MILLISECONDS);
                        }

                        // During capture only inventory reads are used; every other message is
                        // skipped. In STOP, CAL_FINALIZATION and TEST_DATA_VALIDATION, messages
                        // pass through without effect beyond the counters.
                        if (state == EMCState.CAL_DATA_CAPTURE) {
                            if (m instanceof InventoryMessage) {
                                InventoryMessage im = (InventoryMessage) m;
                                System.out.print(".");
                                addCalibration(im.getInventoryX().getItems());
                            }
                            continue;
                        }

                        if (state == EMCState.TEST_DATA_CAPTURE) {
                            // The periodic validate task is created on the first message in
                            // TEST_DATA_CAPTURE, and created again if a command has cancelled it.
                            // Its first run comes testPeriod ms later.
                            if (future == null || future.isCancelled() || future.isDone()) {
                                future = executor.scheduleAtFixedRate(new Runnable() {
                                    public void run() {
                                        synchronized (reads) {
                                            validate();
                                        }
                                    }
                                }, testPeriod, testPeriod, TimeUnit.MILLISECONDS);
                            }

                            if (m instanceof InventoryMessage) {
                                InventoryMessage im = (InventoryMessage) m;
                                synchronized (reads) {
                                    registerData(im.getInventoryX().getItems());
                                }
                                continue;
                            }

                            // Only device events of the SENSOR, MULTI_SENSOR and GPI types are
                            // recorded, each under the reads monitor. Other messages are noted
                            // only in debug mode.
                            if (m instanceof EventMessage) {
                                EventMessage em = (EventMessage) m;
                                AdvanNetEvent ae = em.getEvent();
                                if (ae instanceof DeviceEvent) {
                                    DeviceEvent event = (DeviceEvent) ae;
                                    if (DeviceEvent.EventType.SENSOR == event.getType()) {
                                        synchronized (reads) {
                                            registerSensor((SensorEvent) event);
                                        }
                                        continue;
                                    }

                                    if (DeviceEvent.EventType.MULTI_SENSOR == event.getType()) {
                                        synchronized (reads) {
                                            registerSensor((MultiSensorEvent) event);
                                        }
                                        continue;
                                    }

                                    if (DeviceEvent.EventType.GPI == event.getType()) {
                                        synchronized (reads) {
                                            registerGPI((GPIEvent) event);
                                        }
                                        continue;
                                    }

                                } else {
                                    if (debug) {
                                        System.out.println("message " + m.getClass().getName());
                                    }
                                }
                            } else {
                                if (debug) {
                                    System.out.println("message " + m.getClass().getName());
                                }
                            }
                            continue;
                        }

                        if (state == EMCState.TEST_DATA_VALIDATION) {

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Wraps the frame's UTF-8 bytes in a stream for MessageUtil. Any exception is printed and
         * returns null, which run skips.
         */
        private Message parseMessage(String msg) {
            Message m = null;
            try {
                BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(msg.getBytes("UTF-8")));
                m = MessageUtil.parseMessage(in, true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return m;
        }
    }

    /**
     * Reads framed messages from the event port. A frame is a line starting with "ADVANNET", a
     * line whose text after the last ':' is the body length, one more header line, a blank line,
     * and then exactly that many bytes. Each body is queued as a UTF-8 string for the Processor.
     */
    private class TCPReader extends Thread {

        /**
         * Maximum number of bytes requested in each read call while filling a frame body.
         */
        public static final int BUFFER_LENGTH = 512;

        private boolean shutdown = false;
        /**
         * Starts true, so no socket is opened until a command clears it. Commands set it back to
         * true to park the thread.
         */
        private boolean stopped = true;
        /**
         * Set on end of stream, garbage or exceptions. The next loop pass closes and reopens the
         * socket.
         */
        private boolean isInError;
        private boolean firstRun = true;
        private Socket socket;
        private BufferedInputStream in;

        String IPAddress;
        Queue<String> queue;

        public TCPReader(String IPAddress, Queue<String> queue) {
            this.IPAddress = IPAddress;
            this.queue = queue;
        }

        public void shutdown() {
            this.shutdown = true;
            synchronized (queue) {
                queue.notify();
            }
            synchronized (this) {
                this.notify();
            }
        }

        /**
         * Closes any previous socket and connects with a 2-second connect timeout and a 60-second
         * read timeout, so an idle stream raises an exception that leads to a reconnect.
         */
        public void openSocket() throws IOException {
            if (socket != null) {
                socket.close();
            }

            socket = new Socket();
            socket.setSoTimeout(60000);
            socket.connect(new InetSocketAddress(IPAddress, port), 2000);
            System.out.println("[INFO] connection established at device " + IPAddress);
            in = new BufferedInputStream(socket.getInputStream());
        }

        public void run() {
            byte[] buf = null;
            int i = -1;

            while (!shutdown) {
                // Parks on this thread's monitor while stopped. Commands notify it after changing
                // stopped, and shutdown notifies it as well.
                if (stopped && !shutdown) {
                    synchronized (this) {
                        while (stopped && !shutdown) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }

                try {
                    if (isInError || firstRun) {
                        openSocket();
                        isInError = false;
                        firstRun = false;
                    }

                    String line = StreamUtil.readLine(in, "UTF-8", true, true);
                    if (line == null) {
                        isInError = true;
                        continue;
                    }

                    int errorCounter = 0;
                    boolean serveRequest = false;

                    // Skips lines until one starts with "ADVANNET". After more than 10000 other
                    // lines, the connection is marked in error and reset.
                    while (true) {
                        if (line == null) {
                            isInError = true;
                            break;
                        }

                        if (line.startsWith("ADVANNET")) {
                            StringUtil.getLastPart(line, "/");
                            serveRequest = true;
                            break;
                        }

                        if (errorCounter++ > 10000) {
                            System.out.println("[" + IPAddress + "] Receiving garbage data[" + line + "]. Resetting connection");
                            isInError = true;
                            break;
                        }

                        line = StreamUtil.readLine(in, "UTF-8", true, true);
                        if (line == null) {
                            isInError = true;
                            break;
                        }
                    }

                    if (isInError || !serveRequest) {
                        continue;
                    }

                    line = StreamUtil.readLine(in, "UTF-8", true, true);

                    if (line == null) {
                        isInError = true;
                        continue;
                    }

                    // An empty length value gives 0, and the frame is then counted without queuing
                    // a body.
                    int length = 0;
                    try {
                        String ss = StringUtil.getLastPart(line, ":");
                        length = ObjectHelper.isVoid(ss) ? 0 : Integer.parseInt(ss);
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid header length: " + line);
                        // A non-numeric length skips the frame; the reader looks for the next one.
                        continue;
                    }

                    //Skipping last header line
                    line = StreamUtil.readLine(in, "UTF-8", true, true);
                    if (line == null) {
                        isInError = true;
                        continue;
                    }

                    // Skipping empty line
                    line = StreamUtil.readLine(in, "UTF-8", true, true);
                    if (line == null) {
                        continue;
                    }

                    // Fills the body in chunks of at most 512 bytes. For example, length 1300
                    // takes reads of up to 512, 512 and 276 bytes, while shorter reads just
                    // advance the offset. End of stream throws, which leads to a reconnect.
                    if (length > 0) {
                        buf = new byte[length];
                        int bufferLength = length > BUFFER_LENGTH ? BUFFER_LENGTH : length;
                        i = -1;
                        int offset = 0;
                        while (true) {
                            i = in.read(buf, offset, bufferLength);
                            if (i < 0) {
                                throw new IOException("End of stream");
                            }
                            offset += i;
                            if (offset == length) {
                                break;
                            }
                            if ((length - offset) > BUFFER_LENGTH) {
                                bufferLength = BUFFER_LENGTH;
                            } else {
                                bufferLength = length - offset;
                            }
                        }
                        // Process the message
                        String rspns = new String(buf, "UTF-8");

                        // The frame is queued before notify, so the Processor finds it when it
                        // re-checks the queue.
                        queue.add(rspns);
                        synchronized (queue) {
                            queue.notify();
                        }

                        if (!serveRequest) {
                            continue;
                        }
                    }

                    throughput.hit();

                } catch (IOException ioe) {
                    // A "Socket closed" error during shutdown ends the loop without the reconnect
                    // delay, because the while condition then fails.
                    if ("Socket closed".equals(ioe.getMessage())) {
                        if (shutdown) {
                            System.out.println("[" + IPAddress + "] connection closed");
                            continue;
                        }
                    }
                    // Other I/O errors mark the connection for reopening and wait 2 s first. An
                    // interrupt during the wait ends the thread.
                    System.err.println("[" + IPAddress + "] IOException receiving message: " + ioe.getMessage());
                    isInError = true;
                    try {
                        // Waiting 2 seconds to reconnect
                        long l = 2000;
                        System.out.println("[" + IPAddress + "] Waiting " + l + " ms. to reconnect.");
                        Thread.sleep(l);
                    } catch (InterruptedException e) {
                        System.err.println("[" + IPAddress + "] InterruptedException caught. Terminating thread.");
                        break;
                    }
                } catch (Exception e) {
                    System.err.println("[" + IPAddress + "] Exception receiving message: " + e.getMessage());
                    isInError = true;
                    try {
                        // Waiting 2 seconds to reconnect
                        long l = 2000;
                        System.out.println("[" + IPAddress + "] Waiting " + l + " ms. to reconnect.");
                        Thread.sleep(l);
                    } catch (InterruptedException e1) {
                        System.err.println("[" + IPAddress + "] InterruptedException caught. Terminating thread.");
                        break;
                    }
                }
            }

            // Runs once the loop ends for any reason and closes the last socket.
            System.out.println("End of TCPReader.");
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calibration record for one EPC: the RSSI statistics, whose average and minimum drive
     * endCalibration and validate, and the read count.
     */
    private static class CalibrationData {

        MeasureStats rssiStats = MeasureStats.getStats();
        int count = 0;
        String epc;

        private CalibrationData(String epc) {
            this.epc = epc;
        }

        /**
         * Each call adds one measure and increments the count that endCalibration compares with
         * MINIMUM_CAL_TAG_READS.
         */
        public void addRSSI(int rssi) throws Exception {
            rssiStats.addMeasure(rssi);
            count++;
        }

        public String toString() {
            return "Calibrated tag[" + epc + "] reads: " + count + ". Mean rssi: " + rssiStats.getAvg();
        }
    }

    // ####################### UTILS #######################
    private static String getFileFromInputStream(InputStream is) throws IOException {
        // Reads the whole stream in 64 KB chunks with the platform default charset. Failures are
        // rethrown as IOException, and both the reader and the stream are closed in every case.
        InputStreamReader fr = null;
        try {
            fr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(fr);
            char[] buff = new char[65536];
            int count;
            StringBuffer sb = new StringBuffer();
            do {
                count = br.read(buff);
                if (count != -1) {
                    sb.append(buff, 0, count);
                }
            } while (count != -1);
            return sb.toString();
        } catch (Exception exx) {
            exx.printStackTrace();
            throw new IOException(exx);
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }
        }
    }

    private static String getFileFromURL(URL devicesURL, String postData) throws IOException {
        // Sends the body with PUT. DataOutputStream.writeBytes writes only the low byte of each
        // char. The response lines are joined without separators, so callers only search the
        // result for error text.
        HttpURLConnection con = (HttpURLConnection) devicesURL.openConnection();

        con.setRequestMethod("PUT");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(postData);
        wr.flush();
        wr.close();

        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }

        in.close();

        return response.toString();
    }
    private static String getParameter(String address, String system, String type, String paramName) throws XPathExpressionException, IOException {
        // Reads one parameter with GET and returns the text of /response/data/result. A missing
        // node gives "", and more than one node throws RuntimeException. Parser setup and parse
        // errors are rethrown as XPathExpressionException, which verifySystem reports as a
        // retrieval failure.
        URL parmeterURL = new URL("http", address, ADVANNET_PORT, "/devices/" + system + "/" + type + "/parameter/" + paramName);
        String xmlFile = getFileFromInputStream(parmeterURL.openStream());
        if (debug) {
            System.out.println("Raw parameter data:");
            System.out.println("==============================");
            System.out.println(xmlFile);
            System.out.println("==============================");
        }
        String expression = "/response/data/result/text()";
        InputSource inputSource = new InputSource(new StringReader(xmlFile));
        Document doc;
        try {
            // Parse without resolving external entities or DTDs
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            doc = dbf.newDocumentBuilder().parse(inputSource);
        } catch (ParserConfigurationException | SAXException e) {
            throw new XPathExpressionException(e);
        }
        NodeList nodes = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
        if (nodes.getLength() == 0) {
            return "";
        }

        if (nodes.getLength() > 1) {
            throw new RuntimeException("[WRONG_RESPONSE] " + paramName);
        }

        return nodes.item(0).getNodeValue();
    }
    /**
     * Writes the raw value with PUT. Any "ERROR" in the response raises an unchecked
     * RuntimeException, which callers catching Exception also handle.
     */
    private static void setParam(String address, String system, String type, String param, String value) throws IOException {
        URL url = new URL("http", address, ADVANNET_PORT, "/devices/" + system + "/" + type + "/parameter/" + param);
        String xmlFileResponse = getFileFromURL(url, value);
        if (xmlFileResponse.contains("ERROR")) {
            throw new RuntimeException("[ERROR] The " + param + " was not set successfully: " + xmlFileResponse);
        }
    }
    /**
     * Switches one output with GET on a path carrying the output number and the boolean. A
     * response containing "ERROR" or "error" is rejected.
     */
    private static void setGPO(String address, String system, int gpo, boolean state) throws IOException, RuntimeException {
        URL url = new URL("http", address, ADVANNET_PORT, "/devices/" + system + "/setGPO/" + gpo + "/" + state);
        String xmlFile = getFileFromInputStream(url.openStream());
        if (xmlFile.contains("ERROR") || xmlFile.contains("error")) {
            throw new RuntimeException("[ERROR] The GPO could not be changed: " + xmlFile);
        }
    }
    /**
     * Writes raw content with PUT to a device-relative path, rejecting any response that contains
     * "ERROR".
     */
    private static void updateRaw(String address, String system, String file, String content) throws IOException {
        URL url = new URL("http", address, ADVANNET_PORT, "/devices/" + system + "/" + file);
        String xmlFileResponse = getFileFromURL(url, content);
        if (xmlFileResponse.contains("ERROR")) {
            throw new RuntimeException("[ERROR] The " + file + " content was not set successfully: " + xmlFileResponse);
        }
    }
    // ####################### main #######################
    private static XPath xpath = XPathFactory.newInstance().newXPath();
    /**
     * Only -h is required. Numeric options are clamped instead of rejected; for example, -c 500
     * becomes 1500 and -e 50 becomes 40. A parse error prints usage and returns before any device
     * contact.
     */
    public static void main(String[] args) {

        CLAParser parser = new CLAParser();
        parser.addStringOption("h", "host", "Host address", true, false);
        parser.addStringOption("s", "system", "System/device name", false, false);
        parser.addIntegerOption("p", "port", "Host port. Default is " + DEF_ADVANNET_SOCKET_PORT, false, false);
        parser.addIntegerOption("c", "calibration-time", "Calibration time [100 - 10000] ms. Default is " + DEF_CALIBRATION_TIME + " ms", false, false);
        parser.addIntegerOption("t", "test-period", "Period between test cycles [1200 - 10000] ms. Default is 1200 ms", false, false);
        parser.addIntegerOption("e", "error-margin", "Error margin [10 - 40] dB. Default is " + DEF_RSSI_MARGIN + " dB", false, false);
        parser.addIntegerOption("w", "warn-margin", "Warn margin in dB [5 - 40] dB. Default is " + DEF_RSSI_MARGIN_WARN + " dB", false, false);
        parser.addIntegerOption("y", "sensor-margin", "Sensor margin in %. Default is " + DEF_SENSOR_MARGIN + " %", false, false);
        parser.addBooleanOption("d", "debug", "Debug. Default is false", false);
        parser.addBooleanOption("b", "beep", "Beep on error. Default is true", false);
        parser.addBooleanOption("x", "cw-disable-auto-stop", "Disables CW automatic stop. Default is false", false);

        String host = null, system = null;
        int port = DEF_ADVANNET_SOCKET_PORT;
        try {
            parser.parse(args);
            host = parser.getStringOptionValue("h", null);
            system = parser.getStringOptionValue("s", null);
            port = parser.getIntegerOptionValue("p", DEF_ADVANNET_SOCKET_PORT);
            calibrationTime = MathUtil.limit(parser.getIntegerOptionValue("c", DEF_CALIBRATION_TIME), 1500, 10000);
            testPeriod = MathUtil.limit(parser.getIntegerOptionValue("t", DEF_TEST_PERIOD), 1200, 10000);
            rssiMargin = MathUtil.limit(parser.getIntegerOptionValue("e", DEF_RSSI_MARGIN), 10, 40);
            rssiMarginWarn = MathUtil.limit(parser.getIntegerOptionValue("w", DEF_RSSI_MARGIN_WARN), 5, 40);
            sensorMarginPercentage = MathUtil.limit(parser.getIntegerOptionValue("y", DEF_SENSOR_MARGIN), 10, 50);
            debug = parser.getBooleanOptionValue("d", false);
            beepOnError = parser.getBooleanOptionValue("b", true);
            cwDisableAutoStop = parser.getBooleanOptionValue("x", false);
        } catch (OptionException e) {
            parser.printUsage(System.out, true);
            return;
        }

        try {
            // The constructor does all device setup and command registration; start(false) from
            // ConsoleSupport then runs the console.
            app = new AdvanNetEMCConsole(system, host, port);
            app.start(false);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
