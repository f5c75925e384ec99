/*
 * Takes tag reads and device events and frames each one as a header block followed by an encoded
 * body. The header holds a version line, an optional content length and a content type. The framed
 * bytes go to the clients of an NIO socket listener. onInit reads configuration and builds the
 * listener, and start launches it and registers a cron callback that prints the listener's stats.
 * sendEvent only queues events while clients are connected. process, or synch, which passes null,
 * exports the tag data first and then drains the queue, writing every frame through one shared
 * ByteBuffer.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.device.impl.DefaultGPIDeviceEvent;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannetlib.AdvanNetLibConnector;
import com.welmevio.spec.advannetlib.AdvanNetLibException;
import com.welmevio.spec.advannetlib.AdvanNetLibMsgExporter;
import com.welmevio.spec.encoder.AdvanNetEncoderException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.protocol.LibTransport1_0;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.io.MyByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.ihg.framework.message.Message;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;

import org.jctools.queues.MpmcArrayQueue;

public class TCPNIOSocketMultiClientAdvanNetLibConnector extends InitializableBase
		implements AdvanNetLibConnector, CronCallback {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNETLIB]");
	/**
	 * The configured size (default 1024) is rounded up to a power of two, for example 1000 becomes
	 * 1024. MpmcArrayQueue allows concurrent consumers, since sendEvent removes the oldest events
	 * when it is full while process drains the queue.
	 */
	private static final int MAX_QUEUE_SIZES = MathUtil
			.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal()
					.getIntX("com.welmevio.an.MaxQueueSize", "com.welmevio.an.MaxQueueSize", 1024));
	/**
	 * When true, the body is encoded into a side buffer first, so its byte count can go into a
	 * content-length header ahead of it. When false, no length header is written and the body is
	 * encoded straight into the output.
	 */
	private static final boolean ADD_CONTENT_LENGTH = ConfigurationHelper.getGlobal()
			.getBooleanX("com.welmevio.advannetlib.AddContentLength", "com.welmevio.advannetlib.AddContentLength", true);
	/**
	 * Chooses the text XML content type bytes when true and the application XML bytes when false;
	 * each export method writes the choice after the content-type name.
	 */
	private static final boolean USE_TEXT_XML_CONTENT_TYPE = ConfigurationHelper.getGlobal()
			.getBooleanX("com.welmevio.advannetlib.UseTextXML", "com.welmevio.advannetlib.UseTextXML", true);
	public static final long MAX_WAIT_TIME = 2500;
	public static final long WAIT_TIME = 80;
	private int port = 3177;
	private boolean debugPerf;

	private AdvanNetLibNIOSocketListener listener;
	private AdvanNetLibMsgExporter exporter = new DummyExporter();

	/**
	 * Starts at 4096 bytes and is doubled by process whenever an export overflows it. With
	 * reuseBuffers on, clear only resets position and limit, so a grown buffer keeps its larger
	 * capacity for later messages. With it off, every message starts again from a new 4096-byte
	 * buffer.
	 */
	private ByteBuffer tmpBuffer = ByteBuffer.allocate(4096);
	/**
	 * Filled by sendEvent and drained by process; its capacity is MAX_QUEUE_SIZES.
	 */
	private Queue<AdvanNetEvent> eventQueue = new MpmcArrayQueue<AdvanNetEvent>(MAX_QUEUE_SIZES);
	/**
	 * Passed unchanged to the listener; main fills it with a "class" entry naming the per-client
	 * class.
	 */
	private Map clientThread;
	private String cronSpec;
	private CronHandler cronHandler;
	private SerialClientAdvanNetLibX serialClient;
	private int initialClients;
	private int maxClients;
	/**
	 * Controls both tmpBuffer here and the exporter's side buffer: when true they are reset and
	 * reused, and when false they are reallocated for each message.
	 */
	private boolean reuseBuffers;

	@Override
	public void onInit() {
		// Configuration is read here, and the listener is built from it without being started;
		// start launches it.
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		debugPerf = ch.getBoolean("debugPerf", false);
		reuseBuffers = ch.getBooleanX("reuseBuffers", "com.welmevio.advannetlib.reuseBuffer", true);

		initialClients = ch.getInt("initialClients", 2);
		maxClients = ch.getInt("maxClients", 4);
		port = ch.getInt("port", 3177);
		clientThread = ch.getMap("clientThread");
		cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");
		// Optional; when set, process hands each non-null read to it before any network export.
		serialClient = (SerialClientAdvanNetLibX) ch.getObject("serialClient");
		exporter = (AdvanNetLibMsgExporter) ch.getObject("exporter");
		// The inner exporter is the fallback when configuration names none.
		if (exporter == null) {
			exporter = new DummyExporter();
		}
		listener = new AdvanNetLibNIOSocketListener("DATA", port, initialClients, maxClients, clientThread);
	}

	private void init() {
	}

	@Override
	public void sendEvent(AdvanNetEvent event) throws AdvanNetLibException {

		if (debugPerf) {
			log.info("sendMessage() received message");
		}

		// With no client connected the event is dropped at once, so the queue does not fill with
		// events nobody would receive.
		if (!hasOpenConnections()) {
			return;
		}
		if (!eventQueue.offer(event)) {
			// Makes room by discarding up to 128 of the oldest events, then offers the new event
			// once more. For example, a full queue of 1024 drops to 896 and then holds 897.
			log.info("Events queue is full, reoving oldest elements[128]");
			for (int i = 0; i < 128; i++) {
				eventQueue.poll();
			}
			eventQueue.offer(event);
		}

	}

	@Override
	public boolean hasOpenConnections() {
		// Uses the listener's current client count, while getOpenConnections and process ask the
		// listener for open connections instead.
		return listener != null ? listener.getCurrentClients() > 0 : false;
	}

	@Override
	public int getOpenConnections() {
		return listener != null ? listener.getOpenConnections() : 0;
	}

	@Override
	public String getStatsInfo() {
		return listener != null ? listener.getInfo() : "";
	}

	public List<InetAddress> getRemoteAddresses() {
		return listener != null ? listener.getRemoteAddresses() : Collections.EMPTY_LIST;
	}

	public synchronized void clearConnections() {
		if (listener != null) {
			listener.clearConnections();
		}
	}

	@Override
	public synchronized void start() {
		init();
		// A listener set before start, as main does, is used as-is; one ended by shutdown is
		// replaced, so the agent can start again.
		if (listener == null || listener.getState() == Thread.State.TERMINATED) {
			listener = new AdvanNetLibNIOSocketListener("DATA", port, initialClients, maxClients, clientThread);
		}
		// Only a listener that is not yet running is started, and the cron spec is registered only
		// while cronHandler is still null, so repeated calls do not start or register anything
		// twice.
		if (!listener.isAlive()) {
			listener.start();
		}

		if (!ObjectHelper.isVoid(cronSpec) && cronHandler == null) {
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
		}
	}

	@Override
	public synchronized void shutdown() {
		// Requires a listener, so onInit or start must have run first. The cron handler stays set,
		// so a later start does not register a second one.
		listener.shutdown();
		listener.interrupt();
	}

	@Override
	public void process(TagDataX data) {
		if (data != null && serialClient != null) {
			serialClient.process(data);
		}
		// With no open connections, nothing is exported and pending events are thrown away rather
		// than kept for later clients.
		int n = listener.getOpenConnections();
		if (n == 0) {
			if (!eventQueue.isEmpty()) {
				eventQueue.clear();
			}
			return;
		}

		// One timestamp, taken before any encoding, goes with the read and with every event sent
		// in this call.
		long now = System.nanoTime();
		try {
			if (n > 0) {
				if (reuseBuffers) {
					tmpBuffer.clear();
				} else {
					tmpBuffer = ByteBuffer.allocate(4096);
				}
				// Double the buffer until the export fits
				do {
					try {
						// A null read still produces a frame, which holds only the headers and a
						// length of 0; the third argument tells the listener whether a read was
						// present.
						exporter.export(data, tmpBuffer, false);
						break;
					} catch (BufferOverflowException boe) {
						boe.printStackTrace();
						// The new buffer is empty, so the export restarts from scratch at double
						// the size; for example 4096 becomes 8192 and then 16384 until the frame
						// fits.
						tmpBuffer = ByteBuffer.allocate(tmpBuffer.capacity() << 1);
					}
					;
				} while (true);
				// flip sets the limit to the bytes written and the position to 0, so the listener
				// reads the frame from its start.
				tmpBuffer.flip();
				listener.sendRead(tmpBuffer, now, data != null);
			}
			AdvanNetEvent event = null;
			if (n > 0 && !eventQueue.isEmpty()) {
				// Polls until the queue is empty, so events offered by sendEvent while this loop
				// runs are sent in the same call.
				while ((event = eventQueue.poll()) != null) {
					try {
						if (reuseBuffers) {
							tmpBuffer.clear();
						} else {
							tmpBuffer = ByteBuffer.allocate(4096);
						}
						do {
							try {
								exporter.export(event, tmpBuffer, false);
								break;
							} catch (BufferOverflowException boe) {
								boe.printStackTrace();
								tmpBuffer = ByteBuffer.allocate(tmpBuffer.capacity() << 1);
							}
							;
						} while (true);
						tmpBuffer.flip();
						listener.sendEvent(tmpBuffer, now);
					} catch (AdvanNetEncoderException anee) {
						anee.printStackTrace();
					}
				}
			}
		} catch (AdvanNetEncoderException anee) {
			anee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public void flushBuffers() {
		int n = listener.getOpenConnections();
		if (n > 0) {
			listener.flushBuffers();
		}
	}

	@Override
	public void synch() {
		// Sends a header-only frame and drains queued events; the serial client gets nothing,
		// because the read is null.
		process(null);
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
	 * Runs on the cron schedule set in start and prints the listener's statistics.
	 */
	public boolean callback(CronHandler handler) {
		if (listener != null) {
			listener.printStats();
		}

		return true;
	}

	/**
	 * Writes frames in this order: header bytes, '/', version, CRLF, an optional content-length
	 * line, then the content type. When a body follows, two CRLFs come before it, and two more
	 * CRLFs end every frame. baos is a single side buffer shared by all four export paths.
	 */
	class DummyExporter implements AdvanNetLibMsgExporter {
		MyByteArrayOutputStream baos = new MyByteArrayOutputStream(8192);

		@Override
		public void export(TagDataX data, OutputStream out, boolean compress) throws IOException, AdvanNetEncoderException {
			if (out == null) {
				return;
			}
			int contentLength = 0;
			if (data != null && ADD_CONTENT_LENGTH) {
				if (reuseBuffers) {
					baos.reset();
				} else {
					baos = new MyByteArrayOutputStream(8192);
				}
				// The header carries the count the encoder returns, while the body written later
				// is the first baos.size() bytes of the side buffer.
				contentLength = AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(data, baos);
			}

			out.write(LibTransport1_0.HEADER_BYTES);
			out.write('/');
			out.write(LibTransport1_0.VERSION_1_1_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.write(LibTransport1_0.CONTENT_LENGTH_BYTES);
				out.write(':');
				ByteUtil.exportAsASCII(contentLength, out);
				out.write(StringUtil.CRLF_BYTES);
			}
			out.write(LibTransport1_0.CONTENT_TYPE_BYTES);
			out.write(':');
			out.write(USE_TEXT_XML_CONTENT_TYPE ? LibTransport1_0.TEXT_XML_BYTES : LibTransport1_0.APPLICATION_XML_BYTES);
			// For a null read, the frame ends right after the content type with the closing CRLFs
			// and has no blank line or body.
			if (data != null) {
				out.write(StringUtil.CRLF_BYTES);
				out.write(StringUtil.CRLF_BYTES);
				if (ADD_CONTENT_LENGTH) {
					out.write(baos.getByteArrayReference(), 0, baos.size());
				} else {
					AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(data, out);
				}
			}
			out.write(StringUtil.CRLF_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			out.flush();
		}

		@Override
		public void export(TagDataX data, ByteBuffer out, boolean compress) throws IOException, AdvanNetEncoderException {
			if (out == null) {
				return;
			}
			int contentLength = 0;
			if (data != null && ADD_CONTENT_LENGTH) {
				if (reuseBuffers) {
					baos.reset();
				} else {
					baos = new MyByteArrayOutputStream(8192);
				}
				contentLength = AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(data, baos);
			}

			out.put(LibTransport1_0.HEADER_BYTES);
			out.put((byte) '/');
			out.put(LibTransport1_0.VERSION_1_1_BYTES);
			out.put(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.put(LibTransport1_0.CONTENT_LENGTH_BYTES);
				out.put((byte) ':');
				ByteUtil.exportAsASCII(contentLength, out);
				out.put(StringUtil.CRLF_BYTES);
			}
			out.put(LibTransport1_0.CONTENT_TYPE_BYTES);
			out.put((byte) ':');
			out.put(USE_TEXT_XML_CONTENT_TYPE ? LibTransport1_0.TEXT_XML_BYTES : LibTransport1_0.APPLICATION_XML_BYTES);
			if (data != null) {
				out.put(StringUtil.CRLF_BYTES);
				out.put(StringUtil.CRLF_BYTES);
				if (ADD_CONTENT_LENGTH) {
					out.put(baos.getByteArrayReference(), 0, baos.size());
				} else {
					AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(data, out);
				}
			}
			out.put(StringUtil.CRLF_BYTES);
			out.put(StringUtil.CRLF_BYTES);
		}

		@Override
		public void export(AdvanNetEvent event, OutputStream out, boolean compress) throws IOException, AdvanNetEncoderException {
			if (out == null) {
				return;
			}
			int contentLength = 0;
			if (ADD_CONTENT_LENGTH) {
				if (reuseBuffers) {
					baos.reset();
				} else {
					baos = new MyByteArrayOutputStream(8192);
				}
				contentLength = AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(event, baos);
			}

			out.write(LibTransport1_0.HEADER_BYTES);
			out.write('/');
			out.write(LibTransport1_0.VERSION_1_1_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.write(LibTransport1_0.CONTENT_LENGTH_BYTES);
				out.write(':');
				ByteUtil.exportAsASCII(contentLength, out);
				out.write(StringUtil.CRLF_BYTES);
			}
			out.write(LibTransport1_0.CONTENT_TYPE_BYTES);
			out.write(':');
			out.write(USE_TEXT_XML_CONTENT_TYPE ? LibTransport1_0.TEXT_XML_BYTES : LibTransport1_0.APPLICATION_XML_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.write(baos.getByteArrayReference(), 0, baos.size());
			} else {
				AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(event, out);
			}
			out.write(StringUtil.CRLF_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			out.flush();
		}

		/**
		 * Message export is not implemented here.
		 */
		public void export(Message message, ByteBuffer out, boolean compress) throws IOException, XMapDumpException {
			AssertUtil.notImplemented();
		}

		@Override
		public void export(AdvanNetEvent event, ByteBuffer out, boolean compress) throws IOException, AdvanNetEncoderException {
			if (out == null) {
				return;
			}
			int contentLength = 0;
			if (ADD_CONTENT_LENGTH) {
				if (reuseBuffers) {
					baos.reset();
				} else {
					baos = new MyByteArrayOutputStream(8192);
				}
				contentLength = AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(event, baos);
			}

			out.put(LibTransport1_0.HEADER_BYTES);
			out.put((byte) '/');
			out.put(LibTransport1_0.VERSION_1_1_BYTES);
			out.put(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.put(LibTransport1_0.CONTENT_LENGTH_BYTES);
				out.put((byte) ':');
				ByteUtil.exportAsASCII(contentLength, out);
				out.put(StringUtil.CRLF_BYTES);
			}
			out.put(LibTransport1_0.CONTENT_TYPE_BYTES);
			out.put((byte) ':');
			out.put(USE_TEXT_XML_CONTENT_TYPE ? LibTransport1_0.TEXT_XML_BYTES : LibTransport1_0.APPLICATION_XML_BYTES);
			out.put(StringUtil.CRLF_BYTES);
			out.put(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.put(baos.getByteArrayReference(), 0, baos.size());
			} else {
				AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(event, out);
			}
			out.put(StringUtil.CRLF_BYTES);
			out.put(StringUtil.CRLF_BYTES);
		}
	}

	/**
	 * Builds 32768 synthetic reads (1024 << 5) and the same number of GPI events whose direction
	 * alternates by index. It sets the listener before calling start, so start keeps that listener
	 * and does not build its own.
	 */
	public static void main(String[] args) {
		try {
			TagDataX[] tagdatax = new TagDataX[1024 << 5];
			TagDataXBuilder builder = new TagDataXBuilder();
			for (int i = 0; i < tagdatax.length; i++) {
				tagdatax[i] = new DefaultTagDataX();
				builder.reset();
				builder.setAntenna(1);
				builder.setAsynch(true);
				builder.setFreq(86600);
				builder.setMux1((byte) 1);
				builder.setMux2((byte) 2);
				builder.setPhase((short) 122);
				builder.setRSSI((short) -70);
				builder.setTimestamp(System.currentTimeMillis());
				byte[] epc = new byte[] { '!', '!', '!', '!', '!', '!', '!', '!', '!', '!', '!', '!' };
				byte[] tid = new byte[] { 11, 11, 11, 11, 11 };
				builder.setEPC(epc);
				if (tid != null) {
					builder.setTID(tid);
				}
				builder.setDeviceID("adrd-150".getBytes());
				builder.load(tagdatax[i]);
			}
			GPIEvent[] events = new GPIEvent[1024 << 5];
			for (int i = 0; i < tagdatax.length; i++) {
				events[i] = new DefaultGPIDeviceEvent();
				events[i].setType(DeviceEvent.EventType.GPI);
				events[i].setDeviceId("adrd-150.03");
				events[i].setLine(1);
				events[i].setLowToHigh(i % 2 == 0);
				events[i].setPulseDuration(20);
			}

			TCPNIOSocketMultiClientAdvanNetLibConnector app = new TCPNIOSocketMultiClientAdvanNetLibConnector();
			Map clientThread = new HashMap();
			clientThread.put("class", "com.welmevio.impl.advannetlib.TCPClientNIOSocketAdvanNetLibX");
			app.listener = new AdvanNetLibNIOSocketListener("DATA", 3177, 2, 4, clientThread);
			app.start();

			// Encodes one read once before the loop, with the result thrown away, so the encoder
			// is already set up when the loop begins.
			AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(tagdatax[0],
					new ByteArrayOutputStream(2048));
			Thread.sleep(2000);
			long last = System.currentTimeMillis();
			while (true) {
				// Each step sends a read, then a header-only frame, then queues an event, with 2
				// ms pauses; roughly every 10 s it prints stats through callback.
				for (int i = 0; i < tagdatax.length; i++) {
					app.process(tagdatax[i]);
					Thread.sleep(2);
					app.process(null);
					Thread.sleep(2);
					app.sendEvent(events[i]);
					if (System.currentTimeMillis() - last > 10000) {
						last = System.currentTimeMillis();
						app.callback(null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
