/*
 * Base class for RFID reader drivers. onInit loads configuration into fields and reader
 * parameters, init() starts an optional multiplexer and applies the stored readerParams, and
 * subclasses supply the device-specific writes through abstract hooks. writeEPC wraps those hooks
 * in a retry loop that steps the write power up through getNewWritePower. Calls that change RF
 * settings go through checkRFOff, which throws while isRFON is set. A Reporter scheduled on the
 * global cron manager logs the read rate from the processedReads counters and from the throughput
 * meter that onRead feeds.
 */
package com.welmevio.reader.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.mutil.MathUtil;
import com.welmevio.reader.context.ReaderContextExecute;
import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.op.RFIDOp;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.ControllableRFIDMux;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderCommand;
import com.welmevio.spec.reader.ReaderCommandResult;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.ReadTIDOp;
import com.welmevio.util.ArrayUtil;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.ThroughputX;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Implements RFIDDeviceCallback so that it can subscribe to a configured slave reader and count
 * that reader's reads through onRead.
 */
public abstract class RFIDReaderSupport extends ControllableRFIDDeviceSupport
		implements RFIDReader, RFIDDeviceCallback {
	
	protected ClassLog log = ClassLogFactory.getLog("[RFID_READER]");

	/**
	 * Optional multiplexer. init() initializes it only when it reports it is not yet inited.
	 */
	protected ControllableRFIDMux muxDevice;
	protected long muxMarginPeriod;
	protected int effectiveReaderPort;

	/**
	 * fromInt maps 1 to 4 onto the constants. Any other value, including the default 0 that onInit
	 * reads, falls back to LAST_SEEN. The declaration order does not follow the numbers: AVERAGE
	 * is 2 and LAST_SEEN is 3.
	 */
	protected enum TimeStampType {
		FIRST_SEEN(1), LAST_SEEN(3), AVERAGE(2), LOCAL(4);

		private int value;

		TimeStampType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static TimeStampType fromInt(int value) {
			if (value == 1)
				return FIRST_SEEN;
			else if (value == 2)
				return AVERAGE;
			else if (value == 3)
				return LAST_SEEN;
			else if (value == 4)
				return LOCAL;
			return LAST_SEEN;
		}
	}

	/**
	 * mustRemove, removeFromTagEPC, epcLength and truncateEPC drive parseEPC. With the default
	 * prefix "0x", mustRemove is true.
	 */
	protected boolean mustRemove = false;
	protected String removeFromTagEPC;
	private int epcLength;
	private boolean truncateEPC;

	protected int readTime;
	protected String model;
	protected String version;
	protected boolean debug;
	protected int readMaxRetries;
	protected EpcGen2Configuration params;
	protected TimeStampType timeStampType;

	protected int writeRetriesInSamePower;
	protected BigDecimal writeFailPowerStep;

	/**
	 * Reader parameters loaded from the "readerParams" map (in onInit or fromXMap). init() applies
	 * each entry through setParameter.
	 */
	protected Map<ReaderParam, Object> readerParams = new HashMap<ReaderParam, Object>();

	/**
	 * Last bit vector written by setGPO(int). While null, the next setGPO writes every line.
	 */
	protected boolean[] lastGPO = null;
	
	/**
	 * Both values are bit counts. getEffectiveOp divides them by 16 to get word counts for
	 * ReadTIDOp.
	 */
	protected int tidBitLength;
	protected int tidBitOffset;
	protected Op tagOp;
	protected boolean readTID;
	
	/**
	 * printInfoPeriod defaults to 3600000 ms in onInit.
	 */
	protected long lastPrintedInfo = System.currentTimeMillis();
	protected long printInfoPeriod;

	/**
	 * Holds the configured epcGen2 filter only when that filter is marked active.
	 */
	protected EpcGen2Configuration.Filter staticEPCGen2Filter = null;
	
	protected Integer muxPort = 0;
	protected Integer muxPort2 = 0;

	protected boolean debugPerformance;
	protected boolean debugTransport;

	protected static final String START_AUTONOMOUS_READING = "START_AUTONOMOUS_READING";
	protected static final String STOP_AUTONOMOUS_READING = "STOP_AUTONOMOUS_READING";
	protected static final String CLOSE_READER = "CLOSE_READER";

	protected String lastInternalCommand = "";
	protected boolean isRFON;
	protected String rfEngine;

	/**
	 * cronHandler stays non-null after the first onInit, so running onInit again does not register
	 * the reporter a second time.
	 */
	private Reporter reporter = new Reporter();
	private CronHandler cronHandler;

	/**
	 * Read counters summed and printed by Reporter. onInit zeroes every cell so that the
	 * statistics restart after re-initialization.
	 */
	protected long[][] processedReads = new long[32][17];
	
	/**
	 * Another reader taken from the "slave" key. onInit subscribes this instance to it, so its
	 * reads reach onRead and count toward throughput.
	 */
	protected RFIDReaderSupport slave;
	
	/**
	 * Effective operation to be executed on the tags
	 */
	protected Op effectiveTagOp;
	
	/**
	 * Each configuration key is read with a default. Several values are pushed into reader
	 * parameters, and any ParamException becomes a RuntimeException that aborts initialization.
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		printInfoPeriod = ch.getLong("printInfoPeriod", 3600000L);
		muxDevice = (ControllableRFIDMux) ch.getObject("muxDevice");
		muxMarginPeriod = ch.getLong("muxMarginPeriod", 10);
		effectiveReaderPort = ch.getInt("effectiveReaderPort", 1);
		readTime = ch.getInt("readTime", 1500);
		removeFromTagEPC = ch.getString("removeFromTagEPC", "0x");
		// False only when the key resolves to null. The default "0x" makes it true.
		mustRemove = removeFromTagEPC != null;

		epcLength = ch.getInt("epcLength", 24);
		truncateEPC = ch.getBoolean("truncateEPC", false);

		model = ch.getString("model");

		debugTransport = ch.getBoolean("debugTransport", false);
		debugPerformance = ch.getBoolean("debugPerformance", false);

		readTID = ch.getBoolean("readTID", false);
		// The TID bit settings are read only when readTID is set. Otherwise they keep their
		// current values until notifyParamChange or fromXMap changes them.
		if (readTID) {
			try {
				tidBitLength = ch.getInt("tidBitLength", 64);
				tidBitOffset = ch.getInt("tidBitOffset", 0);
				
				setParameter(ReaderParam.TAG_ID, Boolean.valueOf(true), true);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}
		}
		BigDecimal writePower = ch.getBigDecimal("writePower",
				new BigDecimal("28"));
		if (writePower != null) {
			try {
				setParameter(ReaderParam.RF_WRITE_POWER, writePower);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}
		}
		// The writePower variable is reused here, so from this point it holds the minimum write
		// power.
		writePower = ch.getBigDecimal("writePowerMin", new BigDecimal("25"));
		if (writePower != null) {
			try {
				setParameter(ReaderParam.RF_WRITE_POWER_MIN, writePower, true);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}
		}
		// RF_WRITE_RETRIES sets how many attempts writeEPC makes in total.
		int writeMaxRetries = ch.getInt("writeMaxRetries", 8);
		try {
			setParameter(ReaderParam.RF_WRITE_RETRIES, writeMaxRetries, true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		// With the defaults of 2 and 1, writeEPC raises the power by one step after every second
		// failed write.
		writeRetriesInSamePower = ch.getInt("writeRetriesInSamePower", 2);
		writeFailPowerStep = ch.getBigDecimal("writeFailPowerStep",
				new BigDecimal(1));
		readMaxRetries = ch.getInt("readMaxRetries", 5);
		readerParams = ReaderUtil
				.readReaderParams(ch.getMap("readerParams"));

		debug = ch.getBoolean("debug", false);
		try {
			if (log.isDebugEnabled()) {
				log.debug("onInit() read time: " + readTime);
				log.debug("onInit() read power: "
						+ getParameter(ReaderParam.RF_READ_POWER));
				log.debug("onInit() write power: " + writePower);
			}
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		// The map is turned into an EpcGen2Configuration by the global class factory. The
		// singulation and rfControl blocks are applied only when active, and each non-null field
		// in them is applied separately. The filter is always passed to GEN2_FILTER but is kept as
		// the static filter only when active.
		Map<String, Object> epcGen2 = ch.getMap("epcGen2");
		if (epcGen2 != null) {
			params = (EpcGen2Configuration) ClassFactoryManager.getGlobal()
					.getInstance(epcGen2);
			if (params != null) {
				try {
					if (params.singulation != null
							&& params.singulation.active) {
						if (params.singulation.session != null)
							setParameter(ReaderParam.GEN2_SESSION,
									params.singulation.session, true, false);
						if (params.singulation.target != null)
							setParameter(ReaderParam.GEN2_TARGET,
									params.singulation.target, true, false);
						if (params.singulation.q != null)
							setParameter(ReaderParam.GEN2_Q,
									params.singulation.q, true, false);
					}
					if (params.rfControl != null && params.rfControl.active) {
						if (params.rfControl.blf != null)
							setParameter(ReaderParam.GEN2_BLF,
									params.rfControl.blf, true, false);
						if (params.rfControl.encoding != null)
							setParameter(ReaderParam.GEN2_ENCODING,
									params.rfControl.encoding, true, false);
						if (params.rfControl.tari != null)
							setParameter(ReaderParam.GEN2_TARI,
									params.rfControl.tari, true, false);
					}
					if (params.filter != null) {
						setParameter(ReaderParam.GEN2_FILTER, params.filter, true, false);
						if (params.filter.active) {
							staticEPCGen2Filter = params.filter;
							if (debug)							
								log.info("Reader[" + ip +"] using static defined filter: " + params.filter);
						}
					}
				} catch (ParamException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		timeStampType = TimeStampType.fromInt(ch.getInt("timeStampType", 0));
		if (ch.existsKey("op"))
			tagOp = (Op)ch.getObject("op");
		dataInLed = ch.getInt("dataInLed", -1);
		dataInLedPeriod = ch.getInt("dataInLedPeriod", 1500);
		
		
		// The default spec fires at minutes 0, 10, 20, 30, 40 and 50 of every hour.
		String cronSpec = ch.getStringX(
				"cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");
		
		if (cronHandler == null)
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, reporter);

		
		slave = (RFIDReaderSupport)ch.getObject("slave");
		if (slave != null)
			slave.subscribe(this);
		
		for (int i=0,n=processedReads.length; i < n;i++) {
			for (int j=0,l=processedReads[i].length; j<l; j++) {
				processedReads[i][j] = 0;
			}
		}
	}

	@Override
	public void callback(Event event) {
	}

	/**
	 * Each read reported by a subscribed reader adds one hit to throughput, whose rate Reporter
	 * logs.
	 */
	@Override
	public void onRead(RFIDReader reader, TagDataX data) {
		throughput.hit(1);
	}
	
	protected abstract BigDecimal translatePowerToReader(BigDecimal power);

	protected abstract BigDecimal translatePowerFromReader(BigDecimal power);

	/**
	 * Returns true when the write succeeds. writeEPC retries on false.
	 */
	protected abstract boolean internalWriteEPC(byte[] oldEpc, byte[] newEpc)
			throws ParamException;

	protected abstract boolean internalWriteTagData(String t, byte[] data);

	/**
	 * Returns false when super.init() or the mux init fails. Any exception, including one from
	 * applying a stored parameter, is printed and turned into false instead of being rethrown.
	 */
	@Override
	public boolean init() throws Exception {
		try {
			if (!super.init())
				return false;
			if (muxDevice != null && !muxDevice.isInited())
				if (!muxDevice.init())
					return false;

			for (ReaderParam p : readerParams.keySet()) {
				setParameter(p, readerParams.get(p));
			}
			
			return true;
		} catch (Exception e) {
			log.error("init() unable to init mux decive.");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * By default no filters. Subclasses override this to report their own.
	 */
	protected Collection<? extends EpcGen2Configuration.Filter> getReaderFilters() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Runs as a write inside ReaderContextExecute and is refused while RF is on. VERIFIED_OK means
	 * the new EPC was then read back, OP_OK means it was written but not confirmed, and OP_ERROR
	 * means every attempt failed.
	 */
	public WriteOpReturn writeEPC(final byte[] oldEpc, final byte[] newEpc)
			throws RFIDReaderException {
		checkRFOff();
		return (WriteOpReturn) new ReaderContextExecute(this) {
			@Override
			protected Object runWrite(RFIDReader reader)
					throws RFIDReaderException {
				try {

					Integer tries = (Integer) getParameter(ReaderParam.RF_WRITE_RETRIES);
					if (tries == null)
						tries = 2;
					int counter = 1;

					// The post-decrement runs the body exactly tries times. Trace with 8 tries and
					// writeRetriesInSamePower 2: counter goes 1, 2, 1, 2 and so on, so the power
					// rises after failures 2, 4, 6 and 8.
					while (tries-- > 0) {
						if (internalWriteEPC(oldEpc, newEpc)) {
							// In this class readEPC throws UnsupportedOperationException, so a
							// subclass that uses writeEPC must override it.
							if (readEPC(newEpc)) {
								return WriteOpReturn.VERIFIED_OK;
							} else {
								return WriteOpReturn.OP_OK;
							}
						}
						// After writeRetriesInSamePower failed writes the power steps up.
						if (counter++ == writeRetriesInSamePower) {
							BigDecimal w = getNewWritePower();
							setPower(w);
							counter = 1;
						}
					}
					return WriteOpReturn.OP_ERROR;
				} catch (ParamException e) {
					throw new RFIDReaderException("Error getting parameters", 0, e);
				}
			}
		}.startWrite();
	}

	public byte[] readTagData(String epc) {
		throw new UnsupportedOperationException();
	}

	public boolean readEPC(byte[] hexEPC) throws RFIDReaderException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Serialized with other writes through ReaderContextExecute. The Boolean result comes straight
	 * from internalWriteTagData.
	 */
	public boolean writeTagData(final String epc, final byte[] data)
			throws RFIDReaderException {
		checkRFOff();

		return (Boolean) new ReaderContextExecute(this) {
			@Override
			protected Object runWrite(RFIDReader mutex) {
				return internalWriteTagData(epc, data);
			}
		}.startWrite();
	}

	@Override
	public BigDecimal getWritePower() {
		checkRFOff();
		try {
			return (BigDecimal) getParameter(ReaderParam.RF_WRITE_POWER);
		} catch (ParamException e) {
			log.error("", e);
			return null;
		}
	}
	
	public void setWritePower(BigDecimal power) {
		checkRFOff();

		try {
			setParameter(ReaderParam.RF_WRITE_POWER, power);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}

	public ReaderCommandResult executeCommand(ReaderCommand command) {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	@Override
	public boolean startReading() throws Exception {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public void stopReading() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	/**
	 * Upper-cases first, so the prefix test ignores case. Example with the defaults plus
	 * truncateEPC true: "0xe2801160...", 30 characters long, becomes "E2801160..." cut to 24
	 * characters.
	 */
	protected String parseEPC(String s) {
		String epc = s.toUpperCase();
		if (mustRemove && epc.startsWith(removeFromTagEPC.toUpperCase()))
			epc = epc.substring(removeFromTagEPC.length());
		if (truncateEPC)
			if (epc.length() > epcLength)
				epc = epc.substring(0, epcLength);
		return epc;
	}
	
	protected static enum PerformanceMode {NORMAL, REDUCED, MAX_REDUCED, DATA_LOST};
	protected PerformanceMode pMode = PerformanceMode.NORMAL;

	/**
	 * Fed by onRead and read by Reporter for the instant rate.
	 */
	protected ThroughputX throughput = ThroughputX.getThroughput(5000);

	public void setGPO(int output) throws RFIDReaderException {

		Integer gpoNumber;
		try {
			gpoNumber = (Integer) getParameter(ReaderParam.DATA_GPO_NUMBER);
		} catch (ParamException e) {
			throw new RFIDReaderException("", 0, e);
		}
		
		if (gpoNumber == null)
			throw new RFIDReaderException("REQUIRED_PARAM_NOT_FOUND " + ReaderParam.DATA_GPO_NUMBER);
		
		boolean[] bb = parseBits(output, gpoNumber);
		int line = 1;
		for (boolean b : bb) {
			if (lastGPO == null || lastGPO.length < line)
				setGPO(line, b);
			else if (lastGPO[line - 1] != b){
				setGPO(line, b);
			}
			line++;
		}
		lastGPO = bb;
	}
	
	@Override
	public boolean[] getGPO() throws RFIDReaderException {
		return lastGPO;
	}
	
	public boolean getGPI(int line) throws RFIDReaderException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public ControllableRFIDMux getMux() {
		return muxDevice;
	}

	public void setMux(ControllableRFIDMux mux) {
		this.muxDevice = mux;
	}

	@Override
	public int poll(List<TagDataX> tags) throws Exception {
		return (Integer) AssertUtil.notImplemented();
	}

	@Override
	public String getModel() {
		return model;
	}

	/**
	 * Refused while RF is on. Null arguments are skipped, but Q is always applied. The hooks run
	 * in the order encoding, tari, BLF, Q. They do nothing here until a subclass overrides them.
	 */
	public void configureGen2(EpcGen2.BLF blf, EpcGen2.ENCODING enc,
			EpcGen2.TARI tari, int q) throws Exception {
		checkRFOff();
		
		if (enc != null)
			configureGen2Encoding(enc);
		if (tari != null)
			configureGen2tari(tari);
		if (blf != null)
			configureGen2BLF(blf);
		configureGen2Q(q);
	}

	protected void configureGen2Q(int q) throws Exception {

	}

	protected void configureGen2Encoding(EpcGen2.ENCODING enc) throws Exception {

	}

	protected void configureGen2BLF(EpcGen2.BLF blf) throws Exception {

	}

	protected void configureGen2tari(EpcGen2.TARI tari) throws Exception {
	}

	/**
	 * Adds writeFailPowerStep to the current power. If the sum passes RF_POWER_MAX, it wraps back
	 * to RF_WRITE_POWER_MIN. Example with step 1, max 30 and minimum 25: 29 gives 30, and 30 gives
	 * 25. getWritePower also calls checkRFOff.
	 */
	protected BigDecimal getNewWritePower() {
		try {
			BigDecimal max = (BigDecimal) getParameter(ReaderParam.RF_POWER_MAX);
			// With no read power known, the power rises from the write power.
			BigDecimal tmp = (currentPower != null ? currentPower : getWritePower()).add(writeFailPowerStep);
			if (tmp.compareTo(max) <= 0) {
				return tmp;
			} else {
				return (BigDecimal) getParameter(ReaderParam.RF_WRITE_POWER_MIN);
			}
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Least significant bit first: output 6 with 3 lines gives [false,true,true]. Java masks an
	 * int shift distance to five bits, so with more than 32 lines the entries repeat from bit 0.
	 */
	protected boolean[] parseBits(int output, int gpoNumber) {
		boolean[] bits = new boolean[gpoNumber];
		for (int i = 0; i < gpoNumber; i++) {
			bits[i] = ((output >> i) & 1) == 1;
		}
		return bits;
	}
	
	@Override
	public Object executeOp(Op op, TagFilter filter) throws RFIDReaderException {
		checkRFOff();
		try {
			log.info("GEN2.Select: " + getParameter(ReaderParam.GEN2_FILTER));
			log.info("Operation antenna: " + getParameter(ReaderParam.TAG_OP_ANTENNA));
		} catch (ParamException e) {
			e.printStackTrace();
		}
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		
		XMLMarshallableUtil.setString(m, "model", getModel());
		XMLMarshallableUtil.setBoolean(m, "readTID", readTID);
		XMLMarshallableUtil.setInt(m, "tidBitLength", tidBitLength);
		XMLMarshallableUtil.setInt(m, "tidBitOffset", tidBitOffset);
		
		if (readerParams.size() > 0)
			try {
				Map mm = ParamUtil.toNiceXML(ReaderParam.class, readerParams);
				m.put("readerParams", mm);
			} catch (ParamException e) {
				e.printStackTrace();
			}

		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		
		model = XMLMarshallableUtil.getString(m,  "model");
		readTID = XMLMarshallableUtil.getBoolean(m,  "readTID", false);
		tidBitOffset = XMLMarshallableUtil.getInt(m,  "tidBitOffset", 0);
		tidBitLength = XMLMarshallableUtil.getInt(m,  "tidBitLength", 64);
		
		readerParams = ReaderUtil.readReaderParams(m.get("readerParams"));
	}
	
	@Override
	protected void notifyParamChange(ReaderParam param, boolean privileged) {
		try {
			if (ReaderParam.TAG_ID.equals(param))
				readTID = ObjectHelper.figureOutBoolean(getParameter(ReaderParam.TAG_ID), false, false);
			else if (ReaderParam.TAG_ID_LENGTH.equals(param))
				tidBitLength = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_ID_LENGTH), 64, false);
			else if (ReaderParam.TAG_ID_OFFSET.equals(param))
				tidBitOffset = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_ID_OFFSET), 0, false);
		} catch (Exception e) {
			log.error("Reader[" + ip+"] Error handling parameter[" + param + "] " + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("", e);
		}
	}
	
	/**
	 * An operation set in the TAG_OP parameter wins over readTID. When both are present, the
	 * warning is logged at most once every 600000 ms. Otherwise a new ReadTIDOp is built on each
	 * call from the bit settings, for example 64 bits at offset 0 gives word count 4 and word
	 * offset 0. If neither applies, the result is null, except after a ParamException, when the
	 * previous value is returned.
	 */
	protected Op getEffectiveOp() {
		try {
			effectiveTagOp = (RFIDOp)getParameter(ReaderParam.TAG_OP);
		} catch (ParamException e) {
			log.error("", e);
		}

		if (effectiveTagOp != null) {
			if (readTID)
				if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "TAGOPEXISTS", 600000))
					log.warn("Tag operation defined in reader parameter, TID op also defined. Using context operation.");
			return effectiveTagOp;
		} else if (readTID) {
			effectiveTagOp = new ReadTIDOp((byte)(tidBitLength/16), (byte)(tidBitOffset/16), 0);
		}
		return effectiveTagOp;
	}
	

	@Override
	public boolean isInAutonomousMode() {
		return false;
	}

	@Override
	public String getID() {
		return getIP();
	}

	@Override
	public Object[] getParameterOptions(Param param) {
		try {
			if (ReaderParam.RF_WRITE_RETRIES.equals(param))
				return new Object[] {1,2,3,4,5,6,7,8,9,10};
			else if (ReaderParam.RF_READ_POWER.equals(param) ||
					 ReaderParam.RF_WRITE_POWER.equals(param)) {
				List<BigDecimal> l = new ArrayList();
				
				BigDecimal step = new BigDecimal("0.5");
				BigDecimal min = (BigDecimal) getParameter(ReaderParam.RF_POWER_MIN);
				BigDecimal max = (BigDecimal) getParameter(ReaderParam.RF_POWER_MAX);
				
				BigDecimal current = min;
				while (current.compareTo(max) <= 0) {
					l.add(current);
					current = current.add(step);
				}
				return l.toArray();
			} else if (ReaderParam.RF_SENSITIVITY.equals(param)) {
				List<BigDecimal> l = new ArrayList();
				
				BigDecimal step = new BigDecimal("0.5");
				BigDecimal min = (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY_MAX);
				BigDecimal max = (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY_MIN);
				
				BigDecimal current = min;
				while (current.compareTo(max) <= 0) {
					l.add(current);
					current = current.add(step);
				}
				return l.toArray();			
			}
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		return super.getParameterOptions(param);
	}

	public void reset() {
		
	}
	
	/**
	 * Caches built by the updateTemporalSensibility methods. Integer.MIN_VALUE marks "no
	 * threshold", which lets every value pass.
	 */
	protected int tmpSensitivity;
	protected int[][] tmpSensitivityPort;
	protected int[][] tmpSensitivityPortForSequential;
	
	/**
	 * Uses the port's own threshold when one is set, and tmpSensitivity otherwise. Example: port 2
	 * with threshold -650 accepts cdbm -600 and rejects -700. Needs updateTemporalSensibility to
	 * have run first. An index error is logged and the read is accepted.
	 */
	public boolean isInSensitivityRange(int port, int cdbm) {
		try {
			for(int i = 0; i < tmpSensitivityPort.length; i++) {
				if(tmpSensitivityPort[i][0] == port && tmpSensitivityPort[i][1] > Integer.MIN_VALUE) {
					return cdbm >= tmpSensitivityPort[i][1];
				}
			}
			return cdbm >= tmpSensitivity;
		} catch(ArrayIndexOutOfBoundsException e) {
			this.log.info("ArrayIndexOutOfBoundsException port: " + port);
		}
		return true;
	}
	
	/**
	 * A row matches only when its port and both mux values are equal to the arguments and it
	 * carries a threshold. The first such row decides, and otherwise the global tmpSensitivity
	 * applies. Needs updateTemporalSensibilityForSequential to have run first.
	 */
	public boolean isInSensitivityRangeForSequential(int port, int mux1, int mux2, int cdbm) {
		try {
			int portSens = Integer.MIN_VALUE;
			for(int i = 0; i < tmpSensitivityPortForSequential.length; i++) {
				if(tmpSensitivityPortForSequential[i][0] == port &&
						tmpSensitivityPortForSequential[i][1] == mux1 &&
						tmpSensitivityPortForSequential[i][2] == mux2 &&
						tmpSensitivityPortForSequential[i][3] > Integer.MIN_VALUE) {
					return cdbm >= tmpSensitivityPortForSequential[i][3];
				}
			}
			if(portSens <= Integer.MIN_VALUE) {
				return cdbm >= tmpSensitivity;
			}
			return cdbm >= portSens;
		} catch(ArrayIndexOutOfBoundsException e) {
			this.log.info("ArrayIndexOutOfBoundsException port: " + port);
		}
		return true;
	}

	/**
	 * Builds one row per port as [port, threshold], with every threshold starting at
	 * Integer.MIN_VALUE. From each RF_ANTENNA_READ_SENS row only column 0 (the port) and column 3
	 * (the threshold) are used here, and the first matching row wins. Example: 4 ports and a map
	 * of {{2,0,0,-650}} give {{1,MIN},{2,-650},{3,MIN},{4,MIN}}. A ParamException is reported only
	 * when debug logging is on.
	 */
	protected void updateTemporalSensibility(boolean print) {
		BigDecimal tmp = null;
		try {
			tmp = (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY);
			if(tmp != null) {
				this.tmpSensitivity = tmp.intValue();
			} else {
				this.tmpSensitivity = Integer.MIN_VALUE;
			}
			int[][] sensMap = (int[][]) getParameter(ReaderParam.RF_ANTENNA_READ_SENS);
			int ports = (Integer) getParameter(ReaderParam.RF_PORT_NUMBER);
			
			this.tmpSensitivityPort = new int[ports][2];
			for(int i = 0; i < this.tmpSensitivityPort.length; i++) {
				this.tmpSensitivityPort[i][0] = i + 1; //ports begin at 1
				this.tmpSensitivityPort[i][1] = Integer.MIN_VALUE;
			}
			if(sensMap != null && sensMap.length > 0) {
				for(int i = 0; i < tmpSensitivityPort.length; i++){
					for(int j = 0; j < sensMap.length; j++){
						int port = sensMap[j][0];
						if(port == tmpSensitivityPort[i][0]) {
							tmpSensitivityPort[i][1] = sensMap[j][3];
							break;
						}
					}
				}
			}
			if(print) {
				log.info(printAntennaSensMap(tmpSensitivityPort));
			}
		} catch(ParamException e) {
			if(this.log.isDebugEnabled()) {
				this.log.warn("", e);
			}
		}
	}
	
	/**
	 * Copies every RF_ANTENNA_READ_SENS row whole, since columns 1 and 2 are matched against mux1
	 * and mux2 later. A null map leaves an empty array, so only the global threshold applies.
	 */
	protected void updateTemporalSensibilityForSequential(boolean print) {
		BigDecimal tmp = null;
		try {
			tmp = (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY);
			if(tmp != null) {
				this.tmpSensitivity = tmp.intValue();
			} else {
				this.tmpSensitivity = Integer.MIN_VALUE;
			}
			int[][] sensMap = (int[][]) getParameter(ReaderParam.RF_ANTENNA_READ_SENS);
			
			tmpSensitivityPortForSequential = new int[sensMap != null ? sensMap.length : 0][4];
			if(sensMap != null && sensMap.length > 0) {
				for(int j = 0; j < sensMap.length; j++){
					tmpSensitivityPortForSequential[j][0] = sensMap[j][0];
		    		tmpSensitivityPortForSequential[j][1] = sensMap[j][1];
		    		tmpSensitivityPortForSequential[j][2] = sensMap[j][2];
		    		tmpSensitivityPortForSequential[j][3] = sensMap[j][3];
		    	}
			}
			if(print) {
				log.info(printAntennaSensMap(tmpSensitivityPortForSequential));
			}
		} catch(ParamException e) {
			if(this.log.isDebugEnabled()) {
				this.log.warn("", e);
			}
		}
	}
	
	/**
	 * Copies in place, so lastGPO must already exist and be at least as long as gpo.
	 */
	protected void updateLastGPO(boolean[] gpo) {
		for (int i = 0; i < gpo.length; i++) {
			 this.lastGPO[i] = gpo[i];
		}
	}
	
	/**
	 * Returns null for a null or empty map. Each row is printed as {port,power}.
	 */
	protected String printAntennaPowerMap(int[][] antennaPowerPerPort) {
		if(antennaPowerPerPort != null && antennaPowerPerPort.length > 0) {
			StringBuffer sb = new StringBuffer("Reader[" + ip + "] RF power per port[");
			for(int i = 0; i < antennaPowerPerPort.length; i++) {
				sb.append("{" + antennaPowerPerPort[i][0] + "," + antennaPowerPerPort[i][1] + "}");
			}
			sb.append("]");
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Ports without a threshold are left out, so the result may be just the header and "[]".
	 */
	protected String printAntennaSensMap(int[][] antennaSensPerPort) {
		if(antennaSensPerPort != null && antennaSensPerPort.length > 0) {
			StringBuffer sb = new StringBuffer("Reader[" + ip + "] RF sens per port[");
			for(int i = 0; i < antennaSensPerPort.length; i++) {
				if (antennaSensPerPort[i][1] != Integer.MIN_VALUE)
					sb.append("{" + antennaSensPerPort[i][0] + "," + antennaSensPerPort[i][1] + "}");
			}
			sb.append("]");
			return sb.toString();
		}
		return null;
	}

	/**
	 * Writes firmware, RF and per-port power lines at info level. The baudrate is logged only at
	 * debug level, and a failure reading it is printed without stopping the method.
	 */
	protected void printReaderConfig(int gpoNumber, int gpiNumber,
			int[][] antennaPowerPerPort, 
			Object region, Object readPower, Object session, Object target, Object q, Object tari, Object encoding, Object blf)
			throws RFIDReaderException {
		StringBuffer sb = new StringBuffer("Reader[" + ip + "] Firmware["); 
		sb.append("version: " + fVersion.getVersion() + " - ");
		sb.append("GPO: " + gpoNumber + " lines, GPI: " + gpiNumber + " lines]");
		log.info(sb.toString());
		
		sb = new StringBuffer("Reader[" + ip + "] RF config["); 
		sb.append("Region: " + region + ", ");
		sb.append("Power: " + readPower + ", ");
		sb.append("Session: " + session + ", ");
		sb.append("Target: " + target + ",");
		sb.append("Q: " + q + ", ");
		sb.append("Tari: " + tari + ", ");
		sb.append("Encoding: " + encoding + ", ");
		sb.append("BLF: " + blf + "]");
		log.info(sb.toString());
		
		if(antennaPowerPerPort != null && antennaPowerPerPort.length > 0) {
			sb = new StringBuffer("Reader[" + ip + "] RF power per port[");
			for(int i = 0; i < antennaPowerPerPort.length; i++) {
				sb.append("{" + antennaPowerPerPort[i][0] + "," + antennaPowerPerPort[i][1] + "}");
			}
			sb.append("]");
			log.info(sb.toString());
		}
		Integer baudrate;
		try {
			baudrate = (Integer) getParameter(ReaderParam.DATA_MODULE_BAUDRATE);
			if (baudrate != null) {
				sb = new StringBuffer("Reader[" + ip + "] config[");
				sb.append("baudrate: " + baudrate + "]");
				if	(log.isDebugEnabled())
					log.debug(sb.toString());
			}
		} catch (ParamException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Guard at the start of calls that change write or Gen2 settings. Callers get a
	 * RuntimeException "RF_IS_ON" while RF is on.
	 */
	protected void checkRFOff() {
		if (isRFON)
			throw new RuntimeException("RF_IS_ON");
	}
	
	/**
	 * Loaded in onInit with defaults -1 and 1500.
	 */
	protected int dataInLed;
	protected long dataInLedPeriod;

	/**
	 * Logs only when the summed count has changed since the last log. The average is the new reads
	 * times 1e9 divided by the nanoseconds since the last logged change; for example, 1200 reads
	 * over 600 s (6e11 ns) give 2 tags/s. lastTotalChecked moves only when a line is logged, so
	 * quiet periods are folded into the next average.
	 */
	private class Reporter implements CronCallback {
		private long lastTotalReads = 0;
		private long lastTotalChecked = System.nanoTime();

		public boolean callback(CronHandler handler) {
			long total = ArrayUtil.sum(processedReads);
			if (total != lastTotalReads) {
				long now = System.nanoTime();
				log.info("[STATS] instant throughput "
						+ MathUtil.roundTwoDecimals(throughput.getThroughput()) 
						+ " tags/s (avg " + ((total - lastTotalReads)
								* 1000000000L / (now - lastTotalChecked)) + " tags/s). Total: " + total + " Antennas: " + ArrayUtil.print(processedReads));
				lastTotalReads = total;
				lastTotalChecked = now;
			}
			return true;
		}
	}
	
	protected String getRFEngineModel() {
		return rfEngine;
	}
	
	@Override
	public String toString() {
		return this.getModel();
	}
	
}
