/*
 * Runs a console load test that feeds synthetic tag reads into the device processor at a chosen
 * rate. The constructor starts the cron and service managers, launches one TagDataGenerator thread
 * and registers quit, exit, start and stop commands. The start command writes readsPerCycle and
 * waitTime, clears the throughput counter and then clears stop; the stop command sets the flag
 * again. The console and generator threads share these fields and the counter, and each read is
 * recorded in three caches before it is wrapped in an inventory and processed.
 */
package com.welmevio.util;

import com.welmevio.mutil.HexStringX;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.cache.FastHardLRUCache;
import com.welmevio.util.cache.SelfCleaningObjectCache;
import com.welmevio.utils.ConsoleSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import net.ihg.framework.service.ServiceManager;
import net.ihg.mutil.ObjectHelper;
import net.ihg.util.ObjectCache;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.SoftHardLRUCacheX;
import net.ihg.util.cron.CronManager;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class PerfTesterConsole extends ConsoleSupport {

	/**
	 * Only the value "1" of the system property com.welmevio.perfTester.UseFastCache selects the
	 * FastHardLRUCache-backed caches. Any other value, including unset, selects SoftHardLRUCacheX.
	 */
	private static final boolean USE_FAST_CACHE;

	static {
		final String s = System.getProperty("com.welmevio.perfTester.UseFastCache", "0");
		USE_FAST_CACHE = s.equals("1");
	}

	private TagDataGenerator tagGenerator;

	@SuppressWarnings("unchecked")
	public PerfTesterConsole() {
		this.tagGenerator = new TagDataGenerator();
		
		CronManager.getGlobal().start();
		ServiceManager.getGlobal().startServices();
		
		// The generator starts with stop true, so it sleeps in 50 ms steps and produces nothing
		// until the start command runs.
		new Thread(tagGenerator).start();
		
		CMD cmd = new CMD("quit");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			public Object execute() throws IOException {
				System.out.println("Exiting...");
				// System.exit runs shutdown hooks, including the one main adds, and never returns,
				// so the return below is not reached.
				System.exit(0);
				return null;
			}
		});
		
		cmd = new CMD("exit");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			public Object execute() throws IOException {
				System.out.println("Exiting...");
				System.exit(0);
				return null;
			}
		});
		
		cmd = new CMD("start");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			public Object execute() throws IOException {
				System.out.println("Enable debug messages? (true)");
				ReadLine line = readLine(in, "true");
				
				// goBack abandons the command and leaves the generator settings unchanged.
				if (line.goBack) {
					return null;
				}
				
				boolean debug = false;
				String command = line.line;
				
				try {
					debug = ObjectHelper.figureOutBoolean(command, false);
				} catch (Exception e) {
					debug = false;
				}
				
				// -1 marks that no valid number has been entered yet, so the prompt repeats until
				// a parse succeeds; typing -1 itself also repeats it.
				int throughput = -1;

				do {
					System.out.println("Enter tags/s (10-2000) (400): ");
					line = readLine(in, "400");
					
					if (line.goBack) {
						return null;
					}
					
					command = line.line;
					
					try {
						throughput = Integer.parseInt(command);
					} catch (NumberFormatException e) {
						System.out.println("Invalid tags/s: " + command);
					}
				} while (throughput == -1);
				
				// MathUtil.limit is given the prompt's bounds, 10 and 2000, and the 1000 /
				// throughput below needs a nonzero result.
				throughput = MathUtil.limit(throughput, 10, 2000);
				
				System.out.println("Debug messages are " + (debug ? "enabled" : "disabled"));
				System.out.println("Throughput: " + throughput);
				
				tagGenerator.waitTime = 5;
				// With 5 ms cycles there are 200 cycles a second, so reads per cycle is throughput
				// / 200: 400 tags/s gives 2 reads every 5 ms, and 2000 gives 10.
				tagGenerator.readsPerCycle = throughput / (1000 / tagGenerator.waitTime);
				// Below 200 tags/s one read per cycle, with the sleep that gives the rate.
				if (tagGenerator.readsPerCycle == 0) {
					// Example: 150 tags/s gives 0 reads per cycle, so there is one read per cycle
					// with waitTime 1000 / 150 = 6 ms in integer division, about 166 reads a
					// second before loop overhead.
					tagGenerator.readsPerCycle = 1;
					tagGenerator.waitTime = 1000 / throughput;
				}
				// The counter is cleared and the rate written before stop is cleared, so the
				// generator's first cycle uses the new settings and counts from zero.
				tagGenerator.throughput.clear();
				tagGenerator.stop = false;
				synchronized (tagGenerator.stopLock) {
					tagGenerator.stopLock.notifyAll();
				}
				
				return null;
			}
		});
		
		cmd = new CMD("stop");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			public Object execute() throws IOException {
				System.out.println("Tags/s " + tagGenerator.throughput.getThroughput());
				System.out.println("Stoppping test...");
				tagGenerator.stop = true;
				return null;
			}
		});

	}

	protected void printConsole() {
		System.out.println();
		System.out.println("********************************************");
		System.out.println("*    Performance Tester Console Menu       *");
		System.out.println("********************************************");
		System.out.println("start- Start test");
		System.out.println("stop- Stop test");
		System.out.println("quit - Exit");
		System.out.print("PerfTester_Console>");
	}

	public void executeAsTest() {
		try {
			PerfTesterConsole app = new PerfTesterConsole();
			app.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces random tag reads in its own thread. The console thread writes stop, waitTime and
	 * readsPerCycle, and throughput counts each processed read.
	 */
	class TagDataGenerator implements Runnable {
		private volatile boolean stop = true;
		private Object stopLock = new Object();
		
		private ThroughputX throughput = ThroughputX.getThroughput(2000);
		private Random random = new Random();
		
		private int antennasNo = 4;
		private int muxNo = 4;
		private volatile int waitTime = 10;
		private volatile int readsPerCycle = 1;
		private int randomSize = 12;
		private int tidBitLength = 96;
		private long lastPrint;
		
		private byte[] mask = HexStringX.getArrayFromHexString("100003240000");
		private int epcOffset = 0;
		private int length = 48;
		private String op = "Autnomous.AUTONOMOS.devices";
		
		private ObjectCache<String, Integer> eventCache;
		private ObjectCache<String, Integer> tagCache;
		private ObjectCache<String, TagData> allTagCache;
		
		public TagDataGenerator() {
			if (USE_FAST_CACHE) {
				eventCache = new SelfCleaningObjectCache<String, Integer>(new FastHardLRUCache<String, Integer>(3000, 3000L), 3000L);
				tagCache = new SelfCleaningObjectCache<String, Integer>(new FastHardLRUCache<String, Integer>(3000, 3000L), 3000L);
				allTagCache = new SelfCleaningObjectCache<String, TagData>(new FastHardLRUCache<String, TagData>(20000, 3000L), 3000L);
			} else {
				eventCache = new SelfCleaningObjectCache<String, Integer>(
						new SoftHardLRUCacheX<String, Integer>(1000, 2000, 3000L, false), 3000l);
				tagCache = new SelfCleaningObjectCache<String, Integer>(
						new SoftHardLRUCacheX<String, Integer>(1000, 2000, 3000L, false), 3000l);
				allTagCache = new SelfCleaningObjectCache<String, TagData>(
						new SoftHardLRUCacheX<String, TagData>(1000, 20000, 3000L, false), 3000l);
			}
		}

		public void run() {
			while (true) {
				// While stopped, each pass notifies stopLock and sleeps 50 ms, so the thread
				// checks stop about twenty times a second.
				if (stop) {
					try {
						synchronized (stopLock) {
							stopLock.notify();
						}
						Thread.sleep(50);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				
				if (stop) {
					continue;
				}
				
				try {
					RFIDDeviceCallback.Event.EventType type = RFIDDeviceCallback.Event.EventType.TAG_READ;
					
					for (int i = 0; i < readsPerCycle; i++) {
						int antennaPort = random.nextInt(antennasNo) + 1;
						int mux1 = random.nextInt(muxNo);
						int mux2 = random.nextInt(muxNo);
						TagData td = createTag(antennaPort, mux1, mux2);
						
						// filter on mask
						TagUtil.acceptsBits(td.getEPCBytes(), mask, epcOffset, length, false);
						TagUtil.acceptsBits(td.getEPCBytes(), mask, epcOffset, length, false);
						
						String s = getCacheId(td, op);
						
						// Each cache gets an entry for the key only when none is present, so a
						// repeated key keeps its first value.
						if (eventCache.get(s) == null) {
							eventCache.put(s, 0, 0L);
						}
						
						if (tagCache.get(s) == null) {
							tagCache.put(s, 0, 0L);
						}
						
						if (allTagCache.get(s) == null) {
							allTagCache.put(s, td, 0L);
						}
						
						ReadEvent re = createReadEvent(td);
						Inventory inv = createInventory(re);

						DeviceUtil.createEvent(re.getDeviceId(), RFIDDeviceCallback.Event.EventType.TAG_READ, inv);
						ControllerManager.getDeviceInstance().getProcessor().process(inv);

						throughput.hit();
					}
					
					Thread.sleep(waitTime);
					
					// lastPrint starts at 0, so the first cycle prints at once; later lines come
					// once more than 10 s have passed since the last one.
					if (System.currentTimeMillis() - lastPrint > 10000) {
						System.out.println("Real throughput: " + tagGenerator.throughput.getThroughput() + " tags/s");
						lastPrint = System.currentTimeMillis();
					}
				} catch (Exception e) {
					// An exception is printed and the loop goes on, so one failed read does not
					// end the thread, but the rest of that cycle's reads are skipped.
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Joins the EPC's unique ID, the TID when present, the antenna port and op with dots, as
		 * in id.tid.3.Autnomous.AUTONOMOS.devices. Without a TID the antenna is unboxed from
		 * Integer, so it must be present.
		 */
		private String getCacheId(TagData td, String op) {
			String s = (String) td.getDataForId(TagDataValueId.TID);
			if (s != null) {
				if (op != null) {
					return TagUtil.getUniqueId(td.getEPCBytes()) + "." + s + "." + td.getDataForId(TagDataValueId.ANTENNA_PORT) + "." + op;
				} else {
					return TagUtil.getUniqueId(td.getEPCBytes()) + "." + s + "." + td.getDataForId(TagDataValueId.ANTENNA_PORT);
				}
			} else {
				int antenna = (Integer) td.getDataForId(TagDataValueId.ANTENNA_PORT);
				if (op != null) {
					return TagUtil.getUniqueId(td.getEPCBytes()) + "." + antenna + "." + op;
				} else {
					return TagUtil.getUniqueId(td.getEPCBytes()) + "." + antenna;
				}
			}
		}

		private Inventory createInventory(ReadEvent re) {
			Collection<ReadEvent> c = new ArrayList<ReadEvent>();
			c.add(re);
			return WelmevioObjectFactory.getGlobal().createInventory(re.getDeviceId(), c, Inventory.Type.ASYNCHRONOUS, System.currentTimeMillis());
		}

		private ReadEvent createReadEvent(TagData td) {
			return WelmevioObjectFactory.getGlobal().createReadEvent(td, "device ID", "device IP");
		}
		
		private TagData createTag(Integer antennaPort, Integer mux1, Integer mux2) {
			// The prefix is expanded with width 24 - randomSize, which is 12 here, and randomSize
			// random hex digits follow it.
			String epc = StringUtil.expandString("10000324", 24 - randomSize, '0', 1);
			epc += StringUtil.generateRandomString("0123456789ABCDEF", randomSize);
			String tid = StringUtil.generateRandomString("0123456789ABCDEF", tidBitLength / 4);
			TagData data = ReaderUtil.createTagData(epc, System.currentTimeMillis(), 1, -60, 120, 866000, antennaPort, mux1, mux2, null, null);
			TagDataSetter setter = (TagDataSetter) data;
			setter.setDataInLayer(0, new TagDataValueId[] {TagDataValueId.TID}, new Object[] {tid});
			setter.setDataInLayer(0, TagDataValueId.GPS_LOCATION, GPSUtil.getLocation());
			setter.setDataInLayer(0, TagDataValueId.GPS_TIME, GPSUtil.getTime());
			
			return data;
		}
	}

	public static void main(String[] args) {
		// Arguments are parsed only to check them; on an OptionException the usage is printed and
		// nothing starts.
		CLAParser parser = new CLAParser();
		try {
			parser.parse(args);
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}

		try {
			final PerfTesterConsole start = new PerfTesterConsole();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					start.stop();
				}
			});
			start.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
