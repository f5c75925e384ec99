/*
 * Turns the simulator into an event-driven reader with a pool of 1024 tag records, which init
 * fills. A background EventGenerator thread hands a random-sized prefix of the pool to every
 * subscriber's onRead, then sleeps a randomized empty window. poll runs the same cycle
 * synchronously and returns copies stamped with the current mux settings. The stop, enabled and
 * shutdown flags gate the thread: startReading rebuilds the pool and clears stop, stopReading
 * waits for the thread to idle, and close joins it.
 */
package com.welmevio.reader.impl.simulator;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.cron.CronCallback;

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
 * <tr><td>model</td>                          <td>event_simulator</td><td></td></tr>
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
public class Z0EventBasedReaderSimulator extends ReaderSimulator implements CronCallback{

    /**
     * These set the empty window between bursts: voidPeriod ms plus a random offset within plus or
     * minus voidDeviation/2.
     */
    private int voidPeriod;
    private int voidDeviation;
    /**
     * These drive the timed EPC change: effectiveEPCBasePeriod is the current randomized interval
     * in ms, counted from lastEPCBaseChange, which holds System.nanoTime values.
     */
    private long changeEPCPeriod;
    private long changeEPCDeviation;
    private long lastEPCBaseChange;
    private long effectiveEPCBasePeriod;
    
    private boolean debug;
    
    /**
     * The flags are volatile because the generator thread reads them while other threads set them.
     * stop starts true, so no tags flow until startReading clears it.
     */
    private volatile boolean stop = true;
    private volatile boolean inited = false;
    private volatile Thread generator;
    private int betweenReadsPeriod;
    
    private volatile boolean shutdown;
    
    /**
     * In incremental mode baseEPCBytes is advanced in place, so it carries the next EPC from one
     * burst to the next and is shared by poll and the generator.
     */
    private String baseEPC;
    private byte[] baseEPCBytes;
    private boolean incremental;
    /**
     * These are passed as the two arguments of the range overload of the EPC increment in the
     * generator's timed change.
     */
    private int incrementIndex1;
    private int incrementIndex2;
    
    @Override
    public void onInit() {
    	
    	super.onInit();
    	
        ConfigurationHelper ch = getConfigurationHelper();
        
        voidPeriod = ch.getInt("voidPeriod", 1500);
        voidDeviation = ch.getInt("voidDeviation", 500);
        changeEPCPeriod = ch.getLong("changeEPCPeriod", 5000);
        changeEPCDeviation = ch.getInt("changeEPCDeviation", 100);
        
        incrementIndex1 = ch.getInt("incrementIndex1", 0);
        incrementIndex2 = ch.getInt("incrementIndex2", 12);
        betweenReadsPeriod = ch.getInt("betweenReadsPeriod", 10);
        
        // The first timed EPC change therefore waits the plain changeEPCPeriod, with no deviation
        // applied.
        effectiveEPCBasePeriod = changeEPCPeriod;
        
        debug = ch.getBoolean("debug", false);
        incremental = ch.getBoolean("incremental", false);
        
        model = ch.getString("model", "event_simulator");
        version = ch.getString("version", "v");
        
        baseEPC = ch.getString("baseEPC", "dddddddddddddddddddddddd");
        // A missing baseEPC, or one shorter than 24 characters, falls back to the default.
        if(baseEPC == null || baseEPC.length() < 24) {
            baseEPC = "dddddddddddddddddddddddd";
        }

        baseEPCBytes = HexStringX.getArrayFromHexString(baseEPC);

    	
    }
    
    /**
     * This is the pool size. A burst uses tags from index 0 upward, so minReads and maxReads must
     * keep bursts within it.
     */
    private final int EPCS_SIZE = 1024;
    
    /**
     * This Random hides the inherited r. It is used for the pool contents and for per-read RSSI
     * and counts, while the inherited random picks burst sizes and timings.
     */
    Random r = new Random();
    
    private byte[][] epcs = new byte[EPCS_SIZE][];
    private TagDataX[] tags = new TagDataX[EPCS_SIZE];
    
    @Override
    public synchronized boolean init() {

        super.init();
        
        for (int i = 0; i < EPCS_SIZE; i++) {
        	
        	// generateNews gives fully random 12-byte EPCs; otherwise, when baseEPCBytes is
        	// non-empty, each EPC is the base with a random tail. Both kinds get a random antenna
        	// 1..antennasNo, a mux1 of 1..muxNo (0 when muxNo is not positive), RSSI -70 and
        	// timestamp 0.
        	if (generateNews) {
	        	
	    		epcs[i] = new byte[12];
	    		r.nextBytes(epcs[i]);

        		tags[i] = new DefaultTagDataX();

        		// The shared builder is reset before each tag so that values from the previous tag
        		// do not carry over.
        		builder.reset();

        		builder.setAntenna(r.nextInt(antennasNo) + 1);
        		if(muxNo > 0) {
        			builder.setMux1((byte)(r.nextInt(muxNo) + 1));
        		} else {
        			builder.setMux1((byte)0);
        		}
        		builder.setMux2((byte)0);

        		builder.setAsynch(true);

        		builder.setEPC(epcs[i]);

        		builder.setRSSI((short)-70);
        		builder.setTimestamp(0L);

        		try {
        			// A rejected load is only printed, and the entry stays as far as it was built.
        			builder.load(tags[i]);
        		} catch (TagDataException e) {
        			e.printStackTrace();
        		}
        		
        	} else if (baseEPCBytes != null && baseEPCBytes.length > 0) {
        		
        		// Base EPC with its last bytes randomized
        		int randomByteSize = randomSize / 2;
	        	// randomSize hex digits become randomSize/2 random bytes, rounding down. The
	        	// default 2 randomizes the last byte and 10 the last five, while 1 randomizes
	        	// none, so then every EPC equals the base.
	        	epcs[i] = new byte[baseEPCBytes.length];
	        	
	    		byte[] random = new byte[randomByteSize];
	    		r.nextBytes(random);
	    		// The base is copied first so that the random bytes then overwrite its last
	    		// randomByteSize bytes.
	    		System.arraycopy(baseEPCBytes, 0, epcs[i], 0, baseEPCBytes.length);
	    		System.arraycopy(random, 0, epcs[i], epcs[i].length - randomByteSize, randomByteSize);

        		tags[i] = new DefaultTagDataX();

        		builder.reset();

        		builder.setAntenna(r.nextInt(antennasNo) + 1);
        		if(muxNo > 0) {
        			builder.setMux1((byte)(r.nextInt(muxNo) + 1));
        		} else {
        			builder.setMux1((byte)0);
        		}
        		builder.setMux2((byte)0);

        		builder.setAsynch(true);

        		builder.setEPC(epcs[i]);

        		builder.setRSSI((short)-70);
        		builder.setTimestamp(0L);

        		try {
        			builder.load(tags[i]);
        		} catch (TagDataException e) {
        			e.printStackTrace();
        		}

        	}
        	
        }
        
    	// Only the first init after construction or after close creates the thread. stop is set
    	// true so the new thread idles until startReading clears it.
    	if (generator == null) {
    		stop = true;
    		shutdown = false;
    		generator = new EventGenerator();
    		generator.start();
            inited = true;
    	}

        return true;
    }
    
    
    @Override
    public boolean close() {
    	// close stops delivery first, then sets shutdown so the idle loop exits. join waits for
    	// run to return, and clearing generator lets a later init start a fresh thread.
    	stopReading();
    	inited = false;
    	shutdown = true;
    	if(generator!=null){
    		synchronized (generator) {
				generator.notify();
			}
    		try {
    			generator.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		generator = null;
    	}
		return true;
	}
    
	@Override
    public synchronized boolean isInited() {
        return inited;
    }

    @Override
    public void setCycleDate(Date date) {}

    @Override
    public int poll(List<TagDataX> readTags) throws Exception {
    	
    	// These mux values are written into every returned copy, in place of the pool's random
    	// mux1.
    	int mux1 = (Integer)getParameter(ReaderParam.TAG_OP_MUX1);
    	int mux2 = (Integer)getParameter(ReaderParam.TAG_OP_MUX2);
    	
    	int time = 0;
    	// With voidDeviation 500 the offset is -250..249, so with voidPeriod 1500 the sleep is
    	// 1250..1749 ms; a negative total falls back to voidPeriod. poll sleeps before it produces
    	// any tag.
    	if (voidDeviation > 0) {
    		time = random.nextInt(voidDeviation) - (voidDeviation / 2);
    	}
    	time += voidPeriod;
    	if (time < 0) {
    		time = voidPeriod;
    	}
    	if (debug) {
    		log.info("EventBasedReaderSimulator.poll() empty window: " + time);
    	}
    	Thread.sleep(time);
    	
        // The burst size is minReads plus nextInt of the gap: the defaults 3 and 120 give 3..119,
        // never maxReads itself. A gap of zero or less gives exactly minReads.
        int reads = minReads;
        if(maxReads - minReads > 0) reads += random.nextInt(maxReads - minReads);
        
        if(incremental) {
        	// Each read slot is handed baseEPCBytes, and then the base is advanced by one with
        	// increment, so the sequence continues into the next burst.
        	for(int i = 0; i < reads; i++) {
        		tags[i].replaceEPC(baseEPCBytes);
        		increment(baseEPCBytes);
        	}
        } else {
            // Once more than effectiveEPCBasePeriod ms have passed, a new interval is drawn: a
            // deviation of 100 gives 4950..5049 ms around 5000. Then every one of the 1024 pool
            // EPCs is incremented, not only those in the burst.
            if(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-lastEPCBaseChange)>effectiveEPCBasePeriod){
            	
            	effectiveEPCBasePeriod = 0;
            	if (changeEPCDeviation > 0) {
            		effectiveEPCBasePeriod = random.nextInt((int)changeEPCDeviation) - (changeEPCDeviation / 2);
            	}
            	effectiveEPCBasePeriod += changeEPCPeriod;
            	if (effectiveEPCBasePeriod < 0) {
            		effectiveEPCBasePeriod = changeEPCPeriod;
            	}
            	
            	for (int i = 0; i < tags.length; i++) {
    				tags[i].getEPC().increment();
    			}

            	lastEPCBaseChange = System.nanoTime();
            }
        	
        }
        
    	long now = System.currentTimeMillis();
        // All reads share one timestamp, which is also written into the pool entries. Each
        // returned copy gets an RSSI of -20..-79 and a read count of 1..3.
        for(int i = 0; i < reads; i++) {
        	if (debug) {
        		log.info("read tag: " + tags[i]);
        	}
        	((DefaultTagDataX)tags[i]).setTimestamp(now);
        	TagDataX copied = tags[i].copy();
        	((DefaultTagDataX)copied).setMux1((byte)mux1);
        	((DefaultTagDataX)copied).setMux2((byte)mux2);
        	((DefaultTagDataX)copied).setRSSI((short)(-20 - r.nextInt(60)));
        	((DefaultTagDataX)copied).setReadCount((short)(1 + r.nextInt(3)));
        	readTags.add(copied);
        }
        
        // The return value equals the number of tags appended to readTags.
        return reads;
    }

    @Override
    public boolean startReading() {

    	try {
    		
	    	// Resetting the change clock makes the first timed EPC change come one interval after
	    	// the start.
	    	lastEPCBaseChange = System.nanoTime();
	    	
	    	log.info("startReading() antennas: " + Arrays.toString((int[])getParameter(ReaderParam.INV_ANTENNAS)));
	    	
			// The pool is rebuilt, and the thread is started if needed, before stop is cleared, so
			// the first burst uses the new pool. Any exception makes this return false.
			init();
			stop = false;
			synchronized(generator) {
				generator.notify();
			}
	        return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}

    }
    
    /**
     * stopLock is the handshake between stopReading and the generator, which notifies it on every
     * 50 ms idle pass.
     */
    private Object stopLock = new Object();
    
    @Override
    public void stopReading() {
    	log.info("stopReading()");
    	// stopReading waits at most 5 s. The wait ends once the generator has finished its current
    	// burst and window and reached the idle loop, or after the full timeout when no generator
    	// runs. Only then is the device status reset.
    	stop = true;
    	synchronized (stopLock) {
    		try {
    			stopLock.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
    	
    	DeviceController dc = ControllerManager.getDeviceInstance();
    	dc.resetStatus();
    }
    
    TagDataXBuilder builder = new TagDataXBuilder();
    byte[] tmp = new byte[256];
    byte[] epcTmp = new byte[64];
    
    /** Increments the array as a big-endian number, wrapping to zero on overflow. */
    private static void increment(byte[] array) {
    	// Big-endian carry: {0x01,0xFF} becomes {0x02,0x00}, and an empty array is left unchanged.
    	int length = array.length;
    	int counter = length - 1;
    	while(counter >= 0) {
    		if(array[counter] != (byte)0xFF) {
    			array[counter]++;
    			break;
    		} else {
    			counter--;
    			if(counter == -1) {
        			for(int i=0; i<array.length; i++) {
        				array[i] = 0;
        			}    				
    			}
    		}
    	}
    }
    
    /**
     * EventGenerator is the delivery thread. Each outer pass either idles while the reader is
     * stopped or disabled, or runs one burst followed by its empty window.
     */
    class EventGenerator extends Thread {
    	
        public EventGenerator() {
        	super("Welmevio.Z0ReaderSimulator");
        }

		@Override
		public void run() {
			// waiting makes the start message appear once per resume rather than once per burst.
			boolean waiting = true;
			while (!shutdown) {
				try {
					boolean printWait = true;
					// The idle loop sleeps in 50 ms steps rather than waiting on a monitor, so it
					// notices a cleared stop or a set enabled within about that time. Each pass
					// also notifies stopLock to release a pending stopReading.
					while ((stop || !enabled) && !shutdown) {
						if(printWait) {
							log.info("Waiting to start tag generation...");
							printWait = false;
						}
						try {
							synchronized(stopLock) {
								stopLock.notify();
							}
							waiting = true;
							Thread.sleep(50);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// stop is checked again because the idle loop also ends when shutdown is set.
					if(!stop){
						if (shutdown) {
							return;
						}
						if (waiting) {
							waiting = false;
							log.info("Start generating tags...");
						}
						try {
							// The burst holds the simulator's monitor, which excludes the
							// synchronized init and isInited but not poll.
							synchronized (Z0EventBasedReaderSimulator.this) {
			            	int reads = minReads;
			                if(maxReads - minReads > 0) reads += random.nextInt(maxReads - minReads);				

    		                if(incremental) {
    				        	for(int i = 0; i < reads; i++) {
    				        		tags[i].replaceEPC(baseEPCBytes);
    				        		increment(baseEPCBytes);
    				        	}
    		                } else {
	    		                if(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-lastEPCBaseChange)>effectiveEPCBasePeriod){
	    		                	
	    		                	effectiveEPCBasePeriod = 0;
	    		                	if (changeEPCDeviation > 0) {
	    		                		effectiveEPCBasePeriod = random.nextInt((int)changeEPCDeviation) - (changeEPCDeviation / 2);
	    		                	}
	    		                	effectiveEPCBasePeriod += changeEPCPeriod;
	    		                	if (effectiveEPCBasePeriod < 0) {
	    		                		effectiveEPCBasePeriod = changeEPCPeriod;
	    		                	}
	    		                	
	    		                	for (int i = 0; i < tags.length; i++) {
	    		        				// This uses the range overload with incrementIndex1 and
	    		        				// incrementIndex2 (defaults 0 and 12), unlike the
	    		        				// no-argument increment in poll.
	    		        				tags[i].getEPC().increment(incrementIndex1, incrementIndex2);
	    		        			}
	    		
	
		                        	lastEPCBaseChange = System.nanoTime();
		                        }
    		                	
    		                }

	                        // Every subscriber gets the same pool objects, not copies, with the
	                        // timestamp set again for each subscriber. With no subscribers, the
	                        // EPCs still advance.
	                        for (RFIDDeviceCallback sub : getSubscribersScreenshot()) {

	                        	long now = System.currentTimeMillis();
	                            for(int i = 0; i < reads; i++) {
	                            	if (debug) {
		                            	log.info("read tag: " + tags[i]);
		                            }
		                        	((DefaultTagDataX)tags[i]).setTimestamp(now);
	                                sub.onRead(Z0EventBasedReaderSimulator.this, tags[i]);
	                            }
	                        }

	                        // The burst is counted once, however many subscribers received it.
	                        throughput.hit(reads);
							}
	                        
			            	int time = 0;
			            	if (voidDeviation > 0) {
			            		time = random.nextInt(voidDeviation) - (voidDeviation / 2);
			            	}
			            	time += voidPeriod;
			            	if (time < 0) {
			            		time = voidPeriod;
			            	}

			            	if (debug) {
			            		log.info("EventBasedReaderSimulator empty window: " + time);
			            	}
	                        // The sleep happens outside the monitor, so init can run between
	                        // bursts; an exception only moves on to the next pass.
	                        Thread.sleep(time);	                        
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch(Exception e) {
					// An exception that escapes is logged, and the loop keeps running until
					// shutdown.
					log.error("Z0.Error in generator thread: ", e);
				}
			}
			log.info("End generating tags thread.");
		}
        
    }
    
    private void loadEvents(List<TagDataX> l, int size) {
    	for (int i = 0; i < size; i++) {
    		l.add(tags[i]);
    	}
    }
    
    @Override
    public String getModel() {
        return this.model;
    }

	@Override
	protected BigDecimal translatePower(BigDecimal dbms) {
		// Power values pass through unchanged here, while the reader-side conversions below return
		// null.
		return dbms;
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
		// These are fixed values: power reads 50 and sensitivity -50, because both setters ignore
		// their argument.
		return new BigDecimal(50);
	}

	@Override
	public void setPower(BigDecimal power) {
	}

	@Override
	public BigDecimal getSensitivity() {
		return new BigDecimal(-50);
	}

	@Override
	public void setSensitivity(BigDecimal Sensibility) {
	}

	@Override
	protected boolean internalWriteTagData(String tag, byte[] data) {
		throw new RuntimeException();
	}
	
	@Override
	public DeviceSpec.FirmwareVersion getFirmware() {
		return new DefaultDeviceSpec.DefaultFirmwareVersion("v1.0.0","02");
	}




}
