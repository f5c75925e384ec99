/*
 * Writes tag data to a serial port chosen from a comma-separated list, one tag per call, through a
 * subclass's doExport. onInit reads the settings, builds a value-less expiring cache and schedules
 * initPort at a fixed delay, and initPort opens the first port that works. process only sends
 * while servingClient is true; an IOException clears that flag and shuts the port, so the next
 * scheduled initPort opens a port again. Before writing, export drops tags that arrive within
 * interTagWaitNanos of the last write and tags still held in the cache. main is a standalone loop
 * that writes fixed byte patterns to local serial devices.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.comm.SerialNative;
import com.welmevio.framework.spec.stats.StatsInfo;
import com.welmevio.mutil.MathUtil;
import com.welmevio.spec.encoder.AdvanNetEncoderException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.collections.Z0TagDataXValueLessExpireCache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;

/**
 * Serial AdvanNet client. Writes tag data to the first configured serial port that can be opened and periodically retries the configured ports.
 * 
 */
public abstract class SerialClientAdvanNetLibX extends InitializableBase implements StatsInfo {

	/**
	 * Global framing defaults, read as hex text and turned into bytes by HexStringX below.
	 */
	private static final String STX = ConfigurationHelper.getGlobal().getStringX("com.welmevio.advannetlib.STX", "com.welmevio.advannetlib.STX", "0x02");
	private static final String ETX = ConfigurationHelper.getGlobal().getStringX("com.welmevio.advannetlib.ETX", "com.welmevio.advannetlib.ETX", "0x03");

	/**
	 * These arrays are static and not final, so the stx/etx values that onInit reads from an
	 * instance's config replace them for every instance of every subclass.
	 */
	protected static byte[] STX_BYTES = HexStringX.getArrayFromHexString(STX);
	protected static byte[] ETX_BYTES = HexStringX.getArrayFromHexString(ETX);

	public static final long MAX_WAIT_TIME = 2500;
	public static final long WAIT_TIME = 80;

	protected static final ClassLog log = ClassLog.getClassLog("[ADVANNETLIB_SERIAL]");
	protected boolean debug;
	protected boolean verbose;

	private boolean servingClient;

	private ThroughputX receivedMessagesTh = ThroughputX.getThroughput(30000);
	private ThroughputX sentMessagesTh = ThroughputX.getThroughput(30000);

	private TCPSocketMultiClientAdvanNetLibConnector parent;

	private static long staticTotalConnects = 0;

	private long lastReadExport;

	private SerialNative transport;

	private List<String> serialPorts;
	private int serialPortIndex = 0;
	private int baudrate;

	private int checkPeriod;

	private Z0TagDataXValueLessExpireCache csvCacheX;

	protected boolean useTID;

	protected long interTagWaitNanos;

	/**
	 * 
	 */
	public SerialClientAdvanNetLibX() {
		super();
	}

	/**
	 * @param parent
	 */
	public SerialClientAdvanNetLibX(TCPSocketMultiClientAdvanNetLibConnector parent) {
		super();
		setParent(parent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.ihg.util.InitializableBase#onInit()
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBooleanX("debug", "com.welmevio.server.advannetlib.Debug", false);
		verbose = ch.getBooleanX("verbose", "com.welmevio.server.advannetlib.Verbose", false);
		checkPeriod = ch.getInt("checkPeriod", 20000);
		baudrate = ch.getInt("baudrate", 9600);
		String tmp = ch.getString("serialPort", "");
		// Ports are tried in list order; an empty setting leaves initPort with nothing to open.
		serialPorts = StringUtil.toList(tmp, ",");
		useTID = ch.getBoolean("useTID", false);
		tmp = ch.getString("stx", null);
		if (ObjectHelper.isNotVoid(tmp)) {
			STX_BYTES = HexStringX.getArrayFromHexString(tmp);
		}
		tmp = ch.getString("etx", null);
		if (ObjectHelper.isNotVoid(tmp)) {
			ETX_BYTES = HexStringX.getArrayFromHexString(tmp);
		}
		// interTagWaitMs is clamped to 100..10000, so a configured 50 becomes 100 ms, which is
		// 100,000,000 ns; after onInit the wait is at least 100 ms.
		interTagWaitNanos = TimeUnit.MILLISECONDS.toNanos(MathUtil.limit(ch.getInt("interTagWaitMs", 100), 100, 10000));
		// The TTL is clamped to 1..60 seconds, so 120 becomes 60; a tag seen again within that
		// time is dropped by export.
		int csvCacheTimeSecs = MathUtil.limit(ch.getInt("csvCacheTimeSecs", 10), 1, 60);
		boolean useAntenna = ch.getBoolean("useAntenna", true);
		csvCacheX = new Z0TagDataXValueLessExpireCache.Builder().doUseAntenna(useAntenna).withTTLNS(TimeUnit.SECONDS.toNanos(csvCacheTimeSecs)).build();
		// initPort is called only from this task, so without a Scheduler service no port is opened
		// and process returns at once for every tag.
		SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
		if (ss != null) {
			// Runs after 1 ms and then checkPeriod ms after each run ends; exceptions are printed
			// and the callback returns true whatever the outcome.
			ss.scheduleTaskWithFixedDelay(new SchedulerServiceCallback() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see net.ihg.framework.service.services.SchedulerServiceCallback#getName()
				 */
				@Override
				public String getName() {
					return "Init Serial Ports";
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see net.ihg.framework.service.services.SchedulerServiceCallback#callback()
				 */
				@Override
				public boolean callback() {
					try {
						initPort();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			}, 1, checkPeriod, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Tries each configured serial port once, starting at the current index.
	 * 
	 * @return true if a port is open
	 */
	private boolean initPort() {
		// A port that is already open is left alone, so the periodic task does nothing while
		// sending works.
		if (servingClient) {
			return true;
		}
		if (serialPorts.size() > 0) {
			// The loop runs once per listed port, starting at serialPortIndex, which persists
			// across calls. With ports [A,B,C] and index 1 it tries B, C, then A. A success leaves
			// the index on that port, so the next reconnect tries it first.
			for (int i = 0; i < serialPorts.size(); i++) {
				try {
					transport = new SerialNative(serialPorts.get(serialPortIndex));
					transport.open();
					transport.setBaudRate(baudrate);
					log.info("Connected to serial port: " + serialPorts.get(serialPortIndex));
					servingClient = true;
					return true;
				} catch (Throwable e) {
					log.error("Error connecting to " + serialPorts.get(serialPortIndex) + ". Message: " + e.getMessage());
					// The port that failed to open or set its baud rate is shut down before the
					// index wraps to the next one.
					if (transport != null) {
						transport.shutdown();
					}
					serialPortIndex++;
					if (serialPortIndex >= serialPorts.size()) {
						serialPortIndex = 0;
					}
				}
			}
		}
		// Reached with an empty list or when every port failed.
		return false;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(TCPSocketMultiClientAdvanNetLibConnector parent) {
		this.parent = parent;
	}

	/**
	 * 
	 */
	private void resetStats() {
		receivedMessagesTh.clear();
		sentMessagesTh.clear();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.framework.spec.stats.StatsInfo#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return servingClient;
	}

	/**
	 * nanoTime of the last completed write; it is only compared as a difference with
	 * System.nanoTime().
	 */
	private long lastSent = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.framework.spec.stats.StatsInfo#getStatsInfo()
	 */
	@Override
	public String getStatsInfo() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.framework.spec.stats.StatsInfo#getLastReadExport()
	 */
	@Override
	public long getLastReadExport() {
		return lastReadExport;
	}

	/**
	 * @param data
	 */
	public void process(TagDataX data) {
		// Tags that arrive while no port is open are dropped without being cached.
		if (!servingClient) {
			return;
		}
		try {
			export(data);
			lastReadExport = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
			// Marks the port lost so the scheduled initPort will reopen it, starting at the same
			// index.
			servingClient = false;
			if (transport != null) {
				transport.shutdown();
			}
		}
	}

	/**
	 * @param data
	 * @throws IOException
	 */
	private void export(TagDataX data) throws IOException {
		if (transport == null || data == null) {
			return;
		}
		// Throttle: with a 100 ms wait, a tag that arrives 40 ms after the last write is dropped
		// before it reaches the cache.
		if (interTagWaitNanos > 0 && System.nanoTime() - lastSent < interTagWaitNanos) {
			return;
		}
		// Duplicates are dropped after the wait check, so a tag already in the cache is skipped
		// until its entry expires. A tag held back by the inter-tag wait is not cached and can be
		// offered again.
		if (!csvCacheX.addIfAbsent(data)) {
			return;
		}
		OutputStream out = transport.getOutputStream();
		doExport(data, out);
		if (interTagWaitNanos > 0) {
			// Updated only after doExport returns, so a write that throws does not restart the
			// wait.
			lastSent = System.nanoTime();
		}
		return;
	}

	/**
	 * Writes one tag to out; an IOException thrown here makes process treat the port as lost.
	 */
	protected abstract void doExport(TagDataX data, OutputStream out) throws IOException;

	/**
	 * @param event
	 * @throws AdvanNetEncoderException
	 * @throws XMapDumpException
	 */
	public void process(AdvanNetEvent event) throws AdvanNetEncoderException, XMapDumpException {

	}

	/**
	 * Port shared by the timer task and the write loop in main.
	 */
	private static SerialNative txrx = null;

	private static Map<String, SerialNative> transports = new HashMap<String, SerialNative>();

	/**
	 * Test harness: writes a 7-byte pattern every 500 ms for 10000 rounds, reopening the device on
	 * failure. Then a timer opens one of three devices when none is open, and a loop writes 20
	 * bytes every 200 ms.
	 */
	public static void main(String[] args) {
		Timer t = new Timer();
		Map<String, SerialNative> transports = new HashMap<String, SerialNative>();
		try {
			String port = "/dev/ttyUSB0";
			SerialNative txrx = new SerialNative(port);
			txrx.open();
			txrx.setBaudRate(9600);
			for (int i = 0; i < 10000; i++) {
				Thread.sleep(500);
				try {
					txrx.write(new byte[] { 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05 });
				} catch (Exception e) {
					e.printStackTrace();
					// if broken reconnect
					txrx.shutdown();
					try {
						txrx = new SerialNative(port);
						txrx.open();
						txrx.setBaudRate(9600);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
			txrx.shutdown();
			byte[] buff = new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 };
			// the timer and the write loop below share the static port, not the local one above
			t.scheduleAtFixedRate(new TimerTask() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.util.TimerTask#run()
				 */
				@Override
				public void run() {
					// First run after 1 ms, then every 15000 ms; it does nothing while txrx is
					// non-null.
					try {
						if (SerialClientAdvanNetLibX.txrx == null) {
							// Tries device indices 0, 1 and 2 and stops at the first one that
							// opens.
							for (int i = 0; i < 3; i++) {
								try {
									if (SerialClientAdvanNetLibX.txrx == null) {
										SerialClientAdvanNetLibX.txrx = new SerialNative("/dev/ttyUSB" + i);
										SerialClientAdvanNetLibX.txrx.open();
										SerialClientAdvanNetLibX.txrx.setBaudRate(9600);
										transports.put("/dev/ttyUSB" + i, SerialClientAdvanNetLibX.txrx);
									} else {
										SerialClientAdvanNetLibX.txrx.open();
									}
									System.out.println("Connected at /dev/ttyUSB" + i);
									break;
								} catch (Exception e) {
									e.printStackTrace();
									// Clearing txrx makes the next index create a new
									// SerialNative.
									if (SerialClientAdvanNetLibX.txrx != null) {
										SerialClientAdvanNetLibX.txrx.shutdown();
										SerialClientAdvanNetLibX.txrx = null;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1, 15000);
			// Runs until a Throwable reaches the outer catch, which cancels the timer.
			while (true) {
				Thread.sleep(200);
				try {
					if (SerialClientAdvanNetLibX.txrx != null) {
						System.out.println("Writting bytes...");
						long now = System.nanoTime();
						SerialClientAdvanNetLibX.txrx.write(buff);
						System.out.println("Written bytes in " + (System.nanoTime() - now) / 1000 + " us");
					}
				} catch (IOException e) {
					e.printStackTrace();
					// if broken reconnect
					SerialClientAdvanNetLibX.txrx.shutdown();
					// Clearing the shared port lets the timer task reopen one on its next run.
					SerialClientAdvanNetLibX.txrx = null;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (t != null) {
				t.cancel();
			}
		}
	}
}
