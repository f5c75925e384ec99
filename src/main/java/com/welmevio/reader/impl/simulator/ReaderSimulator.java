/*
 * Simulates an RFID reader without hardware. onInit reads the simulator settings from the
 * ConfigurationHelper into fields and publishes a fixed set of RF, Gen2 and GPIO capabilities
 * through setParameter. It also registers the instance with the global CronManager, so callback
 * periodically logs the shared throughput counter. Connection state lives only in flags that init
 * and finish toggle. Outputs and RF test modes are only logged, and tag writes throw. The
 * protected fields carry the read-count, EPC and antenna settings that subclasses use to generate
 * tags.
 */
package com.welmevio.reader.impl.simulator;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.RFIDReaderSupport;
import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFEngine;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.Simulator;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Class that simulates a RFID reader<br/> 
 * When a read is requested, it generates random data 
 * <table border='1'>
 * <tr><th>Parameter</th>                      <th>Default</th><th>Description</th></tr>
 * <tr><td>enabled</td>                        <td>true</td>   <td></td></tr>
 * <tr><td>debug</td>                          <td>false</td>  <td></td></tr>
 * <tr><td>timeout</td>                        <td>-1</td>     <td>Default read period</td></tr>
 * <tr><td>minReads</td>                       <td>3</td>      <td>Minimun number of tags a to read for each cycle</td></tr>
 * <tr><td>maxReads</td>                       <td>120</td>    <td>Maximum number of tags a to read for each cycle</td></tr>
 * <tr><td>randomSize</td>                     <td>2</td>      <td>Generates the last randomSize hex digits of tags. Limited to the range 1 to 10</td></tr>
 * <tr><td>locations</td>                      <td>default</td><td> The list of locations separated by commas, to use randomly</td></tr>
 * <tr><td>antennasNo</td>                     <td>4</td>      <td>Number of antennas the reader can use.</td></tr>
 * <tr><td>muxNo</td>                          <td>8</td>      <td>Number of multiplexers connected to each antenna.</td></tr>
 * <tr><td>model</td>                          <td>simulator</td><td></td></tr>
 * <tr><td>version</td>                        <td>v</td>      <td></td></tr>
 * <tr><td>fakeTags</td>                       <td>false</td>  <td></td></tr>
 * <tr><td>fakeTagNo</td>                      <td>50</td>     <td></td></tr>
 * <tr><td>generateNews</td>                   <td>false</td>  <td></td></tr>
 * <tr><td>readProbability</td>                <td>1</td>      <td>The probability asses if the tag will be read by the simulator</td></tr>
 * <tr><td>powerStdDeviation</td>              <td>4</td>      <td></td></tr> 
 * <tr><td>layerNo</td>                        <td>16</td>     <td>Number of layers the reader can use.</td></tr>
 * <tr><td>epcs</td>                        <td></td>  <td>Specific epcs to use, separated by comas</td></tr>
 * </table>
 */
public class ReaderSimulator extends RFIDReaderSupport implements Simulator, CronCallback {

    protected final static ClassLog log = ClassLogFactory.getLog("ReaderSimulator");  
    protected Random r = new Random();    
    private boolean readDebug = false;      
    private String status;
    private Date cycleDate = new Date();
    private boolean connected = false;
    private boolean fakeTags;
    protected int minReads;
    protected int maxReads;
    /**
     * This is a second generator, independent of r and seeded from the clock at construction;
     * subclasses use it for burst sizes and timings.
     */
    protected Random random = new Random(System.currentTimeMillis());
    protected int randomSize;    
    protected List<String> locs = new ArrayList<String>();
    protected int antennasNo;
    protected int muxNo; 
    /**
     * This is kept apart from the RF_READ_POWER parameter that onInit sets to 25: getPower and
     * setPower only read and write this field, which starts at 30 and is stored without any range
     * check.
     */
    private BigDecimal power = new BigDecimal("30");

    protected float readProbability;
    private float powerStdDeviation;
    private int eventDispatcherSleepTime;
    protected boolean generateNews;

    protected String epcs;

    protected int layerNo;
    protected boolean enabled;
    
    /**
     * This is the shared rate counter that callback reports; subclasses record each burst into it
     * with hit.
     */
    protected ThroughputX throughput = ThroughputX.getThroughput(30000);

    /**
     * It stays null until the first onInit registers with the CronManager, so a repeated onInit
     * does not add a second cron entry.
     */
    private CronHandler cronHandler = null;
    
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        try {
	        // Only a positive timeout overrides INV_READ_TIME; the default -1, or 0, keeps the
	        // inherited value. A rejected value is printed and initialization goes on.
	        int tmp = (int)ch.getLong("timeout", -1);
	        if(tmp > 0) {
	        	setParameter(ReaderParam.INV_READ_TIME, tmp);
	        }
		} catch (ParamException e) {
			e.printStackTrace();
		}
        minReads = ch.getInt("minReads", 3);
        maxReads = ch.getInt("maxReads", 120);
        // randomSize is clamped to 1..10, so 15 becomes 10 and 0 becomes 1.
        randomSize = ch.getInt("randomSize", 2);
        if(randomSize > 10) randomSize = 10;
        if(randomSize < 1) randomSize = 1;

        String s = ch.getString("locations", "default");
        // The comma-separated value, split by StringUtil.toList, replaces the initial empty list.
        if(s != null) locs = StringUtil.toList(s, ",");

        antennasNo = ch.getInt("antennasNo", 4);
        muxNo = ch.getInt("muxNo", 8);

        model = ch.getString("model", "simulator");
        version = ch.getString("version", "v");

        readDebug = ch.getBoolean("debug", false);
        enabled = ch.getBoolean("enabled", true);
        ch.getInt("fakeTagNo", 50);
        fakeTags = ch.getBoolean("fakeTags", false);
        generateNews = ch.getBoolean("generateNews", false);
        // The value is passed through MathUtil.limit with bounds 0 and 1, then stored as a float.
        readProbability = MathUtil.limit((float)ch.getDouble("readProbability", 1), 0, 1);
        powerStdDeviation = (float)ch.getDouble("powerStdDeviation", 4);
        
        // These assign the inherited TID settings: TID reading is off by default, with 64 bits.
        readTID = ch.getBoolean("readTID", false);
        tidBitLength = ch.getInt("tidBitLength", 64);
        
        // Unlike the timeout above, a rejected capability here aborts onInit, because it is
        // rethrown as an unchecked exception.
        try {
            setParameter(ReaderParam.RF_REGION, EpcGen2.REGION.ETSI, true);
            setParameter(ReaderParam.DATA_MODULE_BAUDRATE, 115200, true);
            setParameter(ReaderParam.RF_READ_POWER, new BigDecimal(25), true);
            setParameter(ReaderParam.RF_POWER_MIN, new BigDecimal(0), true);
            setParameter(ReaderParam.RF_POWER_MAX, new BigDecimal(30), true);
            setParameter(ReaderParam.RF_SENSITIVITY_MIN, new BigDecimal(-35), true);
            setParameter(ReaderParam.RF_SENSITIVITY_MAX, new BigDecimal(-85), true);

            setParameter(ReaderParam.DATA_GPO_NUMBER, 8, true);
            setParameter(ReaderParam.DATA_GPI_NUMBER, 8, true);
            setParameter(ReaderParam.DATA_GPIO_NUMBER, 16, true);
            
            setParameter(ReaderParam.RF_PORT_NUMBER, 8, true);
            // the ETSI channels (kHz) of its region
            setParameter(ReaderParam.RF_FREQ_TABLE, new int[] { 865700, 866300, 866900, 867500 }, true);
            setParameter(ReaderParam.GEN2_Q, EpcGen2.Q.Q_DYNAMIC, true);
            setParameter(ReaderParam.GEN2_BLF, EpcGen2.BLF.BLF250, true);
            setParameter(ReaderParam.GEN2_ENCODING, EpcGen2.ENCODING.M2, true);
            setParameter(ReaderParam.GEN2_TARI, EpcGen2.TARI.TARI12_5, true);
	        
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}

        layerNo = ch.getInt("layerNo", 16);

        epcs = ch.getString("epcs");

        // This is recreated on every onInit, so any previously recorded output states are dropped.
        lastGPO = new boolean[16];
        if(cronHandler == null) {
            cronHandler = CronManager.getGlobal().addSpecification("0,30 * * * *", this);
        }
    }

    @Override
    public String getID() {
        // The ID is built from whatever setIP stored; before any setIP, string concatenation gives
        // simulator-null.
        return "simulator-" + getIP();
    }
    
    protected void notifyParamChange(Param param) {

    }

    @Override
    public boolean init() {
        // init always succeeds because no device is contacted: only the status text and the
        // connected flag change, and finish clears the flag again.
        status = "Initialized";
        connected = true;
        return true;
    }

    public boolean isInited() {
        // This reports initialized even before init has run.
        return true;
    }

    @Override
    public void setIP(String ip) {
        this.ip = ip;
    }

    @Override
    public String getIP() {
        return ip;
    }

    public void setCycleDate(Date date) {
        this.cycleDate = date;
    }

    public void finish() {
        connected = false;
    }

    @Override
    public void setGPO(int line, boolean high) {
        log.debug("setGPO() line " + line + " value: " + high);
    }

    public void resetOutput() {
        log.info("resetOutput()");
    }

    /**
     * RF test modes (the EMC test): the carrier, reception only and a PRBS burst, at the frequency
     * set last, which must be one of RF_FREQ_TABLE. The simulator only logs them.
     */
    private int testFrequency;

    public void freq(int kHz) throws ParamException {
        // freq accepts only an exact member of the int[] stored under RF_FREQ_TABLE. With the
        // table from onInit, 866300 passes, while 866000 throws IllegalArgumentException and
        // leaves testFrequency unchanged.
        if (!Arrays.stream((int[]) getParameter(ReaderParam.RF_FREQ_TABLE)).anyMatch(f -> f == kHz))
            throw new IllegalArgumentException("Frequency not in RF_FREQ_TABLE: " + kHz);
        testFrequency = kHz;
        log.info("freq() " + kHz + " kHz");
    }

    public void cw(boolean on) {
        // This reports testFrequency, which stays 0 until freq has accepted a value; rx and prbs
        // do the same.
        log.info("cw() carrier " + (on ? "on at " + testFrequency + " kHz" : "off"));
    }

    public void rx(boolean on) {
        log.info("rx() reception only " + (on ? "on at " + testFrequency + " kHz" : "off"));
    }

    public void prbs(int ms) {
        log.info("prbs() " + ms + " ms at " + testFrequency + " kHz");
    }
    
    @Override
    public String getModel() {
        return this.model;
    }

    public static void main(String[] params) {
        // main logs 300 lines, each the text FF followed by the index 1..300 zero-padded by
        // StringUtil.zeroPadString to width 22.
        for(int i = 1; i <= 300; i++   ) {
            log.info("FF" + StringUtil.zeroPadString(Integer.toString(i), 22));
        }
    }

    /**
     * ReaderMux pairs a reader antenna port with a multiplexer port; equality, hashing and
     * ordering all use both fields.
     */
    static class ReaderMux {
        public int readerPort;
        public int muxPort;
        public ReaderMux(int antenna, int mux) {
            this.readerPort = antenna;
            this.muxPort = mux;
        }
        public int hashCode() {
            // Equal pairs hash alike, and pairs with muxPort in 0..63 get distinct codes: (1,5)
            // gives 69. Outside that range codes can coincide, since (1,0) and (0,64) both give
            // 64.
            return readerPort * 64 + muxPort;
        }
        public boolean equals(Object o) {
            if (o != null && o instanceof ReaderMux) { 
                ReaderMux other = (ReaderMux)o;
                if(other.readerPort == this.readerPort && other.muxPort == this.muxPort) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        /**
         * This orders by readerPort, then by muxPort, so (2,5) sorts before (2,7) and (3,0). A
         * null or non-ReaderMux argument compares as greater and returns 1. The class does not
         * declare Comparable, so sorted collections will not call this.
         */
        public int compareTo(Object o) {
            if (o == null || !(o instanceof ReaderMux)) { 
                return 1; 
            } else {
                ReaderMux other = (ReaderMux)o;
                if(other.readerPort == this.readerPort && other.muxPort == this.muxPort) {
                    return 0;
                } else {
                    if(other.readerPort > this.readerPort) {
                        return -1;
                    } else if(other.readerPort < this.readerPort) {
                        return 1;
                    } else {
                        if(this.muxPort > other.muxPort) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                }
            } 
        }
        public String toString() {
            // This renders as readerPort.muxPort, for example 2.5.
            return readerPort + "." + muxPort;
        }
    }

	/**
	 * All three power translations return null here, and power is read and written directly
	 * through the power field.
	 */
	protected BigDecimal translatePower(BigDecimal dbms) {
		return null;
	}
	
    @Override
	protected BigDecimal translatePowerToReader(BigDecimal dbms) {
		return null;
	}

	@Override
	protected BigDecimal translatePowerFromReader(BigDecimal dbms) {
		return null;
	}

	@Override
	public BigDecimal getPower() {
		return power;
	}

	@Override
	public void setPower(BigDecimal power) {
		this.power = power;
	}

	@Override
	protected boolean internalWriteEPC(byte[] epc, byte[] newEpc) {
		// Every write of a tag EPC fails with an unchecked exception, as internalWriteTagData does
		// for tag data.
		throw new RuntimeException();
	}

	@Override
	protected boolean internalWriteTagData(String epc, byte[] data) {
		throw new RuntimeException();
	}

	@Override
	public Object executeOp(Op op, TagFilter mask) throws RFIDReaderException {
		// executeOp logs the operation's class name, which needs a non-null op, and returns null
		// for any op; mask is not consulted.
		log.debug("executeOp: " + op.getClass().getName());
		
		return null;
	}

    @Override
    public byte[] readTagData(String tid) {
        return null;
    }

	public RFEngine getRFEngine() {
		// Each call builds a new anonymous engine with a fixed model and manufacturer string.
		return new RFEngine() {
			
			@Override
			public String getModel() {
				return "Virtual reader";
			}
			
			public String getManufacturer() {
				return "Welmevio Technologies SL";
			}
			
			
		};
	}
	
	/**
	 * The CronManager entry registered in onInit invokes this; it logs the current rate from the
	 * throughput counter that subclasses feed.
	 */
	public boolean callback(CronHandler cron) {
		
		log.info("Throughput " + throughput.getThroughput() + " tags/s");
		
		return false;
	}
}
