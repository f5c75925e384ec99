/*
 * Drains a ReadTask's device queue and submits one read per device to a fixed-size shared thread
 * pool, returning the futures. readingDevices counts reads in flight per device. execute raises
 * the count after each submit, and every ReadingThread lowers it through endReading in its finally
 * block, so a finished or failed read frees its place. The number of devices with reads in flight
 * is capped at maxSharedThreads, and the per-device queue limits from DeviceRuntime apply only
 * while debug is on.
 */
package com.welmevio.impl.device.scheduler;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.device.scheduler.ReadTask;
import com.welmevio.spec.device.scheduler.TaskCompletion;
import com.welmevio.spec.device.scheduler.TaskExecutor;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

/**
 * TaskExecutor implementation
 */
public class DefaultTaskExecutor extends InitializableBase implements
		TaskExecutor {
	private final static ClassLog log = ClassLog
			.getClassLog("DefaultTaskExecutor");
	public enum ThreadType {
		SHARED, UNSHARED
	};

	/**
	 * Device to the number of submitted reads not yet finished. It is accessed under a lock on the
	 * map itself.
	 */
	private Map<Device, Integer> readingDevices;
	private Map<Device,Byte> warnMessageRepeat;
	private ExecutorService shared;
	private int maxSharedThreads;
	private byte cycles = 0;
	/**
	 * Static, so the onInit that runs last on any instance sets it for all instances.
	 */
	private static boolean debug;

	public DefaultTaskExecutor() {
		readingDevices = new HashMap<Device, Integer>();
		warnMessageRepeat = new HashMap<Device, Byte>();
	}

	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		// Sets both the pool size and the cap on devices with reads in flight; the default is 20.
		maxSharedThreads = ch.getInt("maxSharedThreads", 20);
		shared = Executors.newFixedThreadPool(maxSharedThreads);
		debug = ch.getBooleanX("debug", "com.welmevio.device.scheduler.DebugTaskExecutor", false);
	}

	@Override
	public List<Future<TaskCompletion>> execute(ReadTask task){
		List<Future<TaskCompletion>> list = new ArrayList<Future<TaskCompletion>>();
		ReadTask.PriorityDevice pd;
		// Each poll removes the device from the task's queue. With DummyReadTask the smallest
		// priority number comes out first.
		while ((pd = task.getDevices().poll()) != null) {
			final Device d = pd.getDevice();
			int busy;
			synchronized (readingDevices) {
				// Counts devices, not reads: one device with three pending reads counts once.
				busy = readingDevices.size();
			}
			if (busy >= maxSharedThreads) {
				log.warn("execute() all reading threads " + maxSharedThreads
						+ " are busy.");
				log.warn("execute() verify configuration.");
				// The device just polled is not put back. Devices still in the queue stay there,
				// and the futures collected so far are returned.
				return list;
			}

			DeviceRuntime dr = DeviceUtil.getRuntime(d);
			Integer queued;
			synchronized (readingDevices) {
				queued = readingDevices.get(d);
			}
			if (log.isDebugEnabled())
				log.debug("Device[" + d.getID() + "] queued operation: "
						+ (queued != null ? queued : 0));

			Byte repeat = warnMessageRepeat.get(d);
			if (repeat == null) {
				repeat = new Byte((byte) 0);
				warnMessageRepeat.put(d, repeat);
			}

			// The limits apply only while debug is on. Example: allowQueuedOps is 2 and queued is
			// 2; with debug the request is discarded, and without debug it is submitted and the
			// count becomes 3. With allowQueuedOps 0, any pending read causes a discard, logged
			// through LogUtil.logWithFrequency.
			if (debug && queued != null && dr.allowQueuedOps() <= 0) {
				LogUtil.logWithFrequency("Device[" + d.getID()
						+ "] has running read operations", 20, log,
						"Device[" + d.getID()
								+ "] has running read operations. "
								+ "Discarding new request. Verify configuration or "
								+ "adjust read estimate time",
						2);
			} else if (debug && queued != null && queued >= dr.allowQueuedOps()) {
				log.warn("Device["
						+ d.getID()
						+ "] has achieved the maximum number of queued operations "
						+ dr.allowQueuedOps() + ". Discarding new request. "
						+ "Verify configuration or " + "adjust read estimate time");
			} else {
				// The anonymous subclass binds the polled device, and passing this lets the thread
				// call endReading when it finishes.
				Future<TaskCompletion> f = shared
						.submit(new ReadingThread(this) {
							@Override
							public Device getDevice() {
								return d;
							}
						});
				list.add(f);

				// One increment per submitted read, matched by one endReading call.
				synchronized (readingDevices) {
					Integer tmp = readingDevices.get(d);
					if (tmp == null)
						readingDevices.put(d, 1);
					else
						readingDevices.put(d, tmp + 1);
				}

			}
			warnMessageRepeat.put(d, (byte) ((byte) warnMessageRepeat.get(d) + 1));
		}

		if (debug && readingDevices.size() > 0)
			log.debug("execute() Concurrent readings: "
					+ readingDevices.size());
		
		return list;
	}

	/**
	 * Reads already submitted still run; a submit after this is rejected by the pool with
	 * RejectedExecutionException.
	 */
	public void terminate() {
		if (shared != null)
			shared.shutdown();
	}

	/**
	 * A count of 1 removes the entry, so the map size drops and frees a slot in execute's cap. A
	 * missing entry is left alone.
	 */
	private void endReading(Device d) {
		synchronized (readingDevices) {
			Integer queued = readingDevices.get(d);
			if (queued != null) {
				if (queued == 1)
					readingDevices.remove(d);
				else
					readingDevices.put(d, queued - 1);
			}
		}
	}

	/**
	 * Static nested, so it reaches its executor only through the explicit parent reference.
	 */
	private abstract static class ReadingThread implements Callable<TaskCompletion> {
		private DefaultTaskExecutor parent;

		public ReadingThread(DefaultTaskExecutor executor) {
			this.parent = executor;
		}

		public abstract Device getDevice();

		/**
		 * Reads the device once, records the read in its runtime and hands the inventory to the
		 * controller's processor chain. A failed read completes with its error.
		 */
		@Override
		public TaskCompletion call() throws Exception {
			Device d = getDevice();
			try {
				Inventory inv = d.rawInventory();
				// touchRead runs only after rawInventory returns, so a failed read leaves lastRead
				// unchanged.
				DeviceManager.getGlobal().getDeviceRuntime().touchRead(d, System.currentTimeMillis());
				InventoryProcessor p = ControllerManager.getDeviceInstance().getProcessor();
				if (p != null)
					p.process(inv);
				return new DummyTaskCompletion(d, false, null);
			} catch (Exception e) {
				log.warn("Device[" + d.getID() + "] read error: " + e.getMessage());
				return new DummyTaskCompletion(d, true, e);
			} finally {
				// Runs on success and on failure, so every submitted read releases its count.
				parent.endReading(d);
			}
		}
	}

	/**
	 * hasError is true only when the read threw, and then ex holds that exception.
	 */
	protected static class DummyTaskCompletion implements TaskCompletion {
		private boolean hasError;
		private Exception ex;
		private Device d;

		protected DummyTaskCompletion(Device d, boolean hasError, Exception ex) {
			this.d = d;
			this.hasError = hasError;
			this.ex = ex;
		}

		@Override
		public Device getDevice() {
			return d;
		}

		@Override
		public boolean hasError() {
			return hasError;
		}

		public Exception getError() {
			return ex;
		}

	}

}
