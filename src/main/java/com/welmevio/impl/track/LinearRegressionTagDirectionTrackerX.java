package com.welmevio.impl.track;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.MathUtil;
import com.welmevio.util.collections.Z0ByteObjectFactoryValueExpireCache;
import com.welmevio.util.math.LinearRegression;
import com.welmevio.util.objects.TriConsumer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

import org.agrona.BitUtil;

/**
 * Infers IN/OUT direction per tag from a linear regression of antenna orientation against read
 * time. Each read is packed into one long and buffered per EPC until inactivity or the buffer time
 * ends the sequence.
 */
public class LinearRegressionTagDirectionTrackerX extends TagDirectionTrackerSupport {
	
	protected final static int DEF_SEQ_SIZE = 1024;

	private String regressionClass;
	private int minSamples;
	
	private int bufferTime; //Time used to hold the samples to feed the linear regression before an IN/OUT event  
	
	private LinearRegression lr;
	private double threshold;
	
	protected final static int TS_OFFSET      = 0;                   
	/**
	 * Low 43 bits hold the read time in ms, so the timestamp bits never reach the antenna field at
	 * bit 43.
	 */
	protected final static long TS_MASK        = 0x7FFFFFFFFFFL;
	
	//Antenna Port, Mux1 Port, Mux2 Port (3x4bit ports= 3 nibbles=12 bits)
	protected final static int ANTENNA_OFFSET = 43;
	/**
	 * Twelve bits for port, mux1 and mux2, one nibble each: port 2, mux1 1, mux2 0 packs as 0x012.
	 */
	protected final static long ANTENNA_MASK  = (0xFFFL << ANTENNA_OFFSET);   	
	protected final static int ANTENNA_BASE_MASK = 0xFFF;
		
	//RSSI in -dBm (8bit => 0-255)
	protected final static int   RSSI_OFFSET = 55;
	protected final static int   RSSI_BASE_MASK = 0xff;
	/**
	 * Stored as -rssi truncated to 8 bits in bits 55-62, which leaves the sign bit unused.
	 */
	protected final static long  RSSI_MASK   = (0xFFL << RSSI_OFFSET);  

	protected Z0ByteObjectFactoryValueExpireCache<CyclicArrayLong> cache;
	
	private int seqSize;
	private int inactivityPeriod;
	
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		regressionClass = ch.getString("regressionClass", "com.welmevio.util.math.SimpleLinearRegression");
		
		minSamples = ch.getInt("minSamples", 2);
		minSamples = MathUtil.limit(minSamples, 2, 20);
		
		bufferTime = ch.getInt("bufferTime", 60000);
		// The refreshTime adjustment below runs after this clamp, so bufferTime can end up above
		// 300000.
		bufferTime = (int)MathUtil.limit(bufferTime, 500L, 300000L);
		
		//The bufferTime must always be bigger than the refreshTime!!
		if(bufferTime < refreshTime) bufferTime = refreshTime+200;
		
		inactivityPeriod = ch.getInt("inactivityPeriod", 5000);
		inactivityPeriod = MathUtil.limit(inactivityPeriod, 1000, 30000);
		
		//if the slope is less than the threshold it will be consider UNSPECIFIED
		threshold = ch.getDouble("threshold", 1e-12);
		threshold = MathUtil.limit(threshold, 1e-18, 1e6);
		
		log.info("threshold: " + threshold);

		//sequence size is rounded up to the next power of two
		seqSize = BitUtil.findNextPositivePowerOfTwo(ch.getIntX("seqSize", "com.welmevio.tracker.sequence.SeqSize", DEF_SEQ_SIZE));
		
		try {
			// regressionClass needs a public no-arg constructor. A class that is not a
			// LinearRegression throws ClassCastException, which is not caught here.
			lr = getLinearRegression();
		} catch (InstantiationException | IllegalAccessException
				| ClassNotFoundException e) {
			throw new IllegalStateException("Cannot create regression class " + regressionClass, e);
		}
	}
	
	@Override
	public void start() {
		super.start();

		orientation = null; // Reset the antenna orientation.

		// Rebuilt on every start, so sequences from an earlier run are dropped. Entries expire
		// bufferTime after their last put.
		cache = new Z0ByteObjectFactoryValueExpireCache<CyclicArrayLong>(256, TimeUnit.MILLISECONDS.toNanos(bufferTime), 0.5f) {
			@Override
			public CyclicArrayLong allocateObject() {
				return new CyclicArrayLong(seqSize);
			}
			@Override
			public void resetObject(CyclicArrayLong value) {
				value.clear();
			}
		};

		log.info("BufferTime: " + bufferTime + " RefreshTime: " + refreshTime + " InactivityPeriod: " + inactivityPeriod + " MinSamples: " + minSamples);

		buildDevice(); // Configure the device.
	}
	
	@Override
	public void resolveReal() {
		
		final long now = System.currentTimeMillis();

		final Map<TagDirectionTrackerEvent.Type,Set<String>> events = new HashMap<TagDirectionTrackerEvent.Type, Set<String>>();

		cache.forEachEntry(new TriConsumer<byte[],CyclicArrayLong,Boolean>() {
			@Override
			public void accept(byte[] epc, CyclicArrayLong array, Boolean expired) {
				if(!expired) {
					final int n = array.getSize();
					
					if(n == 0) return;
					
					int arrayIndex = 0;

					// Index 0 is read as the newest sample and -(n-1) as the oldest.
					final long lastEntryInTime = array.get(0);	
					final long lastts = lastEntryInTime & TS_MASK;
					
					final long firstEntrInTime = array.get(-n+1);	
					final long firstts = firstEntrInTime & TS_MASK;
					

					// While the tag keeps answering, nothing is decided until the oldest sample is
					// older than bufferTime. It then gets DETECTION_AREA, not a direction.
					if(now - lastts < inactivityPeriod) {
						//tag responded so many times in such a small period of time, that it is not moving.
						if(now - firstts > bufferTime) { //enough time to let pass before making a decision
														
							if(n < minSamples) {
								addEPC(epc, TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS, events);
								array.clear();
								return;
							}							
							
														
							addEPC(epc, TagDirectionTrackerEvent.Type.DETECTION_AREA, events);
							array.clear();
							
							return;
						}
						else return; //the tag is still active and the buffer time has not elapsed yet.  						
					}
					else {
						//we have not enough tags and the inactivity time has happen
						if(n < minSamples) {
							addEPC(epc, TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS, events);
							array.clear();
							return;
						}
					}
					
					// Only reached once the tag has been silent for inactivityPeriod and has at
					// least minSamples reads.
					lr.clear(); //Clear previous values from LR.

					for(arrayIndex = 0;arrayIndex < n;arrayIndex++) {
						final long v = array.get(-arrayIndex);
						final long ts = v & TS_MASK;
						
						//unpack antenna port, mux1 and mux2 nibbles.
						final int antenna = ((int)(v >> ANTENNA_OFFSET)) & ANTENNA_BASE_MASK;
						final int port = antenna & 0xF;
						final int mux1 = (antenna>>4) & 0xF;
						final int mux2 = (antenna>>8) & 0xF;
						
						final int dir = orientation.get(getAntennaKey(port,mux1,mux2));
						
						// x is relative to the oldest read: firstts 1000 and ts 1250 give x = 250.
						lr.addData(ts-firstts,dir);// calculate TS from first timestamp.
						
						if(verbose) System.out.println("Added data[" + (ts-firstts) + "]: " + dir);
					}					
					// Clearing after every decision makes each sequence yield at most one event.
					array.clear(); // Clear the seq.

					TagDirectionTrackerEvent.Type type = null;
										
					if(debug) 
						System.out.println("Samples: " + lr.getSamples() + 
						" Slope: " + lr.getSlope());						
					
					// These checks run before the slope test and take precedence over it.
					if(lr.isAllNegative()) {
						if(!TagDirectionTrackerEvent.Type.OUT_LIMIT.equals(type))	
							addEPC(epc, TagDirectionTrackerEvent.Type.OUT_LIMIT, events);
					}
					else if(lr.isAllPositive()) {						
						if(!TagDirectionTrackerEvent.Type.IN_LIMIT.equals(type))
							addEPC(epc, TagDirectionTrackerEvent.Type.IN_LIMIT, events);
					}
					else {
						
						double slope = lr.getSlope();
						
						if(debug) log.info("Slope: " + slope);

						// Slopes within ±threshold count as no movement. A positive slope means
						// direction values rise over time (IN), a negative one OUT.
						if(Math.abs(slope) < threshold) {
							if(debug) 
								log.info("UNSPECIFIED. Slope: " + slope + " threshold: " + threshold);

							//Board is moving up front and back, or it is not moving at all
							//making a decision at this point could be a mistake
							if(!TagDirectionTrackerEvent.Type.UNSPECIFIED.equals(type))
								addEPC(epc, TagDirectionTrackerEvent.Type.UNSPECIFIED, events);
						}
						else if(slope > 0) { //slope positive.tag goes in
							
							if(verbose)  log.info("IN. Samples: " + lr.getSamples());
							
							if(!TagDirectionTrackerEvent.Type.IN.equals(type))
								addEPC(epc, TagDirectionTrackerEvent.Type.IN, events);
						}
						else if(slope < 0) { //slope negative. tag goes out
							
							if(verbose) log.info("OUT. Samples: " + lr.getSamples());
							
							if(!TagDirectionTrackerEvent.Type.OUT.equals(type))
								addEPC(epc, TagDirectionTrackerEvent.Type.OUT, events);
						}					
					}					
				}
			}
		});
		
		notifyListeners(events);
	}
	
	@Override
	public boolean update(TagDataX data) {
		long readts = data.getTimestamp();

		// Extract EPC (byte sequence).
		byte[] epc = new byte[data.getEPC().getLength()];
		
		data.getEPC().toByteArray(epc);

		// Get sequence.
		CyclicArrayLong array = cache.getOrEmpty(epc);
		
		// No sequence is available for this EPC, so the read is dropped.
		if(array == null) return false;
		
		// Bit layout: timestamp (bits 0-42), antenna (bits 43-54), rssi (bits 55-62)
		int antennaBase = (data.getAntenna() & 0xF) | ((data.getMux1() << 4) & 0xF0) | ((data.getMux2() << 8) & 0xF00);
		
		long value = 
			((readts                     	) & TS_MASK  ) | 
			(((long)antennaBase     <<     ANTENNA_OFFSET) & ANTENNA_MASK  ) | 
			(((long)-(data.getRssi())<<       RSSI_OFFSET) & RSSI_MASK  );	
		
		array.add(value);
		
		//Update to keep the timeout flag
		cache.put(epc, array);
		
		return false;
	}
	
	private LinearRegression getLinearRegression() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		return (LinearRegression)Class.forName(regressionClass).newInstance();
	}

	@Override
	public Map toXMap() {
		return null;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		
	}

	public void addHiddenAttribute(String att) {
		
	}

	public void addHiddenAttributes(Collection<String> atts) {
		
	}
	
	/**
	 * Setters skip the range limits that onInit applies.
	 */
	public void setMinSamples(int minSamples) {
		this.minSamples = minSamples;
	}
	
	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}
	
	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}
	
	public void setBufferTime(int bufferTime){
		this.bufferTime = bufferTime;
	}
	
	public void setDebug(boolean dd){
		this.debug = dd;
	}
	
	public void setInactivityTime(int inactivityPeriod) {
		this.inactivityPeriod = inactivityPeriod;
	}
}
