/*
 * Simulates an RFID reader that delivers tag reads to subscribers in timed bursts from a
 * background thread. onInit loads timing and EPC settings, init starts the generator thread idle,
 * startReading clears the stop flag, and stopReading sets it and waits up to five seconds for the
 * thread to acknowledge through stopLock. Each generator cycle sleeps for a jittered empty window,
 * builds a batch with createEvents, and passes each read to every subscriber with a short pause
 * between reads. createEvents draws reads from stored tags per reader port, from a configured EPC
 * list, or from EPCs built on a base EPC that advances on a jittered period.
 */
package com.welmevio.reader.impl.simulator;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.GPSUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.pool.PoolableUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;

public class EventBasedReaderSimulator extends ReaderSimulator implements CronCallback{

	private int burstPeriod;
	private int burstDeviation;
	/**
	 * Length of the empty window before each batch; the generator sleeps voidPeriod plus a random
	 * offset in [-voidDeviation/2, voidDeviation/2) milliseconds.
	 */
	private int voidPeriod;
	private int voidDeviation;
	/**
	 * Milliseconds between base EPC advances, jittered by changeEPCDeviation the same way as the
	 * empty window.
	 */
	private long changeEPCPeriod;
	private long changeEPCDeviation;
	/**
	 * Position argument passed to HexStringX.increaseHexString whenever the base EPC advances.
	 */
	private int changeEPCIndex;
	/**
	 * System.nanoTime() of the last base EPC advance; startReading resets it so the first advance
	 * comes a full period after reading starts.
	 */
	private long lastEPCBaseChange;
	/**
	 * Current jittered period in milliseconds; it starts at changeEPCPeriod and is redrawn at each
	 * advance.
	 */
	private long effectiveEPCBasePeriod;
	
	private int cycles;
	private boolean debug;
	/**
	 * Volatile because callers write it while the generator thread reads it; starting true keeps a
	 * fresh thread idle until startReading.
	 */
	private volatile boolean stop = true;
	private boolean inited = false;
	private Thread generator;
	private int betweenReadsPeriod;
	/**
	 * Set by close to end the generator's outer loop.
	 */
	private volatile boolean shutdown;
	/**
	 * Seed for generated EPCs; createEvents keeps its first 24 - randomSize characters.
	 */
	private String baseEPC;
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Each setting falls back to the given default when its key is absent.
		burstPeriod = ch.getInt("burstPeriod", 500);
		burstDeviation = ch.getInt("burstDeviation", 200);
		voidPeriod = ch.getInt("voidPeriod", 1500);
		voidDeviation = ch.getInt("voidDeviation", 500);
		changeEPCPeriod = ch.getLong("changeEPCPeriod", 5000);
		changeEPCDeviation = ch.getInt("changeEPCDeviation", 100);
		changeEPCIndex = ch.getInt("changeEPCIndex", 16);
		
		// The first base EPC advance uses the unjittered period.
		effectiveEPCBasePeriod = changeEPCPeriod;
		
		betweenReadsPeriod = ch.getInt("betweenReadsPeriod", 10);
		cycles = ch.getInt("cycles", Integer.MAX_VALUE);
		debug = ch.getBoolean("debug", false);
		
		this.model = ch.getString("model", "event_simulator");
		this.version = ch.getString("version", "v");
		this.baseEPC = ch.getString("baseEPC", "dddddddddddddddddddddddd");
		// Shorter values are replaced because createEvents slices up to 24 characters from the
		// base.
		if (baseEPC == null || baseEPC.length() < 24) {
			this.baseEPC = "dddddddddddddddddddddddd";
		}
	}

	@Override
	public synchronized boolean init() {
		super.init();
		// Only the first call creates the thread; startReading calls init every time and reuses a
		// running generator.
		if (generator == null) {
			stop = true; //wait for start reading
			shutdown = false;
			generator = new Thread(new EventGenerator());
			generator.start();
			inited = true;
		}
		return true;
	}

	@Override
	public boolean close() {
		// stopReading runs before shutdown is set, so it waits for the generator to reach its idle
		// loop.
		stopReading();
		inited = false;
		shutdown = true;
		if (generator != null) {
			// Notifies any thread waiting on the generator's monitor; the run loop also sees
			// shutdown within its 50 ms idle sleep.
			synchronized (generator) {
				generator.notify();
			}
		}
		generator = null; //to prevent repeated call to close
		return true;
	}

	@Override
	public synchronized boolean isInited() {
		return inited;
	}

	@Override
	public void setCycleDate(Date date) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<TagData> poll() throws IOException {
		try {
			int antenaPort = 1; //TODO if antenna list is array of more than one antenna it just polls one antenna
			// An Integer parameter is used directly, an int[] gives its first element, and
			// anything else keeps port 1.
			Object obj = getParameter(ReaderParam.INV_ANTENNAS);
			if (obj instanceof Integer) {
				antenaPort = (Integer) obj;
			} else if (obj instanceof int[]) {
				antenaPort = ((int[]) obj)[0];
			}
			int muxPort = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX1), 0);
			int muxPort2 = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX2), 0);
			return read(antenaPort, muxPort, muxPort2);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public boolean startReading() {
		try {
			lastEPCBaseChange = System.nanoTime();
			// The cast expects INV_ANTENNAS to hold an int[]; any exception here makes
			// startReading return false.
			log.info("startReading() antennas: " + Arrays.toString((int[])getParameter(ReaderParam.INV_ANTENNAS)));
			// Recreates the generator thread if close had cleared it.
			init();
			stop = false; //start again reading
			synchronized (generator) {
				generator.notify();
			}
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The idle generator notifies this lock every 50 ms, so stopReading's wait ends once the
	 * thread has seen stop.
	 */
	private Object stopLock = new Object();
	/**
	 * Keyed by port + (mux1 << 4) + (mux2 << 8); separate from the generator's own cache.
	 */
	private Map<Integer, Antenna> antennaCache = new HashMap<Integer, Antenna>();

	@Override
	public void stopReading() {
		log.info("stopReading()");
		stop = true;
		synchronized (stopLock) {
			try {
				// Returns on the generator's notify or after 5000 ms if no generator is idling.
				stopLock.wait(5000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		DeviceController dc = ControllerManager.getDeviceInstance();
		dc.resetStatus();
	}
	
	/**
	 * Runs the burst loop on the generator thread, idling while stop is set and exiting once
	 * shutdown is set.
	 */
	class EventGenerator implements Runnable {

		private Map<Integer, Antenna> antennasCache = new HashMap<Integer, Antenna>();
		
		@Override
		public void run() {
			// Tracks whether the next active cycle should log that generation has started.
			boolean waiting = true;
			while (!shutdown) {
				boolean printWait = true;
				while (stop && !shutdown) {
					if (printWait) {
						log.info("Waiting to generate tags...");
						printWait = false;
					}
					try {
						synchronized (stopLock) {
							// Wakes stopReading on each idle pass so it can return.
							stopLock.notify();
						}
						waiting = true;
						Thread.sleep(50);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				if (stop) {
					continue;
				} //consumes one cycle in wait stop
				if (shutdown) {return;}
				if (waiting) {
					log.info("Start generating tags...");
					waiting = false;
				}

				try {
					// With the defaults, 1500 plus an offset in -250..249 gives an empty window of
					// 1250..1749 ms.
					int time = voidDeviation > 0 ? random.nextInt(voidDeviation) - (voidDeviation/2) : 0;
					time += voidPeriod;
					// A negative sleep is possible when voidDeviation/2 exceeds voidPeriod, and
					// Thread.sleep rejects negative values, so the unjittered period is used.
					if (time<0) {
						time = voidPeriod;
					}
					if (debug) {
						log.info("EventBasedReaderSimulator empty window: " + time);
					}
					Thread.sleep(time);

					int reads = minReads;
					if (maxReads-minReads>0) {
						reads += random.nextInt((maxReads-minReads));
					} else {
						reads += minReads;
					}
					
					time = burstDeviation > 0 ? random.nextInt(burstDeviation)-(burstDeviation/2) : 0;
					time += burstPeriod;
					RFIDDeviceCallback.Event.EventType type = RFIDDeviceCallback.Event.EventType.TAG_READ;
					String locID = "locID";
					// One location id is drawn uniformly from locs for the batch, or "locID" when
					// locs is empty.
					int locsSize = locs.size();
					if (locsSize>0) {
						locID = locs.get((int)(random.nextFloat()*locsSize));
					}
					
					List<TagData> l = createEvents();
					
					time /= l.size()+1;

					for (TagData td : l) {
						// Port and mux values present in the tag data are kept; missing ones are
						// drawn: port in 1..antennasNo, each mux in 0..muxNo-1, or 0 when muxNo is
						// 0.
						Integer antennaPort = (Integer) td.getDataForId(TagDataValueId.ANTENNA_PORT);
						Integer mux1 = (Integer) td.getDataForId(TagDataValueId.MUX1);
						Integer mux2 = (Integer) td.getDataForId(TagDataValueId.MUX2);

						//If they aren't mapped at the moment of generation, create them with random stuff
						antennaPort = (antennaPort==null?random.nextInt(antennasNo) + 1:antennaPort);
						mux1 = (mux1==null?(muxNo>0?random.nextInt(muxNo):0):mux1);
						mux2 = (mux2==null?(muxNo>0?random.nextInt(muxNo):0):mux2);

						// Antennas are cached per port/mux combination, so the location id only
						// applies when a combination is first seen.
						Antenna an = getAntenna(EventBasedReaderSimulator.this, antennaPort, mux1, mux2, 0, 12, 12, 12, locID);
						if (debug) {
							log.info("Read tag[antenna:" + an.getReaderPort()+ "," + an.getMuxPort() + "]: " + td.getEPC());
						}
						if (debug && PoolableUtil.aliveTime(td) > 300) {
							Object obj = td.getAllDataForId(TagDataValueId.TIME_STAMP);
							String s = null;
							if (obj instanceof Long) {
								s = Long.toString((Long) obj);
							} else if (obj instanceof Object[]) {
								s = Arrays.toString((Object[]) obj);
							};
							
							log.info(System.currentTimeMillis() + " ???????????? ReaderSimulator2. TagData creation time(" + PoolableUtil.aliveTime(td) + "): " + td.getCreation() + " EPC time[" + obj.getClass().getName() + "]: " + s);
						}
						// makeImmutable is invoked before each subscriber's onRead; with no
						// subscribers it is not called.
						for (RFIDDeviceCallback callback : getSubscribersScreenshot()) {
							((TagDataSetter)td).makeImmutable();
							callback.onRead(EventBasedReaderSimulator.this, td);
						}
						// Throughput is counted once per read whatever the number of subscribers.
						throughput.hit();
						
						Thread.sleep(betweenReadsPeriod);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			log.info("End generating tags thread.");
		}
		
		/**
		 * Key example: port 2, mux1 1, mux2 3 gives 2 + 16 + 768 = 786; keys stay distinct while
		 * port and mux1 are below 16.
		 */
		private Antenna getAntenna(EventBasedReaderSimulator reader, int antennaPort, int mux1, int mux2, int extra, int locX, int locY, int locZ, String locID) {
			Antenna antenna = antennasCache.get(antennaPort+(mux1<<4)+(mux2<<8));
			if (antenna == null) {
				antenna = ReaderUtil.createAntenna(reader, antennaPort, mux1, mux2, 0, new Location(locX, locY, locZ, locID), null);
				antennasCache.put(antennaPort+(mux1<<4)+(mux2<<8), antenna);
			}
			return antenna;
		}
		
	}

	/**
	 * Builds one batch of reads, choosing its source by generateNews, the stored tags and the epcs
	 * setting.
	 */
	private List<TagData> createEvents() {
		List<TagData> reads = new ArrayList<TagData>();
		// Stored-tag branch: replays tags grouped by reader port and mux, limited to the ports in
		// INV_ANTENNAS.
		if (!generateNews && tags.size()>0) {
			Iterator<ReaderMux> it = tags.keySet().iterator();
			int[] antennas;
			try {
				antennas = (int[])getParameter(ReaderParam.INV_ANTENNAS);
			} catch (ParamException ex) {
				// The wrapped exception reaches the generator's catch and ends that cycle.
				throw new RuntimeException(ex);
			}
			while (it.hasNext()) {
				ReaderMux rm = it.next();
				boolean found = false;
				if (antennas != null) {
					for (int port : antennas) {
						if (rm.readerPort == port) {
							found = true;
							break;
						}
					}
				} else {
					// A null antenna list lets every stored port through.
					found = true;
				}
				
				if (!found) {continue;}
				
				if (r.nextFloat() > readProbability) {continue;}

				for (TagData td : tags.get(rm)) {
					// Each stored tag also gets its own draw against readProbability.
					if (random.nextFloat() > readProbability) {continue;}
					// Only the EPC bytes are reused; time is now and ports come from the group
					// key.
					TagData tmp = WelmevioObjectFactory.getGlobal().createTagData(td.getEPCBytes(), new Date().getTime(), 1, -50, 50, 0, rm.readerPort, rm.muxPort, 0, null, null);
					reads.add(tmp);
				}
			}
		} else {
			// Configured-list branch: each comma-separated EPC is read with probability
			// readProbability.
			if (!ObjectHelper.isVoid(epcs)) {
				List<String> l = StringUtil.toList(epcs, ",");
				for (String epc : l) {
					if (random.nextDouble() > readProbability) {continue;}
					// The TID has tidBitLength / 4 hex digits, e.g. 96 bits gives 24 digits.
					String tid = StringUtil.generateRandomString("0123456789ABCDEF", tidBitLength / 4);
	
					String locID = "locID";
					int locsSize = locs.size();
					if (locsSize>0) {
						locID = locs.get((int)(random.nextFloat()*locsSize));
					}
					// One of 865000, 865500, 866000 or 866500.
					int freq = 865000 + random.nextInt(4)*500;
					// Unlike the other branches, each read here gets a fresh, uncached antenna.
					Antenna an = ReaderUtil.createAntenna(this, random.nextInt(antennasNo) + 1, (muxNo>0?random.nextInt(muxNo):0),
							(muxNo>0?random.nextInt(muxNo):0), 0,
							new Location(12, 12, 12, locID), null);
					
					TagData data = ReaderUtil.createTagData(epc, (new Date()).getTime(), 1, -60, 120, 866000, an.getReaderPort(), an.getMuxPort(), an.getMuxPort2(), null, null);

					TagDataSetter setter = (TagDataSetter)data;
					setter.setDataInLayer(0, new TagDataValueId[] {TagDataValueId.TID, TagDataValueId.FREQ}, new Object[] {tid, freq});
					setter.setDataInLayer(0, TagDataValueId.GPS_LOCATION, GPSUtil.getLocation());
					setter.setDataInLayer(0, TagDataValueId.GPS_TIME, GPSUtil.getTime());
					int rssi = -50 + random.nextInt(10);
					int phase = 100 + random.nextInt(10);
					int fr = 866000 + random.nextInt(1000);
					// Adds layerNo extra layers sharing rssi -50..-41, phase 100..109 and
					// frequency 866000..866999; a failed layer is printed and skipped.
					for (int i=0; i< layerNo; i++) {
						try {
							((TagDataSetter)data).addNewLayer(System.currentTimeMillis(), 1, rssi, phase, fr, an.getReaderPort(), an.getMuxPort(), an.getMuxPort2(),null);
						} catch (TagDataException ex) {
							ex.printStackTrace();
						}
					}
					reads.add(data);
				}
			} else {

				// Base-EPC branch: once the elapsed time exceeds the effective period, a new
				// jittered period is drawn (5000 with deviation 100 gives 4950..5049 ms) and the
				// base EPC advances.
				if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastEPCBaseChange) > effectiveEPCBasePeriod) {
					effectiveEPCBasePeriod = changeEPCDeviation > 0 ? random.nextInt((int)changeEPCDeviation) - (changeEPCDeviation/2) : 0;
					effectiveEPCBasePeriod += changeEPCPeriod;
					if (effectiveEPCBasePeriod<0) {
						effectiveEPCBasePeriod = changeEPCPeriod;
					}
					baseEPC = HexStringX.increaseHexString(baseEPC, changeEPCIndex);
					lastEPCBaseChange = System.nanoTime();
				}
				// readNo lies in minReads..maxReads inclusive; each loop pass emits two reads, so
				// readNo 5 yields 4 reads.
				int readNo = minReads+random.nextInt(maxReads - minReads + 1);
				String locID;
				int locsSize = locs.size();
				if (locsSize > 0) {
					locID = locs.get((int) (random.nextFloat() * locsSize));
				} else {
					locID = "locID";
				}

				// One cached antenna serves the whole batch.
				Antenna an = getAntennaCached(this,
					random.nextInt(antennasNo) + 1,
					(muxNo > 0 ? random.nextInt(muxNo) : 0),
					(muxNo > 0 ? random.nextInt(muxNo) : 0),
					locID);
				
				for (int i=0; i<readNo/2; i++) {
					// The base prefix plus randomSize random hex digits keeps the EPC at 24
					// characters.
					String epc = baseEPC.substring(0, 24-randomSize);
					epc = epc + StringUtil.generateRandomString("0123456789ABCDEF", randomSize);

					String tid = null;
					// With tidBitLength 0 the first read's TID is set to null.
					if (tidBitLength > 0)
						tid = StringUtil.generateRandomString("0123456789ABCDEF", tidBitLength / 4);

					TagData data = ReaderUtil.createTagData(epc, (new Date()).getTime(), 1, -60, 120, 866000, an.getReaderPort(), an.getMuxPort(), an.getMuxPort2(), null, null);
					TagDataSetter setter = (TagDataSetter)data;
					setter.setDataInLayer(0, TagDataValueId.TID, tid);
					setter.setDataInLayer(0, TagDataValueId.GPS_LOCATION, GPSUtil.getLocation());
					setter.setDataInLayer(0, TagDataValueId.GPS_TIME, GPSUtil.getTime());
					
					reads.add(data);
					
					epc = baseEPC.substring(0, 24-randomSize);
					epc = epc + StringUtil.generateRandomString("0123456789ABCDEF", randomSize);
					// The second read's TID is "10000625" passed through StringUtil.expandString
					// with length 16 - randomSize, then randomSize random hex digits.
					tid = StringUtil.expandString("10000625", 16 - randomSize, '0', 1);
					tid = tid + StringUtil.generateRandomString("0123456789ABCDEF", randomSize);
					int freq = 865000 + random.nextInt(4)*500;
					data = ReaderUtil.createTagData(epc, (new Date()).getTime(), 1, -60, 120, 866000, an.getReaderPort(), an.getMuxPort(), an.getMuxPort2(), null, null);
					setter = (TagDataSetter)data;
					setter.setDataInLayer(0, TagDataValueId.TID, tid);
					setter.setDataInLayer(0, TagDataValueId.GPS_LOCATION, GPSUtil.getLocation());
					setter.setDataInLayer(0, TagDataValueId.GPS_TIME, GPSUtil.getTime());

					reads.add(data);
				}
					
			}
		}
		return reads;
	}

	/**
	 * Same key scheme as the generator's getAntenna; an antenna keeps the location id from its
	 * first creation.
	 */
	private Antenna getAntennaCached(EventBasedReaderSimulator reader, int antenna, int mux1, int mux2, String locID) {
		int key = antenna + (mux1 << 4) + (mux2 << 8);
		if (!antennaCache.containsKey(key)) {
			antennaCache.put(key, ReaderUtil.createAntenna(this, antenna,
					mux1,
					mux2, 0,
					new Location(12, 12, 12, locID), null));
			
		}
		return antennaCache.get(key);
	}
	

	@Override
	public String getModel() {
		return model;
	}

	
	@Override
	protected BigDecimal translatePower(BigDecimal dbms) {return dbms;}

	@Override
	protected BigDecimal translatePowerToReader(BigDecimal dbms) { return null; }

	@Override
	protected BigDecimal translatePowerFromReader(BigDecimal dbms) { return null; }

	/**
	 * Power and sensitivity are fixed values; their setters ignore input.
	 */
	@Override
	public BigDecimal getPower() {return new BigDecimal(50);}

	@Override
	public void setPower(BigDecimal power) {}

	@Override
	public BigDecimal getSensitivity() {return new BigDecimal(-50);}

	@Override
	public void setSensitivity(BigDecimal Sensibility) {}

	/**
	 * Tag writes are not supported and always throw.
	 */
	@Override
	protected boolean internalWriteEPC(String tag, String newEpc) {throw new RuntimeException();}

	@Override
	protected boolean internalWriteTagData(String tag, byte[] data) {throw new RuntimeException();}
	
}
