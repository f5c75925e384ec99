/*
 * Runs a command-line test client that either connects over TCP to a device port or checks a saved
 * capture file, parsing each message and keeping counts. A TCPReader thread reads either STX/ETX
 * byte frames, which it queues as hex text, or text messages that open with a line starting
 * ADVANNET, followed by header lines and a body. It pushes each message onto a shared queue and
 * notifies on that queue's monitor. start() runs the consumer loop on the calling thread and feeds
 * each message to processMessage, which updates the read, unique-EPC and per-type counters. A
 * two-thread scheduler prints those counters every minute and, when enabled, times periodic HTTP
 * queries to port 3161, with main filling the static option fields before it calls start() or
 * validateFile.
 */
package com.welmevio.utils;

import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.MathUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.math.MeasureStats;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.message.Message;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.DateUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.URLUtil;
import net.ihg.util.xmap.XMapParseException;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class AdvanNet3177Client {

	/**
	 * Upper bound on each read in readBody and on the initial size of its output buffer.
	 */
	public static final int BUFFER_LENGTH = 512;
	private static boolean debugInventory = false;
	private static boolean ignoreInventory = false;
	/**
	 * Used by the reader thread to add jitter to processing delays; seeded from both clocks.
	 */
	private static Random r = new Random(System.nanoTime() | System.currentTimeMillis());
	/**
	 * Two threads shared by the stats task and the optional inventory and device query tasks.
	 */
	private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(2);

	static {
		// Read once at class load from system properties, each defaulting to false; a failure is
		// printed and any flag not yet set stays false.
		try {
			debugInventory = ObjectHelper.figureOutBoolean(System.getProperty("com.welmevio.DebugInv"), false);
			ignoreInventory = ObjectHelper.figureOutBoolean(System.getProperty("com.welmevio.IgnoreInv"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Command-line options copied here by main and read by the reader thread, the scheduled tasks
	 * and processMessage.
	 */
	private static boolean noRead;
	private static boolean queryInv;
	private static boolean queryDevices;
	private static int queryInvTime;
	private static int queryDevicesTime;
	private static String system;

	private static boolean verbose;
	private static boolean debug;
	private static boolean frame;
	private static boolean trackUniques;
	private static int processDelay;
	private static int delayPeriod;
	private static int reconnect;

	private String address;
	private int port;
	private Socket socket;

	private TCPReader reader;

	/**
	 * Message rate over a 30-second window, hit by the reader thread once per accepted message.
	 */
	private ThroughputX throughput = ThroughputX.getThroughput(30 * 1000);
	/**
	 * Counts messages the reader accepted, including length-zero ones and ones dropped because the
	 * queue was full.
	 */
	private long totalReceived = 0;
	/**
	 * Message counts keyed by parsed message type, updated in processMessage.
	 */
	private Map<String, Long> receivedByType = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Hand-off from the reader thread to the consumer loop in start(); the queue object's monitor
	 * also carries the wait/notify signalling.
	 */
	private Queue<String> queue = new ConcurrentLinkedQueue<String>();

	/**
	 * Number of tag items seen across all inventory messages.
	 */
	private long totalReads;
	/**
	 * Count per EPC hex string, filled when trackUniques is set.
	 */
	private Map<String, Long> uniqueEpcs = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Single permits guarding each query task; tryAcquire skips a run rather than waiting for the
	 * previous one.
	 */
	private Semaphore invSem = new Semaphore(1);
	private Semaphore devSem = new Semaphore(1);
	/**
	 * Query durations in milliseconds and the character lengths of received inventory messages,
	 * shown side by side by printStats.
	 */
	private MeasureStats invMeasure = MeasureStats.getStats();
	private MeasureStats invMessageSize = MeasureStats.getStats();
	private MeasureStats devMeasure = MeasureStats.getStats();

	/**
	 * Character length of every message drained in start().
	 */
	private MeasureStats messageSize = MeasureStats.getStats();

	private URL invURL;
	private URL devURL;

	private long startTime;

	private String filename;

	/**
	 * Live-mode constructor; port is also read by TCPReader.openSocket.
	 */
	public AdvanNet3177Client(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * main uses this for file validation, where address and port stay unset.
	 */
	public AdvanNet3177Client() {

	}

	/**
	 * Replays a capture file through the same header and body parsing as the reader thread and
	 * parses each body with processMessage. It returns false on a malformed header, on input
	 * ending inside the headers, or on a parse failure, and returns true when the file ends
	 * between messages. A missing Content-length means no body is read. It throws
	 * IllegalArgumentException for a path that is not a readable regular file, and IOException or
	 * a NumberFormatException from a bad Content-length escape it.
	 */
	public boolean validateFile(String filename) throws IOException {
		// Message number for the progress line; it also advances for bodyless messages, so a body
		// following one empty message is reported as message 2.
		int n = 1;
		this.filename = filename;
		File f = new File(filename);
		if (!f.isFile() || !f.canRead()) {
			throw new IllegalArgumentException("Invalid file: " + filename);
		}

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
		try {

		String line = null;
		int length;
		// HTTP header
		while ((line = StreamUtil.readLine(in, "UTF-8", true, true)) != null) {
			int counter = 20;
			while (line == null && counter-- > 0) {
				line = StreamUtil.readLine(in, "UTF-8", true, true);
			}
			if (line == null) {
				line = StreamUtil.readLine(in, "UTF-8", true, true);
				System.out.println("Header line is null. Is in error.");
				return false;
			}
			int errorCounter = 0;
			boolean serveRequest = false;
			// Skips lines until one starts with ADVANNET; the 10002nd consecutive non-matching
			// line rejects the file as garbage.
			do {
				if (line == null) {
					System.out.println("Line is null. Is in error.");
					return false;
				}
				if (line.startsWith("ADVANNET")) {
					StringUtil.getLastPart(line, "/");
					serveRequest = true;
					break;
				}
				if (errorCounter++ > 10000) {
					System.out.println("Receiving garbage data[" + line + "].");
					return false;
				}
				line = StreamUtil.readLine(in, "UTF-8", true, true);
			} while (line != null);
			// The loop condition exits without a header only when readLine returns null, so all
			// earlier messages are accepted.
			if (!serveRequest) {
				// End of file reached while looking for a message header
				System.out.println("Line is null. Is in error.");
				return true;
			}

			// HTTP fields
			length = 0;
			// Header lines run until an empty line; only Content-length, in any case, is used, a
			// blank value meaning 0 and a later occurrence overriding an earlier one.
			while ((line = StreamUtil.readLine(in, "UTF-8", true, true)) != null) {
				if (line.length() == 0) {
					break;
				} else {
					String name = StringUtil.getFirstPart(line, ":");
					String content = StringUtil.getLastPart(line, ":");
					if (name.equalsIgnoreCase("Content-length")) {
						content = content.trim();
						length = ObjectHelper.isVoid(content) ? 0 : Integer.parseInt(content);
					}
				}
			}
			// Input ending before the blank line that closes the headers rejects the file.
			if (line == null) {
				System.out.println("Line is null. Is in error.");
				return false;
			}

			// The body is decoded as UTF-8; if ObjectHelper.isNotVoid rejects it, it is neither
			// parsed nor numbered.
			if (length > 0) {
				byte[] buf = readBody(in, length);
				String rspns = new String(buf, "UTF-8");
				if (ObjectHelper.isNotVoid(rspns)) {
					try {
						processMessage(rspns);
						System.out.println("Validated message " + n++);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Message: " + rspns);
						return false;
					}
				}
			} else {
				n++;
			}
		}

		return true;
		} finally {
			in.close();
		}
	}

	/**
	 * Starts the reader thread and the scheduled tasks, then runs the consumer loop on the calling
	 * thread; that loop has no exit condition. It needs the constructor that sets address and
	 * port.
	 */
	public void start() throws IOException {
		startTime = System.nanoTime();

		// Start TCP Reader & processor
		System.out.print("Connecting at port: " + port + "... ");
		reader = new TCPReader(address, queue);
		reader.start();

		// Stats print 10 s after start, then every 60 s.
		exec.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				printStats();
			}
		}, 10 * 1000, 60 * 1000, TimeUnit.MILLISECONDS);

		// Inventory URL polled every queryInvTime ms (1000 by default); the catch keeps one
		// failure from cancelling later runs, which scheduleAtFixedRate does when a task throws.
		if (queryInv) {
			invURL = new URL("http", address, 3161, "/devices/" + system + "/jsonMinLocation");
			exec.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
					boolean acquired = false;
					try {
						// Non-blocking, so an overlapping run is logged and skipped instead of
						// being queued behind the running query.
						if (invSem.tryAcquire()) {
							acquired = true;
							long l = System.nanoTime();
							runQuery(invURL);
							// Elapsed nanoseconds divided by 1,000,000 gives whole milliseconds; a
							// failed query throws before this line and is not measured.
							invMeasure.addMeasure((System.nanoTime() - l) / (1000 * 1000));
						} else {
							System.out.println("Inventory query is already running.");
						}
					} catch (Exception e) {
						System.out.println("Error running inventory query[" + e.getClass() + "] " + e.getMessage());
					} finally {
						if (acquired) {
							invSem.release();
						}
					}
				}
			}, queryInvTime, queryInvTime, TimeUnit.MILLISECONDS);
		}

		// Same pattern for the /devices/ listing, every queryDevicesTime ms (2000 by default).
		if (queryDevices) {
			devURL = new URL("http", address, 3161, "/devices/");
			exec.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
					boolean acquired = false;
					try {
						if (devSem.tryAcquire()) {
							acquired = true;
							long l = System.nanoTime();
							runQuery(devURL);
							devMeasure.addMeasure((System.nanoTime() - l) / (1000 * 1000));
						} else {
							System.out.println("Devices query is already running.");
						}
					} catch (Exception e) {
						System.out.println("Error running devices query[" + e.getClass() + "] " + e.getMessage());
					} finally {
						if (acquired) {
							devSem.release();
						}
					}
				}
			}, queryDevicesTime, queryDevicesTime, TimeUnit.MILLISECONDS);
		}

		String msg = null;
		long lastStats = 0;
		while (true) {
			try {
				// Emptiness is checked under the queue monitor, and the reader notifies under that
				// monitor after adding, so a message added between the check and wait() still
				// wakes this thread.
				synchronized (queue) {
					while (queue.isEmpty()) {
						queue.wait();
					}
				}

				msg = null;
				// Drains every queued message before waiting again, so one notify can cover
				// several messages.
				while ((msg = queue.poll()) != null) {
					// Debug line at most once a minute; lastStats starts at 0, so the first
					// drained message always logs it.
					if (debug && (System.currentTimeMillis() - lastStats) > 60000) {
						System.out
								.println(
										System.currentTimeMillis() + " received message[" + totalReceived + "]: "
												+ msg.length() + " bytes length. Throughput: "
												+ MathUtil.roundTwoDecimals(throughput.getThroughput()) + " msg/s");
						lastStats = System.currentTimeMillis();
					}
					if (verbose) {
						System.out.println(msg);
					}
					messageSize.addMeasure(msg.length());
					// A parse failure is logged with the raw text and skipped, so draining
					// continues.
					try {
						processMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error parsing message: " + msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
	}

	/**
	 * Re-encodes the text as UTF-8, parses it with MessageUtil and updates the counters by the
	 * parsed class. Each tag item of an inventory adds one to totalReads and, when tracked, one to
	 * its EPC's count. Events and other types are logged in debug mode. Every parsed message then
	 * adds one to receivedByType under its type, and exceptions from parsing propagate before any
	 * counter changes.
	 */
	private void processMessage(String msg) throws InvalidFormatException, XMapParseException, IOException {
		// Process complete message
		// bytes to msg
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(msg.getBytes("UTF-8")));
		Message m = MessageUtil.parseMessage(in, true,
				true);

		if (m instanceof com.welmevio.spec.message.InventoryMessage) {
			// store reads
			invMessageSize.addMeasure(msg.length());
			InventoryMessage im = (InventoryMessage) m;
			InventoryX inv = im.getInventoryX();

			for (TagDataX re : inv.getItems()) {
				totalReads++;
				if (trackUniques) {
					// Example: the same EPC in three reads leaves its entry at 3 while totalReads
					// also grows by 3.
					Long l = uniqueEpcs.get(re.getEPC().toHexString());
					if (l == null) {
						uniqueEpcs.put(re.getEPC().toHexString(), 1L);
					} else {
						uniqueEpcs.put(re.getEPC().toHexString(), l + 1L);
					}
				}
			}
			if (!ignoreInventory && debug) {
				System.out.println("Received Inventory. Total reads so far: " + totalReads);
			}
		} else if (m instanceof com.welmevio.spec.message.EventMessage) {
			AdvanNetEvent e = ((EventMessage) m).getEvent();
			if (debug) {
				System.out.print("Received Event type: " + e.getType());
				if (DeviceEvent.EventType.TAG_ALARM == e.getType()) {
					System.out.println(msg);
				} else {
					System.out.println();
				}
			}
		} else {
			if (debug) {
				System.out.println("Received message type: " + m.getType());
			}
		}

		// Record stats
		Long l = receivedByType.get(m.getType());
		// The first message of a type stores 1, and later ones add 1.
		if (l == null) {
			receivedByType.put(m.getType(), 1L);
		} else {
			receivedByType.put(m.getType(), l + 1);
		}
	}

	/**
	 * Prints the time since start(), then the message, read and unique-EPC totals, then a timing
	 * line for each enabled query kind; it runs on a scheduler thread while the reader and
	 * consumer keep updating the counters.
	 */
	protected void printStats() {
		System.out.println();
		System.out.println(
				"[" + DateUtil.formatRelativeTs((System.nanoTime() - startTime) / (1000 * 1000), false) + "] STATS ");
		System.out.println("Msg received (avg size: " + MathUtil.roundTwoDecimals(messageSize.getAvg()) + "): "
				+ totalReceived + " (" + MathUtil.roundTwoDecimals(throughput.getThroughput())
				+ " msg/s). Msg types: " + receivedByType + " EPCs: " + totalReads + " Unique EPCs:(tracked:"
				+ trackUniques + ") " + uniqueEpcs.size());
		if (queryInv) {
			System.out
					.println("Inventory queries[" + queryInvTime + "]. Total: " + invMeasure.getSamples() + ", min(size: "
							+ invMessageSize.getMin() + "): " + invMeasure.getMin() + " ms, max(size: "
							+ invMessageSize.getMax() + "): " + invMeasure.getMax() + " ms, avg(size: "
							+ MathUtil.roundTwoDecimals(invMessageSize.getAvg()) + "): "
							+ MathUtil.roundTwoDecimals(invMeasure.getAvg()) + " ms");
		}
		if (queryDevices) {
			System.out.println("Device queries[" + queryDevicesTime + "]. Total: " + devMeasure.getSamples() + ", min: "
					+ devMeasure.getMin() + " ms, max: " + devMeasure.getMax() + " ms, avg: "
					+ MathUtil.roundTwoDecimals(devMeasure.getAvg()) + " ms");
		}
	}

	/**
	 * Overridable hook; the return value of URLUtil.readURL is ignored, so only the round-trip
	 * time is measured.
	 */
	protected void runQuery(URL url) throws IOException {
		URLUtil.readURL(url);
	}

	/**
	 * Reads exactly length bytes, at most 512 per read, because one read may return fewer than
	 * asked; for 1300 bytes that means at least three reads, such as 512, 512 and 276. If the
	 * stream ends early, it throws EOFException stating how many bytes arrived.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, BUFFER_LENGTH));
		byte[] chunk = new byte[BUFFER_LENGTH];
		int remaining = length;
		while (remaining > 0) {
			int l = in.read(chunk, 0, Math.min(remaining, BUFFER_LENGTH));
			if (l == -1) {
				throw new EOFException("Unexpected end of stream after " + (length - remaining) + " of " + length
						+ " bytes");
			}
			out.write(chunk, 0, l);
			remaining -= l;
		}
		return out.toByteArray();
	}

	/**
	 * Producer thread that owns the connection: it opens the socket on its first pass and again
	 * whenever isInError is set, reads one message per pass and queues it, then applies the
	 * optional delay and periodic reconnect. An exception marks the connection bad and waits 5 s
	 * before reconnecting, and an interrupt during that wait ends the thread.
	 */
	private class TCPReader extends Thread {

		public static final char CHAR_TAB = 0x09;
		public static final char CHAR_NEW_LINE = 0x0A;
		public static final char CHAR_CR = 0x0D;

		/**
		 * Set by shutdown(); checked at the top of each pass and used to tell a deliberate close
		 * from an error.
		 */
		private boolean shutdown = false;
		/**
		 * Forces openSocket on the next pass; firstRun does the same for the first pass.
		 */
		private boolean isInError;
		private boolean firstRun = true;

		private Socket socket;
		private BufferedInputStream in;

		String IPAddress;
		Queue<String> queue;
		/**
		 * Start of the current reconnect interval, in wall-clock milliseconds.
		 */
		private long lastDisconnect;
		/**
		 * Time of the last processing delay in nanoTime units; because it starts at construction,
		 * with a delayPeriod set the first pause waits one full period.
		 */
		private long lastDelay = System.nanoTime();

		public TCPReader(String IPAddress, Queue<String> queue) {
			this.IPAddress = IPAddress;
			this.queue = queue;
		}

		/**
		 * Also notifies the queue monitor, which wakes the consumer if it is waiting.
		 */
		public void shutdown() {
			shutdown = true;
			synchronized (queue) {
				queue.notify();
			}
		}

		/**
		 * Closes any previous socket, ignoring errors from shutting down its halves, then connects
		 * with a 2 s connect timeout and a 30 s read timeout. A connection that stays silent for
		 * 30 s therefore raises a SocketTimeoutException, which run treats as an I/O error and
		 * reconnects.
		 */
		public void openSocket() throws IOException {
			if (socket != null) {
				try {
					socket.shutdownInput();
				} catch (Exception e) {
					// ignore
				}
				try {
					socket.shutdownOutput();
				} catch (Exception e) {
					// ignore
				}
				socket.close();
			}
			socket = new Socket();
			socket.setSoTimeout(30 * 1000);
			socket.connect(new InetSocketAddress(IPAddress, port), 2000);
			System.out.println("[" + IPAddress + "] connection established.");
			in = new BufferedInputStream(socket.getInputStream());
		}

		@Override
		public void run() {
			int read;
			lastDisconnect = System.currentTimeMillis();
			while (!shutdown) {
				try {
					if (isInError || firstRun) {
						openSocket();
						isInError = false;
						firstRun = false;
					}

					// With noRead the connection is held open but never read; the continue also
					// skips the delay and reconnect steps below.
					if (noRead) {
						sleep(100);
						continue;
					}

					// Frame mode: a frame is the bytes between 0x02 and 0x03, and bytes before the
					// 0x02 are dropped.
					if (frame) {
						// Skip to the start of frame (STX)
						read = -1;
						do {
							read = in.read();
						} while (read != -1 && read != 2);
						if (read == -1) {
							isInError = true;
							continue;
						}
						// Read up to the end of frame (ETX)
						byte[] packet = new byte[1024];
						// The buffer starts at 1024 bytes and doubles when full, so storing the
						// 1025th byte first copies into a 2048-byte array.
						int index = 0;
						do {
							read = in.read();
							if (index == packet.length) {
								packet = Arrays.copyOf(packet, packet.length * 2);
							}
							packet[index++] = (byte) read;
						} while (read != -1 && read != 3);
						// End of stream inside a frame discards it; otherwise index steps back so
						// the stored 0x03 is left out.
						if (read == -1) {
							isInError = true;
							continue;
						} else {
							index--;
						}

						if (debug) {
							System.out.println("Raw data: " + new String(packet, 0, index));
						}

						// The frame is queued as hex text with no queue size limit, unlike text
						// mode below.
						String rspns = HexStringX.printHex(packet, 0, index);
						queue.add(rspns);
						synchronized (queue) {
							queue.notify();
						}

						throughput.hit();
						totalReceived++;
					} else {
						// Text mode reads one message per pass: a header line starting with
						// ADVANNET, header fields up to an empty line, then a body.
						String line = null;
						int counter;
						int length;
						// HTTP header
						line = StreamUtil.readLine(in, "UTF-8", true, true);
						// Up to 20 more reads are tried while readLine returns null; if the header
						// still fails, isInError is set and the continue below reconnects.
						counter = 20;
						while (line == null && counter-- > 0) {
							line = StreamUtil.readLine(in, "UTF-8", true, true);
						}
						if (line == null) {
							line = StreamUtil.readLine(in, "UTF-8", true, true);
							System.out.println("Header line is null. Is in error.");
							isInError = true;
						}
						int errorCounter = 0;
						boolean serveRequest = false;
						// Lines before the header are skipped; the 10002nd consecutive
						// non-matching line resets the connection.
						while (true) {
							if (line == null) {
								System.out.println("Line is null. Is in error.");
								isInError = true;
								break;
							}
							if (line.startsWith("ADVANNET")) {
								StringUtil.getLastPart(line, "/");
								serveRequest = true;
								break;
							}
							if (errorCounter++ > 10000) {
								System.out.println("[" + IPAddress + "] Receiving garbage data[" + line
										+ "]. Resetting connection");
								isInError = true;
								break;
							}
							line = StreamUtil.readLine(in, "UTF-8", true, true);
						}
						if (isInError || !serveRequest) {
							continue;
						}

						// HTTP fields (-1: no Content-length, the body ends at an empty line)
						length = -1;
						// A Content-length header fixes the body size; a blank value gives 0, and
						// a non-numeric one throws NumberFormatException, which the generic
						// handler turns into a reconnect.
						while ((line = StreamUtil.readLine(in, "UTF-8", true, true)) != null) {
							if (line.length() == 0) {
								break;
							} else {
								String name = StringUtil.getFirstPart(line, ":");
								String content = StringUtil.getLastPart(line, ":");
								if (name.equalsIgnoreCase("Content-length")) {
									content = content.trim();
									length = ObjectHelper.isVoid(content) ? 0 : Integer.parseInt(content);
								}
							}
						}
						if (line == null) {
							System.out.println("Line is null. Is in error.");
							isInError = true;
							continue;
						}

						// A fixed-length body is dropped with a message when more than 1024
						// messages are waiting, but it is still counted below.
						if (length > 0) {
							byte[] buf = readBody(in, length);
							String rspns = new String(buf, "UTF-8");
							if (queue.size() > 1024) {
								System.out.println(System.currentTimeMillis() + " Packet discarded!!");
							} else {
								queue.add(rspns);
								synchronized (queue) {
									queue.notify();
								}
							}
						} else if (length < 0) {
							// No Content-length: body lines up to the next empty line are joined
							// with no separator. A Content-length of 0 queues nothing but is still
							// counted.
							StringBuffer sb = new StringBuffer();
							while ((line = StreamUtil.readLine(in, "UTF-8", true, true)) != null) {
								if (line.length() == 0) {
									break;
								} else {
									sb.append(line);
								}
							}
							if (!isInError) {
								queue.add(sb.toString());
								synchronized (queue) {
									queue.notify();
								}
							} else {
								continue;
							}
						}

						throughput.hit();
						totalReceived++;
					}

					// Optional pause: with delayPeriod 0 every message pauses; otherwise the pause
					// comes at most once per delayPeriod ms. The jitter is below a fifth of
					// processDelay, so 500 gives 500 to 599 ms, and values under 5 get no jitter.
					if (processDelay > 0
							&& (delayPeriod == 0 || (System.nanoTime() - lastDelay) > TimeUnit.MILLISECONDS
									.toNanos(delayPeriod))) {
						lastDelay = System.nanoTime();
						// Sleep
						int jitter = processDelay / 5;
						int delay = processDelay + (jitter > 0 ? r.nextInt(jitter) : 0);
						System.out.println(System.currentTimeMillis() + " Pausing for " + delay + " "
								+ TimeUnit.MILLISECONDS.toString());
						TimeUnit.MILLISECONDS.sleep(delay);
					}

					// Reset connection if required
					if (reconnect > 0 && System.currentTimeMillis() - lastDisconnect > reconnect) {
						// reconnect is in milliseconds and must be positive; the socket is closed
						// here and reopened on the next pass because isInError is set.
						System.out.println("[" + IPAddress + "] closing connection...");
						socket.close();
						lastDisconnect = System.currentTimeMillis();
						isInError = true;
					}

				} catch (IOException e) {
					// A closed-socket error during shutdown ends quietly; any other I/O error,
					// including a read timeout or EOFException from readBody, marks the connection
					// bad and waits 5 s.
					if ("Socket closed".equals(e.getMessage()) && shutdown) {
						System.out.println("[" + IPAddress + "] connection closed");
					} else {
						System.err
								.println("[" + IPAddress + "] IOException receiving message: " + e.getMessage() + "");
						isInError = true;
						/**
						 * If caught exception with connection wait for 5
						 * seconds, reinitialize buffer and reopen connection
						 * etc.
						 */
						try {
							long l = 5000;
							System.out.println("[" + IPAddress + "] Waiting " + l + " ms. to reconnect.");
							Thread.sleep(l);
						} catch (InterruptedException e1) {
							System.err.println(
									"[" + IPAddress + "] InterruptedException caught. Terminating thread.");
							break;
						}
					}
				} catch (Exception e) {
					// Other exceptions, such as a bad Content-length, are handled the same way,
					// with a stack trace added.
					System.err.println("[" + IPAddress + "] Exception receiving message: " + e.getMessage());
					e.printStackTrace();

					isInError = true;
					/**
					 * If caught exception with connection wait for 5 seconds,
					 * reinitialize buffer and reopen connection etc.
					 */
					try {
						long l = 5000;
						System.out.println("[" + IPAddress + "] Waiting " + l + " ms. to reconnect.");
						Thread.sleep(l);
					} catch (InterruptedException e1) {
						System.err.println("[" + IPAddress + "] InterruptedException caught. Terminating thread.");
						break;
					}
				}

			}
			System.out.println("End of TCPReader.");

			// Closes the socket once the loop ends, whether through shutdown or an interrupt.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Parses the options into the static fields, then either runs the live client or validates a
	 * file. Either host or file must be given, and host wins when both are. A host that
	 * ObjectHelper.isVoid treats as empty, with no file, prompts on standard input until
	 * NetworkUtil accepts an address. The query options require a system ID, and any option error
	 * prints usage and returns.
	 */
	public static void main(String[] args) throws IOException {
		CLAParser parser = new CLAParser();
		parser.addStringOption("y", "file", "XML file", false, false);
		parser.addStringOption("h", "host", "Host address", false, false);
		parser.addIntegerOption("p", "port", "Host port", false, false);
		parser.addBooleanOption("f", "frame", "Expect frame packets. Do not read lines", false);
		parser.addBooleanOption("d", "debug", "Debug", false);
		parser.addBooleanOption("v", "verbose", "Verbose", false);
		parser.addBooleanOption("n", "no-read", "Connect but do not read", false);
		parser.addIntegerOption("l", "add-delay", "Add random processing delay (ms)", false, false);
		parser.addIntegerOption("m", "delay-period", "Time period between delays (ms)", false, false);
		parser.addStringOption("s", "system", "device/system ID", false, false);
		parser.addBooleanOption("i", "query-inventory", "Queries the device/jsonMinLocation REST call", false);
		parser.addIntegerOption("t", "query-inventory-time",
				"Periodicity of the jsonMinLocation calls. Periodicity is defined frm start of query to new start of query.",
				false, false);
		parser.addBooleanOption("j", "query-devices", "Queries the /devices REST call", false);
		parser.addIntegerOption("u", "query-devices-time",
				"Periodicity of the /devices calls. Periodicity is defined frm start of query to new start of query.",
				false, false);
		parser.addBooleanOption("x", "unique-epcs", "Keep track of unique EPCS (if EPC are dynamic may cause OOE)",
				false);
		parser.addIntegerOption("r", "reconnect-time", "Periodicity of connection reset (s).", false, false);

		String host;
		String file;
		int port;
		try {
			parser.parse(args);
			host = parser.getStringOptionValue("h", null);
			file = parser.getStringOptionValue("y", null);
			if (file == null && host == null) {
				throw new OptionException(OptionException.Type.ILLEGAL_OPTION_VALUE, "The host or the file must be defined");
			}
			if (file == null && ObjectHelper.isVoid(host)) {
				do {
					System.out.println("Enter Address IP");
					BufferedReader buffer = new BufferedReader(new InputStreamReader(System.in));
					host = buffer.readLine();
				} while (!NetworkUtil.isValidAddress(host));
			}
			port = parser.getIntegerOptionValue("p", 3177);
			debug = parser.getBooleanOptionValue("d", false);
			verbose = parser.getBooleanOptionValue("v", false);
			noRead = parser.getBooleanOptionValue("n", false);
			frame = parser.getBooleanOptionValue("f", false);
			trackUniques = parser.getBooleanOptionValue("x", false);
			processDelay = parser.getIntegerOptionValue("l", 0);
			delayPeriod = parser.getIntegerOptionValue("m", 0);
			system = parser.getStringOptionValue("s", null);
			queryInv = parser.getBooleanOptionValue("i", false);
			queryDevices = parser.getBooleanOptionValue("j", false);
			if ((queryInv || queryDevices) && ObjectHelper.isVoid(system)) {
				throw new OptionException(OptionException.Type.ILLEGAL_OPTION_VALUE, parser.getOption("s", String.class));
			}
			queryInvTime = parser.getIntegerOptionValue("t", 1000);
			queryDevicesTime = parser.getIntegerOptionValue("u", 2000);
			// Reconnect time is given in seconds; the default -1 becomes -1000 ms, which the
			// reader treats as off.
			reconnect = parser.getIntegerOptionValue("r", -1) * 1000;
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}

		try {
			if (ObjectHelper.isNotVoid(host)) {
				AdvanNet3177Client server = new AdvanNet3177Client(host, port);
				server.start();
			} else {
				AdvanNet3177Client server = new AdvanNet3177Client();
				try {
					// A false result is turned into an exception so that both failure kinds print
					// the same error banner.
					if (!server.validateFile(file)) {
						throw new IllegalStateException("Invalid stream in " + file);
					}
					System.out.println("=========== VALIDATED ============");
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("=========== ERROR VALIDATING ============");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
