package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.reader.impl.RFIDReaderSupport;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.filter.EPCBasedTagFilter;
import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.RFEngine;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.NXP_EASAlarm;
import com.welmevio.spec.reader.op.NXP_EASChange;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ReaderUtil;
import com.thingmagic.Gen2;
import com.thingmagic.ReadExceptionListener;
import com.thingmagic.ReadListener;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SerialReader;
import com.thingmagic.SimpleReadPlan;
import com.thingmagic.TagProtocol;
import com.thingmagic.TagReadData;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ExceptionUtil;
import net.ihg.util.ObjectHelper;

/**
 * Base of the readers built on a ThingMagic module (Mercury API). init() creates the internal
 * reader from getInternalReader(), connects, aligns the baud rate and sets up the GPIO lines;
 * startReading() runs the module's continuous inventory on the configured antennas and hands
 * every tag read to the subscribers; poll() runs one timed inventory. Power is given to the module
 * in centi-dBm.
 */
public abstract class ThingMagicOEM extends RFIDReaderSupport implements ReadListener, ReadExceptionListener {

	/** The Mercury API reader of the module. */
	protected Reader internal;

	/** Antenna ports of the module. */
	protected int portNumber;
	protected int gpoNumber;
	protected int gpiNumber;
	/** Older module firmware: GPIO lines are shared with the ports (see the subclasses). */
	protected boolean compatMode;

	protected boolean inited;
	protected boolean autonomous;

	private final TagDataXBuilder builder = new TagDataXBuilder();

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		portNumber = ch.getInt("portNumber", 4);
		gpoNumber = ch.getInt("gpoNumber", 4);
		gpiNumber = ch.getInt("gpiNumber", 4);
		compatMode = ch.getBoolean("compatMode", false);
		try {
			setParameter(ReaderParam.RF_PORT_NUMBER, portNumber, true);
			setParameter(ReaderParam.DATA_GPO_NUMBER, gpoNumber, true);
			setParameter(ReaderParam.DATA_GPI_NUMBER, gpiNumber, true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}

	/** Creates the Mercury API reader for this module's address. */
	protected abstract Reader getInternalReader() throws ReaderException;

	/** Sets module and host to the configured baud rate; false when that fails. */
	protected abstract boolean changeBaudRate() throws ReaderException;

	/** Configures the GPIO lines of the module. */
	protected abstract void initGPIO() throws ReaderException;

	public Reader getInternal() {
		return internal;
	}

	public boolean isInited() {
		return inited;
	}

	@Override
	public synchronized boolean init() throws Exception {
		if (!super.init())
			return false;
		if (inited)
			return true;
		try {
			if (internal == null) {
				internal = getInternalReader();
				internal.addReadListener(this);
				internal.addReadExceptionListener(this);
				if (debugTransport)
					internal.addTransportListener(SerialReader.simpleTransportListener);
			}
			internal.connect();
			if (!changeBaudRate())
				log.warn("Reader[" + ip + "] keeps its baud rate.");
			internal.paramSet("/reader/tagop/protocol", TagProtocol.GEN2);
			if (lastGPO == null || lastGPO.length != Math.max(gpoNumber, 0))
				lastGPO = new boolean[Math.max(gpoNumber, 0)];
			initGPIO();
			inited = true;
			if (debug)
				log.info("Reader[" + ip + "] connected.");
		} catch (Exception e) {
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_READER_ERROR,
					"Error starting reader at ip " + getIP() + ". Message: " + ThingMagicUtil.getHumanErrorDescription(e)), 0L);
			log.error("Exception(" + e.getMessage() + ") during init process at direction " + ip);
			if (internal != null) {
				internal.destroy();
				internal = null;
			}
			throw e;
		}
		return inited;
	}

	/** Inits the reader when it is not; an IOException behind a failure is thrown as it is. */
	protected void makeSureIsInited() throws Exception {
		if (!isInited()) {
			try {
				init();
			} catch (Exception e) {
				IOException ioex = ExceptionUtil.getCause(e, IOException.class);
				if (ioex != null)
					throw ioex;
				throw new RuntimeException("Reader[" + getModel() + "] at ip: " + ip + " not inited properly: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized boolean close() {
		stopReading();
		inited = false;
		if (internal != null) {
			internal.destroy();
			internal = null;
			lastInternalCommand = CLOSE_READER;
		}
		return super.close();
	}

	private int[] getAntennas() throws Exception {
		int[] antennas = (int[]) getParameter(ReaderParam.INV_ANTENNAS);
		if (antennas == null || antennas.length == 0)
			throw new Exception(ReaderUtil.NO_ANTENNA_CONFIGURED);
		return antennas;
	}

	@Override
	public synchronized boolean startReading() throws Exception {
		makeSureIsInited();
		if (autonomous)
			return true;
		muxPort = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX1), 0);
		muxPort2 = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX2), 0);
		internal.paramSet("/reader/read/plan", new SimpleReadPlan(getAntennas(), TagProtocol.GEN2, null, null, 100));
		internal.startReading();
		lastInternalCommand = START_AUTONOMOUS_READING;
		autonomous = true;
		return true;
	}

	@Override
	public synchronized void stopReading() {
		if (!inited || !autonomous)
			return;
		lastInternalCommand = STOP_AUTONOMOUS_READING;
		internal.stopReading();
		autonomous = false;
	}

	@Override
	public boolean isInAutonomousMode() {
		return autonomous;
	}

	/** One inventory of readTime ms on the configured antennas; the reads are added to tags. */
	@Override
	public int poll(List<TagDataX> tags) throws Exception {
		makeSureIsInited();
		internal.paramSet("/reader/read/plan", new SimpleReadPlan(getAntennas(), TagProtocol.GEN2, null, null, 100));
		TagReadData[] reads = internal.read(readTime > 0 ? readTime : 500);
		for (TagReadData t : reads) {
			tags.add(toTagDataX(t));
		}
		return reads.length;
	}

	private synchronized TagDataX toTagDataX(TagReadData t) throws TagDataException {
		builder.reset();
		builder.setAntenna(t.antenna);
		builder.setMux1((byte) (muxPort == null ? 0 : muxPort.intValue()));
		builder.setMux2((byte) (muxPort2 == null ? 0 : muxPort2.intValue()));
		builder.setRSSI((short) t.rssi);
		builder.setTimestamp(System.currentTimeMillis());
		builder.setAsynch(autonomous);
		builder.setEPC(t.getTag().epc);
		return builder.load(new DefaultTagDataX());
	}

	/** A tag read by the continuous inventory goes to every subscriber. */
	public void tagRead(Reader r, TagReadData t) {
		TagDataX data;
		try {
			data = toTagDataX(t);
		} catch (TagDataException e) {
			log.error("Reader[" + ip + "] tag read dropped: " + e.getMessage());
			return;
		}
		if (debug)
			log.info("tagRead() " + t + " [" + muxPort + "," + muxPort2 + "]");
		for (RFIDDeviceCallback sub : getSubscribersScreenshot()) {
			sub.onRead(this, data);
		}
		throughput.hit(1);
	}

	public void tagReadException(Reader r, ReaderException re) {
		String msg = ThingMagicUtil.getHumanErrorDescription(re);
		log.error("Reader[" + ip + "] read error: " + msg);
		AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_RUNTIME_ERROR,
				"Reader[" + getIP() + "] runtime error: " + msg), 0L);
	}

	@Override
	public void setGPO(int line, boolean high) throws RFIDReaderException {
		try {
			makeSureIsInited();
			internal.gpoSet(new Reader.GpioPin[] {new Reader.GpioPin(line, getGPIO(line, high))});
			if (lastGPO != null && line >= 1 && line <= lastGPO.length)
				lastGPO[line - 1] = high;
		} catch (RFIDReaderException e) {
			throw e;
		} catch (Exception e) {
			throw new RFIDReaderException(ThingMagicUtil.getHumanErrorDescription(e), e);
		}
	}

	@Override
	public boolean getGPI(int line) throws RFIDReaderException {
		try {
			makeSureIsInited();
			for (Reader.GpioPin pin : internal.gpiGet()) {
				if (pin.id == line)
					return getGPIO(line, pin.high);
			}
		} catch (Exception e) {
			throw new RFIDReaderException(ThingMagicUtil.getHumanErrorDescription(e), e);
		}
		throw new RFIDReaderException("INVALID_GPI_NUMBER " + line);
	}

	/** All GPO lines as pins, from the given levels. */
	protected Reader.GpioPin[] getInternalGPO(boolean[] lastGPO) {
		Reader.GpioPin[] pins = new Reader.GpioPin[lastGPO.length];
		for (int i = 0; i < lastGPO.length; i++) {
			pins[i] = new Reader.GpioPin(i + 1, getGPIO(i + 1, lastGPO[i]));
		}
		return pins;
	}

	/** Lines 1 to n, as the module's GPIO lists take them. */
	protected int[] prepareIntArray(int n) {
		int[] ret = new int[Math.max(n, 0)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = i + 1;
		}
		return ret;
	}

	/**
	 * The GPO levels that select the mux ports: the two low bits of muxPort on lines 1 and 2 and
	 * those of muxPort2 on lines 3 and 4. Port 3 and port2 0 give {high, high, low, low}.
	 */
	protected Reader.GpioPin[] gpioFromMuxPort(int muxPort, int muxPort2) {
		return new Reader.GpioPin[] {
			new Reader.GpioPin(1, (muxPort & 1) == 1),
			new Reader.GpioPin(2, (muxPort >> 1 & 1) == 1),
			new Reader.GpioPin(3, (muxPort2 & 1) == 1),
			new Reader.GpioPin(4, (muxPort2 >> 1 & 1) == 1)
		};
	}

	/** The pins with the line inversion of the board applied, as they are driven. */
	protected Reader.GpioPin[] getEffectiveGpio(Reader.GpioPin[] pins) {
		if (pins == null)
			return null;
		Reader.GpioPin[] ret = new Reader.GpioPin[pins.length];
		for (int i = 0; i < pins.length; i++) {
			ret[i] = new Reader.GpioPin(pins[i].id, getGPIO(pins[i].id, pins[i].high));
		}
		return ret;
	}

	/** Records the levels of the pins as the last GPO state. */
	protected void updateLastGPO(Reader.GpioPin[] pins) {
		if (pins == null || lastGPO == null)
			return;
		for (Reader.GpioPin pin : pins) {
			if (pin.id >= 1 && pin.id <= lastGPO.length)
				lastGPO[pin.id - 1] = pin.high;
		}
	}

	/** Selects the mux ports through the module's GPO lines. */
	public void initMux(int muxPort, int muxPort2, boolean force) throws ReaderException {
		if (muxDevice != null)
			throw new RuntimeException("Cannot command active mux!!!");
		if (force || muxPort > 0 || muxPort2 > 0) {
			Reader.GpioPin[] gpo = gpioFromMuxPort(muxPort, muxPort2);
			internal.gpoSet(getEffectiveGpio(gpo));
			updateLastGPO(gpo);
			this.muxPort = muxPort;
			this.muxPort2 = muxPort2;
		}
	}

	/** Logs the module's configuration: model, firmware, region, read power and power per port (cdBm). */
	public void printReaderConfig() throws RFIDReaderException {
		try {
			makeSureIsInited();
			log.info("Reader[" + ip + "] " + internal.paramGet("/reader/version/model") + " firmware[" + internal.paramGet("/reader/version/software")
					+ "] region[" + internal.paramGet("/reader/region/id") + "] read power[" + internal.paramGet("/reader/radio/readPower")
					+ "] power per port" + Arrays.deepToString((int[][]) internal.paramGet("/reader/radio/portReadPowerList")));
		} catch (Exception e) {
			throw new RFIDReaderException(ThingMagicUtil.getHumanErrorDescription(e), e);
		}
	}

	public RFEngine getRFEngine() {
		final String engine = rfEngine != null ? rfEngine : getModel();
		return new RFEngine() {
			public String getModel() {
				return engine;
			}

			public String getManufacturer() {
				return "ThingMagic";
			}
		};
	}

	@Override
	protected void notifyParamChange(ReaderParam param, boolean privileged) {
		super.notifyParamChange(param, privileged);
		if (internal == null || !inited)
			return;
		try {
			if (ReaderParam.RF_READ_POWER.equals(param)) {
				internal.paramSet("/reader/radio/readPower", translatePowerToReader((BigDecimal) getParameter(param)).intValue());
			} else if (ReaderParam.RF_WRITE_POWER.equals(param)) {
				internal.paramSet("/reader/radio/writePower", translatePowerToReader((BigDecimal) getParameter(param)).intValue());
			}
		} catch (Exception e) {
			throw new RuntimeException("Reader[" + ip + "] unable to set " + param + ": " + ThingMagicUtil.getHumanErrorDescription(e), e);
		}
	}

	/** dBm to the module's centi-dBm, e.g. 30 gives 3000. */
	@Override
	protected BigDecimal translatePowerToReader(BigDecimal power) {
		return power == null ? null : power.movePointRight(2);
	}

	@Override
	protected BigDecimal translatePowerFromReader(BigDecimal power) {
		return power == null ? null : power.movePointLeft(2);
	}

	private static Gen2.Select selectEPC(byte[] epc) {
		return new Gen2.Select(false, Gen2.Bank.EPC, 32, epc.length * 8, epc);
	}

	@Override
	protected boolean internalWriteEPC(byte[] oldEpc, byte[] newEpc) throws ParamException {
		try {
			makeSureIsInited();
			internal.executeTagOp(new Gen2.WriteTag(new Gen2.TagData(newEpc)), selectEPC(oldEpc));
			return true;
		} catch (Exception e) {
			log.warn("Reader[" + ip + "] unable to write EPC: " + ThingMagicUtil.getHumanErrorDescription(e));
			return false;
		}
	}

	/** Whether the tag with the EPC answers one inventory of the configured antennas. */
	@Override
	public boolean readEPC(byte[] epc) throws RFIDReaderException {
		try {
			makeSureIsInited();
			internal.paramSet("/reader/read/plan", new SimpleReadPlan(getAntennas(), TagProtocol.GEN2, selectEPC(epc), null, 100));
			return internal.read(readTime > 0 ? readTime : 500).length > 0;
		} catch (Exception e) {
			throw new RFIDReaderException(ThingMagicUtil.getHumanErrorDescription(e), e);
		}
	}

	/**
	 * The NXP EAS operations at TAG_OP_ANTENNA. The alarm gives the alarm code of a tag whose EAS
	 * bit is set, or null when none answers; the change sets or clears the EAS bit of the tag that
	 * the filter (an EPC) selects, or of the strongest one, and gives true, or null when that
	 * fails. Other operations are not implemented.
	 */
	@Override
	public Object executeOp(Op op, TagFilter filter) throws RFIDReaderException {
		if (!(op instanceof NXP_EASAlarm) && !(op instanceof NXP_EASChange))
			return super.executeOp(op, filter);
		try {
			makeSureIsInited();
			internal.paramSet("/reader/tagop/antenna", getParameter(ReaderParam.TAG_OP_ANTENNA));
			if (op instanceof NXP_EASAlarm)
				return internal.executeTagOp(new Gen2.NxpEasAlarm(), null);
			NXP_EASChange change = (NXP_EASChange) op;
			internal.executeTagOp(new Gen2.NxpSetEas(change.getPassword(), change.isEnable()),
					filter instanceof EPCBasedTagFilter ? selectEPC(((EPCBasedTagFilter) filter).getEPC()) : null);
			return true;
		} catch (ReaderException e) {
			if (debug)
				log.info("Reader[" + ip + "] " + op + ": " + ThingMagicUtil.getHumanErrorDescription(e));
			return null;
		} catch (Exception e) {
			throw new RFIDReaderException(ThingMagicUtil.getHumanErrorDescription(e), e);
		}
	}

	/** Writes the data to the user memory of the tag with the EPC (hex). */
	@Override
	protected boolean internalWriteTagData(String epc, byte[] data) {
		try {
			makeSureIsInited();
			short[] words = new short[(data.length + 1) / 2];
			for (int i = 0; i < data.length; i++) {
				words[i / 2] |= (short) ((data[i] & 0xFF) << (i % 2 == 0 ? 8 : 0));
			}
			internal.executeTagOp(new Gen2.WriteData(Gen2.Bank.USER, 0, words), selectEPC(hex(epc)));
			return true;
		} catch (Exception e) {
			log.warn("Reader[" + ip + "] unable to write tag data: " + ThingMagicUtil.getHumanErrorDescription(e));
			return false;
		}
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
