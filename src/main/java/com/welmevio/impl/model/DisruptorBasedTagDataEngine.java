/*
 * Tags from a single producer are copied into a Disruptor ring buffer, and one handler thread
 * passes each to the AdvanNet library instance and then to the real-time processors. A separate
 * poller thread drains the same ring every 2 seconds into copied batches of up to 512 for the
 * batch processors. A custom wait strategy notices idle periods and sends null to the library and
 * processors as a tick. onInit reads configuration and builds the disruptor, and start must follow
 * it, because handlers are attached there before the ring starts. Query methods walk the ring
 * backwards or forwards from its cursor, and overload() tunes a duplicate-suppression TTL with
 * hysteresis.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannetlib.AdvanNetLibInstance;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.model.TagDataBatchProcessor;
import com.welmevio.spec.model.TagDataEngine;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.spec.model.TagDataXProcessor;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.ThreadFactoryX;
import com.welmevio.util.collections.Z0TagDataXValueLessExpireCache;
import com.welmevio.util.math.MeasureStats;
import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventPoller;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.ihg.mutil.StringUtil;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.log.Log;

/**
 * 
 * Tag pipeline engine based on LMAX Disruptor
 * 
 */
public class DisruptorBasedTagDataEngine extends InitializableBase implements TagDataEngine, DisruptorInactivityListener {

	protected static ClassLog log = ClassLogFactory.getLog("[TAG_ENGINE]");
	/**
	 * overload() compares its counters with this value using ==, so with the default of 128 the
	 * TTL changes on the 129th call of one kind since the last change.
	 */
	private static final int hysteresisPeriod = ConfigurationHelper
	      .getGlobal()
	      .getIntX("com.welmevio.engine.HysteresisPeriod", "com.welmevio.engine.HysteresisPeriod", 128);

	private static final boolean DEBUG = ConfigurationHelper
	      .getGlobal()
	      .getBooleanX("com.welmevio.engine.Debug", "com.welmevio.engine.Debug", false);

	Disruptor<TagDataX> disruptor;
	List<TagDataXProcessor> realTimeProcessors = new ArrayList<>();
	RFIDReadMode readMode = null;

	List<TagDataXBatchProcessor> twoSecondsBatchProcessors = new ArrayList<>();
	
	/**
	 * Tags processed by the handler are added here with the cacheTTL current at that moment, so a
	 * tag seen again within its TTL is not reprocessed.
	 */
	private Z0TagDataXValueLessExpireCache tagCacheX = new Z0TagDataXValueLessExpireCache.Builder()
	      .withInitialCapacity(2048)
	      .withTTLNS(TimeUnit.MILLISECONDS.toNanos(1000)).build();

	/**
	 * Zero disables suppression, so every tag reaches anlib.process. overload() moves it in 1 s
	 * steps between 0 and 30 s.
	 */
	private long cacheTTL = TimeUnit.MILLISECONDS.toNanos(0);
	private long cacheTTLStep = TimeUnit.MILLISECONDS.toNanos(1000);

	long start;
	boolean isStarted = false;
	private int inactivityPeriod;
	// for debug purpose
	MeasureStats ms = MeasureStats.getStats();
	int counter = 0;
	boolean first = true;
	private AdvanNetLibInstance anlib;
	/**
	 * -1 means mark() has never run, and getEntriesFromMarker then returns an empty list.
	 */
	private long marker = -1;
	private ScheduledFuture<?> cancelTagCacheTask;
	private volatile Thread pollerThread;
	private boolean shuttingDown;
	/**
	 * counter1 counts overloaded calls and counter2 non-overloaded ones; both reset only when the
	 * TTL step fires.
	 */
	private int counter1 = 0;
	private int counter2 = 0;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// This must be set before init(), because the wait strategy constructor reads
		// getInactivityNanos once; the default is 50 ms.
		inactivityPeriod = ch.getIntX("inactivityPeriod", "com.welmevio.process.disruptor.InactivityPeriod", 50);

		// A comma-separated list of class names. An instance of the wrong type is logged and
		// skipped, and a failing class is printed and skipped, so the others still load.
		String tmp = ch.getString("twoSecondsBatch");
		if (ObjectHelper.isNotVoid(tmp)) {
			List<String> l = StringUtil.toList(tmp, ",");
			for (String clazz : l) {
				try {
					Object obj = ClassFactoryManager.getGlobal().getInstance(clazz);
					if (!(obj instanceof TagDataXBatchProcessor)) {
						Log.warn("Bad TagDataXBatchProcessor class: "
								+ obj);
						continue;
					}
					twoSecondsBatchProcessors.add((TagDataXBatchProcessor) obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		tmp = ch.getString("realTime");
		if (ObjectHelper.isNotVoid(tmp)) {
			List<String> l = StringUtil.toList(tmp, ",");
			for (String clazz : l) {
				try {
					Object obj = ClassFactoryManager.getGlobal().getInstance(clazz);
					if (!(obj instanceof TagDataXProcessor)) {
						Log.warn("Bad TagDataXProcessor class: " + obj);
						continue;
					}
					// A processor that is also an RFIDReadMode becomes the tag filter; if several
					// are listed, the last one wins.
					if (obj instanceof RFIDReadMode) {
						if (readMode != null) {
						  Log.warn("More than one readMode defined: "
								  + readMode.getClass()
								  + ", and "
								  + obj.getClass());
						  Log.warn("Using readMode " + obj.getClass());
						}
						readMode = (RFIDReadMode) obj;
					}
					realTimeProcessors.add((TagDataXProcessor) obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		init();
	}

	@Override
	public void publish(final TagDataX data) {
		// Accepts the tag if there is no read mode, its software filter is enabled, or it accepts
		// the tag. The translator exports the data into the preallocated ring slot, so later
		// changes to the caller's object do not reach the ring. The ring is built for a single
		// producer.
		if (!shuttingDown && (readMode == null || readMode.isSWFilterEnabled() || readMode.acceptsTag(data))) {
			disruptor.publishEvent( (event, sequence, tagdata) -> tagdata.export(event), data);
		}
	}

	/**
	 * Wraps all consumers as one parallel handler group; Disruptor only allows this before
	 * disruptor.start().
	 */
	public void handleWith(TagDataConsumer ... consumers) {
		@SuppressWarnings("unchecked")
		EventHandler<TagDataX> l[] = new EventHandler[consumers.length];
		int counter = 0;
		for (TagDataConsumer c : consumers) {
			l[counter++] = new EventHandlerImpl(c);
		}
		disruptor.handleEventsWith(l);
	}
	
	public void clearHandlers() {
	}

	public void init() {
		ThreadFactory tf = new ThreadFactoryX()
				.priority(3)
				.stackSize(0L)
				.wrapRunnable(false)
				.pattern("Disruptor workers", true)
				.daemon(false)
				.finishConfig();
		// The wait strategy's first wait after a read sleeps 3 ms, and later waits park for 0.5
		// ms.
		disruptor = new Disruptor<>(DefaultTagDataX::new, 
				AdvanNetUtil.READ_BUFFER, 
				tf, 
				ProducerType.SINGLE,
				new TagDataWaitStrategy(3, 500000L, this));
	}

	@Override
	public synchronized void start() {
		if (isStarted) {
			return;
		}
		start = System.nanoTime();

		anlib = AdvanNetManager.getGlobal().getAdvanNetLib();
		handleWith(new TagDataConsumer() {
			@Override
			public void consume(TagDataX data, boolean endOfBatch) {
				try {
					long now = System.nanoTime();
					// With a non-zero TTL, a cached repeat only flushes the library's buffers.
					// Otherwise the tag is processed and cached, so a repeat arriving 400 ms later
					// under a 1 s TTL is suppressed.
					if (cacheTTL != 0L && tagCacheX.contains(data)) {
						anlib.flushBuffers();
					} else {
						anlib.process(data);
						tagCacheX.addIfAbsent(data, cacheTTL);
					}
					ms.addMeasure((System.nanoTime() - now) / 1000l);
					// Every 256 events the stats are printed when debugging and then cleared, so
					// each report covers one window.
					if (++counter == 256) {
						counter = 0;
						long delay = System.currentTimeMillis() - data.getTimestamp();
						if (DEBUG) {
							System.out.println("ANLIB>>process: "
									+ ms
									+ " us. Delay: "
									+ delay
									+ " ms. Size-Cursor: "
									+ (disruptor.getBufferSize() - disruptor.getCursor())
									+ " full: " 
									+ (disruptor.getBufferSize() - disruptor.getRingBuffer().remainingCapacity()));
						}
						ms.clear();
					}
					// Runs on the handler thread. The catch is outside this loop, so an exception
					// from one processor skips the rest of the processors for that event.
					int n = realTimeProcessors.size();
					for (int i = 0; i < n; i++) {
						TagDataXProcessor p = realTimeProcessors.get(i);
						p.process(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		RingBuffer<TagDataX> ringBuffer = disruptor.getRingBuffer();
		final EventPoller<TagDataX> poller = ringBuffer.newPoller();
		// Gating on the poller's sequence stops the producer from overwriting slots the batch
		// thread has not read yet, so a slow batch processor can stall publish.
		ringBuffer.addGatingSequences(poller.getSequence());
		Thread t = new Thread(new Runnable() {
			EventPoller.Handler<TagDataX> r = new BufferedCollectionEventPoller(twoSecondsBatchProcessors);

			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(2000l);
						// A poll hands every available event to the handler. When it returns IDLE
						// or GATING, the handler gets null, which batch processors receive as
						// process(null, 0).
						if (EventPoller.PollState.PROCESSING != poller.poll(r)) {
							r.onEvent(null, 0L, false);
						}
					} catch (InterruptedException e) {
						// shutdown() interrupts this thread, which ends the loop, whether the
						// interrupt lands in the sleep or between polls.
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		pollerThread = t;
		t.start();
		disruptor.start();
		isStarted = true;
	}

	@Override
	public List<TagDataX> getEntriesByPeriod(int periodMs) {
		LinkedList<TagDataX> l = new LinkedList<>();
		TagDataX data;
		long now = System.currentTimeMillis();
		// Walks back from the newest published sequence, at most one ring's worth, and stops at
		// the first entry older than periodMs, so the list is newest first. Before any publish the
		// cursor is -1 and the list is empty.
		long cursor = disruptor.getCursor();
		int size = AdvanNetUtil.READ_BUFFER;
		while (cursor >= 0L && size -- > 0) {
			data = disruptor.get(cursor--);
			if ((now - data.getTimestamp()) > periodMs) {
				break;
			}
			if (readMode == null || readMode.isSWFilterEnabled() || readMode.acceptsTag(data)) {
				l.add(data);
			}
		}
		return l;
	}
	
	@Override
	public List<TagDataX> getEntriesSinceTime(long startTime) {
		LinkedList<TagDataX> l = new LinkedList<>();
		TagDataX data;
		long cursor = disruptor.getCursor();
		int size = AdvanNetUtil.READ_BUFFER;
		while (cursor >= 0L && size -- > 0) {
			data = disruptor.get(cursor--);
			if (data.getTimestamp() < startTime) {
				break;
			}
			if (readMode == null || readMode.isSWFilterEnabled() || readMode.acceptsTag(data)) {
				l.addFirst(data);
			}
		}
		return l;
	}
	
	public void shutdown() {
		if (disruptor != null) {
			// The flag is set first so publish drops new tags while Disruptor.shutdown waits for
			// the handlers to drain the ring.
			shuttingDown = true;
			disruptor.shutdown();
		}
		Thread t = pollerThread;
		if (t != null) {
			t.interrupt();
			pollerThread = null;
		}
	}

	@Override
	public long getInactivityNanos() {
		return TimeUnit.MILLISECONDS.toNanos(inactivityPeriod);
	}

	@Override
	public void onInactivity() {
		// Runs on the handler thread from the wait strategy. Null tells the library and each
		// real-time processor that nothing arrived during the inactivity period.
		anlib.process(null);
		int n = realTimeProcessors.size();
		for (int i = 0; i < n; i++) {
			TagDataXProcessor p = realTimeProcessors.get(i);
			p.process(null);
		}
	}
	
	@Override
	public void addRealTimeConsumer(TagDataXProcessor consumer) {
		// Duplicates are ignored. A read-mode consumer replaces any existing read mode after the
		// warning.
		if (consumer != null && !realTimeProcessors.contains(consumer)) {
			realTimeProcessors.add(consumer);
			if (consumer instanceof RFIDReadMode) {
				if (readMode != null) {
					Log.warn("More than one readMode defined: "
							+ readMode.getClass()
							+ ", and "
							+ consumer.getClass());
					Log.warn("Using readMode " + consumer.getClass());
				}
				readMode = (RFIDReadMode) consumer;
			}
		}
	}
	
	@Override
	public void removeRealTimeConsumer(TagDataXProcessor consumer) {
		if (consumer != null && realTimeProcessors.contains(consumer)) {
			realTimeProcessors.remove(consumer);
		}
		// The identity check runs even when the consumer was not in the list, so it also clears a
		// read mode that came from addBatchConsumer.
		if (readMode == consumer) {
			readMode = null;
		}
	}	

	@Override
	public void addBatchConsumer(TagDataXBatchProcessor consumer) {
		// This list is shared with the poller thread's handler, which reads it by index every 2
		// seconds.
		if (consumer != null && !twoSecondsBatchProcessors.contains(consumer)) {
			twoSecondsBatchProcessors.add(consumer);
			if (consumer instanceof RFIDReadMode) {
				if (readMode != null) {
					Log.warn("More than one readMode defined: "
							+ readMode.getClass()
							+ ", and "
							+ consumer.getClass());
					Log.warn("Using readMode " + consumer.getClass());
				}
				readMode = (RFIDReadMode) consumer;
			}
		}
	}
	
	@Override
	public void mark() {
		if (disruptor != null) {
			// Points at the next sequence to be published; with cursor 99 the marker is 100.
			marker = disruptor.getCursor() + 1;
		}
	}

	@Override
	public List<TagDataX> getEntriesFromMarker() {
		if (marker == -1) {
			return Collections.emptyList();
		}
		List<TagDataX> l = new ArrayList<>();
		long cursor = disruptor.getCursor();
		TagDataX data;
		// Reads forward from the marker to the cursor inclusive; if the cursor moved from 99 to
		// 104, sequences 100–104 are read before filtering.
		for (long i = marker; i <= cursor; i++) {
			data = disruptor.get(i);
			if (readMode == null || readMode.isSWFilterEnabled() || readMode.acceptsTag(data)) {
				l.add(data);
			}
		}
		return l;
	}

	@Override
	public void overload(boolean overloaded) {
		// Example: with TTL 0 and the default period, the 129th overloaded call raises the TTL to
		// 1 s. A DEVICE_WARN event is sent on every such step, even when the TTL is already at the
		// 30 s cap.
		if (overloaded && counter1++ == hysteresisPeriod) {
			if (cacheTTL < TimeUnit.SECONDS.toNanos(30)) {
				cacheTTL += cacheTTLStep;
				log.info("Increased tag cache TTL to :" + TimeUnit.NANOSECONDS.toSeconds(this.cacheTTL) + " s");
			}
			counter1 = counter2 = 0;
			DeviceInfoEvent e = (DeviceInfoEvent) AdvanNetEventUtil.createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_WARN);
			e.setDeviceId(DeviceUtil.getFirstDeviceID());
			e.addInfo("One or more 3177 TCP listeners are not processing data fast enough. "
					+ "The epcs will be filtered with a TTL value of "
					+ TimeUnit.NANOSECONDS.toSeconds(this.cacheTTL)
					+ " seconds. Some reader generated data won't be sent.");
			AdvanNetEventUtil.sendEvent(e, null);
		} else if (!overloaded && counter2++ == hysteresisPeriod) {
			if (cacheTTL > 0L) {
				cacheTTL -= cacheTTLStep;
				log.info("Decreased tag cache TTL to :" + TimeUnit.NANOSECONDS.toSeconds(this.cacheTTL) + " s");
			}
			counter1 = counter2 = 0;
		}
	}

	/**
	 * Waits in the handler thread. The first miss after a read sleeps afterReadMs, and later
	 * misses park betweenReadsNanos, so polling tightens the longer the ring stays empty.
	 */
	static final class TagDataWaitStrategy
	 implements WaitStrategy
	{
		private int afterReadMs;
		private long betweenReadsNanos;
		private long lastActivity;
		private DisruptorInactivityListener l;
		/**
		 * Captured once in the constructor, so later changes to the listener's period are not
		 * seen.
		 */
		private long inactivity;
		
		public TagDataWaitStrategy(int afterReadMs, long betweenReadsNanos, DisruptorInactivityListener l) {
			this.afterReadMs = afterReadMs;
			this.betweenReadsNanos = betweenReadsNanos;
			this.l = l;
			this.inactivity = l.getInactivityNanos();
			lastActivity = System.nanoTime();
		}

		@Override
		public long waitFor(long sequence, Sequence cursor, Sequence dependentSequence, SequenceBarrier barrier)
				throws AlertException, InterruptedException {
			boolean first = true;
			long availableSequence;
			int counter = 0;
			while ((availableSequence = dependentSequence.get()) < sequence) {
				applyWaitMethod(barrier, first);
				first = false;
				// The clock is checked only every 111 loops, after one 3 ms sleep and 110 parks of
				// 0.5 ms, so inactivity is detected after about 58 ms or more. That is later than
				// the 50 ms default.
				if (++counter == 111) {
					if (System.nanoTime() - lastActivity > inactivity) {
						l.onInactivity();
						// Resetting here makes onInactivity repeat about once per period while the
						// ring stays empty.
						lastActivity = System.nanoTime();
					} 
					counter = 0;
				}
			}
			// Any return counts as activity and restarts the inactivity clock.
			lastActivity = System.nanoTime();
			return availableSequence;
		}

		@Override
		public void signalAllWhenBlocking() {
		}
		
		private void applyWaitMethod(final SequenceBarrier barrier, final boolean first)
	      throws AlertException, InterruptedException
	   {
		   // Throws AlertException once the barrier is alerted on halt, which is how disruptor
		   // shutdown stops this loop.
		   barrier.checkAlert();
		   if (first) {
		   	Thread.sleep(afterReadMs);
		   } else {
		   	LockSupport.parkNanos(betweenReadsNanos);	
		   }
	   }
	}
	
	/**
	 * EventPoller Handler implementation
	 * that hands data to the batch processors in batches.
	 *
	 */
	static final class BufferedCollectionEventPoller
	 implements EventPoller.Handler<TagDataX>
	{
		static final int BUFFER_SIZE = 512;
		/**
		 * Events are exported into these reused slots, so processors get copies that the next
		 * batch overwrites and must not keep.
		 */
		TagDataX[] buffer = new TagDataX[BUFFER_SIZE];
		int buffIndex = 0;
		List<TagDataXBatchProcessor> processors;
		
		BufferedCollectionEventPoller(List<TagDataXBatchProcessor> processors) {
			for (int i = 0; i < BUFFER_SIZE; i++) {
				buffer[i] = new DefaultTagDataX();
			}
			this.processors = processors;
		}
		
		@Override
		public boolean onEvent(TagDataX event, long sequence, boolean endOfBatch) throws Exception {
			// A null event is the poller thread's idle tick and is forwarded as process(null, 0).
			if (event == null) {
				int n = processors.size();
				for (int i = 0; i < n; i++) {
					TagDataXBatchProcessor processor = processors.get(i);
					processor.process(null, 0);
				}
			} else {
				// Flushes when slot 511 is filled, which makes 512 entries, or at the end of a
				// poll. Three events ending a poll give process(buffer, 3). The finally block
				// resets the index even if a processor throws.
				if (buffIndex == BUFFER_SIZE - 1 || endOfBatch) {
					event.export(buffer[buffIndex++]);
					try {
						int n = processors.size();
						for (int i = 0; i < n; i++) {
							TagDataXBatchProcessor processor = processors.get(i);
							processor.process(buffer, buffIndex);
						}
					} finally {
						buffIndex = 0;
					}
				} else {
					event.export(buffer[buffIndex++]);
				}
			}
			return true;
		}	
	}
	
	static final class BufferedEventPoller
	 implements EventPoller.Handler<TagDataX>
	{
		static final int BUFFER_SIZE = 512;
		TagDataX[] buffer = new TagDataX[BUFFER_SIZE];
		int buffIndex = 0;
		private TagDataBatchProcessor processor;
		
		BufferedEventPoller(TagDataBatchProcessor processor) {
			for (int i = 0; i < BUFFER_SIZE; i++) {
				buffer[i] = new DefaultTagDataX();
			}
			this.processor = processor;
		}
		
		@Override
		public boolean onEvent(TagDataX event, long sequence, boolean endOfBatch) throws Exception {
			// Same batching for one processor, without the null tick and without a finally, so a
			// throwing processor leaves buffIndex unreset.
			if (buffIndex == BUFFER_SIZE - 1 || endOfBatch) {
				event.export(buffer[buffIndex++]);
				processor.process(buffer, buffIndex);
				buffIndex = 0;
			} else {
				event.export(buffer[buffIndex++]);
			}
			return true;
		}	
	}
	
	static class EventHandlerImpl
	 implements EventHandler<TagDataX>
	{
		private TagDataConsumer c;

		EventHandlerImpl(TagDataConsumer c) {
			this.c = c;
		}

		@Override
		public void onEvent(TagDataX event, long sequence, boolean endOfBatch) throws Exception {
			// The sequence number is dropped; consumers see only the event and the end-of-batch
			// flag.
			c.consume(event, endOfBatch);
		}
	}
}
