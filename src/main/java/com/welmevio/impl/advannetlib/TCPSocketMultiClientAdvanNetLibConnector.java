/*
 * Accepts tag reads and device events and hands them, encoded, to the clients of a TCP socket
 * listener. onInit reads the configuration and builds the listener, and start launches it and
 * registers a cron schedule whose callback prints listener statistics. sendEvent queues events in
 * a bounded queue, but only while clients are connected. process writes the current read, or a
 * frame with no body when the read is null, and then drains that queue; both steps reuse the
 * scratch stream tmpOs. The inner exporter frames each payload with a header line, an optional
 * content-length line and a content-type line.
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

public class TCPSocketMultiClientAdvanNetLibConnector extends InitializableBase implements AdvanNetLibConnector,
		CronCallback {
	private static final ClassLog						log						= ClassLog
																						.getClassLog("[ADVANNETLIB]");
	/**
	 * Capacity of the event queue, read from global configuration with a default of 1024 and
	 * rounded by MathUtil to a power of two before the queue is sized with it.
	 */
	private static final int							MAX_QUEUE_SIZES			= MathUtil
																						.findNextPositivePowerOfTwo(ConfigurationHelper
																								.getGlobal()
																								.getIntX("com.welmevio.an.MaxQueueSize",
																										"com.welmevio.an.MaxQueueSize",
																										1024));
	/**
	 * When true, each exporter method encodes the body into its scratch buffer first, so that the
	 * byte count is known before the Content-Length line is written.
	 */
	private static final boolean						ADD_CONTENT_LENGTH		= ConfigurationHelper
																						.getGlobal()
																						.getBooleanX(
																								"com.welmevio.advannetlib.AddContentLength",
																								"com.welmevio.advannetlib.AddContentLength",
																								true);
	/**
	 * Selects the text XML content type over the application XML one in every frame the default
	 * exporter writes.
	 */
	private static final boolean						USE_TEXT_XML_CONTENT_TYPE= ConfigurationHelper
																							.getGlobal()
																							.getBooleanX(
																									"com.welmevio.advannetlib.UseTextXML",
																									"com.welmevio.advannetlib.UseTextXML",
																									true);

	public static final long							MAX_WAIT_TIME			= 2500;
	public static final long							WAIT_TIME				= 80;

	private int											port					= 3177;
	private boolean										debugPerf;
	private AdvanNetLibSocketListener					listener;
	/**
	 * Stays the default exporter unless onInit finds an "exporter" object in the configuration.
	 */
	private AdvanNetLibMsgExporter						exporter				= new DummyExporter();

	// queue to hold events
	private MyByteArrayOutputStream						tmpOs					= new MyByteArrayOutputStream(4096);
	/**
	 * This queue allows concurrent consumers, since sendEvent removes the oldest events when it is
	 * full while process drains the queue.
	 */
	private Queue<AdvanNetEvent>						eventQueue				= new MpmcArrayQueue<AdvanNetEvent>(
																						MAX_QUEUE_SIZES);

	/**
	 * Raw configuration map handed unchanged to the socket listener.
	 */
	private Map											clientThread;											// configuration
	// for
	// ClientThread

	// crons...
	private String										cronSpec;
	/**
	 * Non-null once start has registered the cron specification, which keeps repeated start calls
	 * from registering it twice.
	 */
	private CronHandler									cronHandler;

	// serialization
	private SerialClientAdvanNetLibX					serialClient;

	/**
	 * Passed with maxClients to the listener; the defaults are 2 and 4.
	 */
	private int											initialClients;
	private int											maxClients;

	//
	// Configurable
	//
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		this.debugPerf = ch.getBoolean("debugPerf", false);

		this.initialClients = ch.getInt("initialClients", 2);
		this.maxClients = ch.getInt("maxClients", 4);

		this.port = ch.getInt("port", 3177);
		this.clientThread = ch.getMap("clientThread");

		// The default schedule fires at minutes 0, 10, 20, 30, 40 and 50 of every hour.
		this.cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");

		// May be null; process forwards reads to it only when it is set.
		this.serialClient = (SerialClientAdvanNetLibX) ch.getObject("serialClient");

		this.exporter = (AdvanNetLibMsgExporter) ch.getObject("exporter");
		if (exporter == null) {
			exporter = new DummyExporter();
		}

		// Builds the listener without starting it; its thread runs only after start.
		this.listener = new AdvanNetLibSocketListener("DATA", this.port, this.initialClients, this.maxClients,
				this.clientThread);
	}

	private void init() {
	}

	@Override
	public void sendEvent(AdvanNetEvent event) throws AdvanNetLibException {
		if (debugPerf)
			log.info("sendMessage() received message");

		// With no connected clients the event is dropped rather than queued, so clients that
		// connect later get no stale events.
		if (!hasOpenConnections())
			return;

		// When the queue is full, the 128 oldest events are polled away before one more offer. For
		// example, with 1024 queued events, 128 are dropped and the new one goes in as the 897th.
		if (!eventQueue.offer(event)) {
			log.info("Events queue is full, reoving oldest elements[128]");
			// take out 128 events
			for (int i = 0; i < 128; i++) {
				eventQueue.poll();
			}

			eventQueue.offer(event);
		}
	}

	@Override
	public boolean hasOpenConnections() {
		// Tests listener.getCurrentClients, while getOpenConnections and process use
		// listener.getOpenConnections.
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
		// Returns the raw empty list when onInit has not built a listener.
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

		// Covers a start without an earlier onInit, using the field defaults such as port 3177.
		if (listener == null) {
			this.listener = new AdvanNetLibSocketListener("DATA", this.port, this.initialClients, this.maxClients,
					this.clientThread);
		}
		// Starts the listener thread only when it is not already alive.
		if (!listener.isAlive()) {
			listener.start();
		}

		if (!ObjectHelper.isVoid(cronSpec) && cronHandler == null) {
			// add the specification
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
		}
	}

	@Override
	public synchronized void shutdown() {
		// Needs a listener, so onInit or start must run first; the listener is interrupted after
		// being asked to shut down.
		listener.shutdown();
		listener.interrupt();
	}

	//
	// EventPublisher implementation
	//
	public TCPSocketMultiClientAdvanNetLibConnector() {
	}

	@Override
	public void process(TagDataX data) {

		// Non-null reads reach the serial client before the connection check, so it gets them even
		// when no TCP client is connected.
		if (data != null && this.serialClient != null)
			this.serialClient.process(data);

		int n = this.listener.getOpenConnections();
		if (n == 0) {
			// With no clients, every queued event is discarded so that the queue does not keep old
			// events.
			if (!eventQueue.isEmpty())
				eventQueue.clear();

			// nothing to do if we have no clients...
			return;
		}

		// One timestamp is shared by the read frame and by every event frame sent in this call.
		final long now = System.nanoTime();

		try {
			if (n > 0) {
				// do data first always
				tmpOs.reset();
				// The read goes out before any event on every call; for a null read the flag
				// passed to sendRead is false.
				exporter.export(data, tmpOs, false);
				listener.sendRead(tmpOs, 0, tmpOs.size(), now, data != null);
			}
			//
			// process events
			//
			if (n > 0 && !eventQueue.isEmpty()) {
				// remove events from queue and send them...
				AdvanNetEvent event;
				// Drains until poll returns null, which also takes events added by other threads
				// while draining. An encoder failure for one event only skips that event.
				while ((event = eventQueue.poll()) != null) {
					try {
						tmpOs.reset();
						exporter.export(event, tmpOs, false);
						listener.sendEvent(tmpOs, 0, tmpOs.size(), now);
					} catch (AdvanNetEncoderException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (AdvanNetEncoderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void synch() {
		// send dummy data...
		process(null);
	}

	@Override
	public void flushBuffers() {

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
	 * Runs at each time that matches cronSpec and prints the listener's statistics.
	 */
	public boolean callback(CronHandler handler) {
		// this is called by the cron manager when a schedule is met
		if (listener != null)
			listener.printStats();

		return true;
	}

	/**
	 * Default exporter that writes HTTP-like frames. All its export methods reuse the one scratch
	 * buffer baos, so calls on one instance must not overlap.
	 */
	class DummyExporter implements AdvanNetLibMsgExporter {
		MyByteArrayOutputStream baos;

		public DummyExporter() {
			baos = new MyByteArrayOutputStream(8192);
		}

		/**
		 * Message export is not implemented here.
		 */
		public void export(Message message, ByteBuffer out, boolean compress) throws IOException, XMapDumpException {
			AssertUtil.notImplemented();
		}

		/**
		 * Tag reads written to a ByteBuffer produce no bytes.
		 */
		@Override
		public void export(TagDataX data, ByteBuffer out, boolean compress) throws IOException,
				AdvanNetEncoderException {
		}

		@Override
		public void export(AdvanNetEvent event, ByteBuffer out, boolean compress) throws IOException,
				AdvanNetEncoderException {
			if (out == null)
				return;

			// Frame layout: header bytes, '/', version, CRLF; optionally Content-Length:n and
			// CRLF; Content-Type:x, CRLF, CRLF; the body; then CRLF, CRLF.
			int contentLength = 0;
			if (ADD_CONTENT_LENGTH) {
				// must serialize to get content length
				baos.reset();
				// The encoder's return value is used as the body length written in the
				// Content-Length line.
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
				// Copies the bytes already encoded into baos instead of encoding the event a
				// second time.
				out.put(baos.getByteArrayReference(), 0, baos.size());
			} else {
				AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(event, out);
			}
			out.put(StringUtil.CRLF_BYTES);
			out.put(StringUtil.CRLF_BYTES);
		}

		@Override
		public void export(TagDataX data, OutputStream out, boolean compress) throws IOException,
				AdvanNetEncoderException {
			if (out == null)
				return;

			int contentLength = 0;
			// For a null read the length stays 0, so the frame announces Content-Length:0.
			if (data != null && ADD_CONTENT_LENGTH) {
				// must serialize to get content length
				baos.reset();
				contentLength = AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(data, baos);
			}

			out.write(LibTransport1_0.HEADER_BYTES);
			out.write((byte) '/');
			out.write(LibTransport1_0.VERSION_1_1_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.write(LibTransport1_0.CONTENT_LENGTH_BYTES);
				out.write((byte) ':');
				ByteUtil.exportAsASCII(contentLength, out);
				out.write(StringUtil.CRLF_BYTES);
			}
			out.write(LibTransport1_0.CONTENT_TYPE_BYTES);
			out.write((byte) ':');
			out.write(USE_TEXT_XML_CONTENT_TYPE ? LibTransport1_0.TEXT_XML_BYTES : LibTransport1_0.APPLICATION_XML_BYTES);
			// For a null read, the two CRLFs after the content type and the body are skipped. Only
			// the closing CRLF pair follows, which ends the header block with no body.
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
			// Flushes so that each frame reaches the stream as a whole.
			out.flush();
		}

		@Override
		public void export(AdvanNetEvent event, OutputStream out, boolean compress) throws IOException,
				AdvanNetEncoderException {
			if (out == null)
				return;

			int contentLength = 0;
			if (ADD_CONTENT_LENGTH) {
				// must serialize to get content length
				baos.reset();
				contentLength = AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(event, baos);
			}

			out.write(LibTransport1_0.HEADER_BYTES);
			out.write((byte) '/');
			out.write(LibTransport1_0.VERSION_1_1_BYTES);
			out.write(StringUtil.CRLF_BYTES);
			if (ADD_CONTENT_LENGTH) {
				out.write(LibTransport1_0.CONTENT_LENGTH_BYTES);
				out.write((byte) ':');
				ByteUtil.exportAsASCII(contentLength, out);
				out.write(StringUtil.CRLF_BYTES);
			}
			out.write(LibTransport1_0.CONTENT_TYPE_BYTES);
			out.write((byte) ':');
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
	}

	/**
	 * Load driver: builds reads and GPI events, starts a connector and feeds it without end.
	 */
	public static void main(String[] args) {
		try {

			// 32 * 1024 = 32768 identical reads, each timestamped when it is built.
			TagDataX[] tagdatax = new TagDataX[32 * 1024];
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

				byte[] epc = new byte[] { 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21 };
				byte[] tid = new byte[] { 0x0B, 0x0B, 0x0B, 0x0B, 0x0B };
				builder.setEPC(epc);
				if (tid != null) {
					builder.setTID(tid);
				}
				builder.setDeviceID("adrd-150".getBytes());
				builder.load(tagdatax[i]);
			}

			GPIEvent[] events = new GPIEvent[32 * 1024];
			for (int i = 0; i < tagdatax.length; i++) {
				events[i] = new DefaultGPIDeviceEvent();
				events[i].setType(DeviceEvent.EventType.GPI);
				events[i].setDeviceId("adrd-150.03");
				events[i].setLine(1);
				// Alternates rising and falling edges: even indexes are low-to-high, odd ones
				// high-to-low.
				events[i].setLowToHigh(i % 2 == 0);
				events[i].setPulseDuration(20);
			}

			TCPSocketMultiClientAdvanNetLibConnector app = new TCPSocketMultiClientAdvanNetLibConnector();
			Map clientThread = new HashMap();
			clientThread.put("class", "com.welmevio.impl.advannetlib.TCPClientSocketAdvanNetLibX");
			// Configures only the client thread class; every other setting keeps its default.
			app.init(Collections.singletonMap("clientThread", clientThread));
			app.start();

			// warm up
			AdvanNetManager.getGlobal().getEncoder().getDefaultFactory()
					.encode(tagdatax[0], new ByteArrayOutputStream(2 * 1024));

			Thread.sleep(2000);
			// Never exits. Each pass sends a real read, then a bodiless frame, then one event,
			// with 2 ms pauses between them.
			while (true) {
				for (int i = 0; i < tagdatax.length; i++) {
					app.process(tagdatax[i]);
					Thread.sleep(2);
					app.process(null);
					Thread.sleep(2);
					app.sendEvent(events[i]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	};
}
