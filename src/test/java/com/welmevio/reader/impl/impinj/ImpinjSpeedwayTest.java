package com.welmevio.reader.impl.impinj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.reader.ReaderParam;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;
import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.AirProtocolsArray;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.parameters.AntennaID;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.FirstSeenTimestampUTC;
import org.llrp.ltk.generated.parameters.GPIOCapabilities;
import org.llrp.ltk.generated.parameters.GeneralDeviceCapabilities;
import org.llrp.ltk.generated.parameters.LLRPCapabilities;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.LastSeenTimestampUTC;
import org.llrp.ltk.generated.parameters.PeakRSSI;
import org.llrp.ltk.generated.parameters.PerAntennaAirProtocol;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.ReceiveSensitivityTableEntry;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.generated.parameters.TagSeenCount;
import org.llrp.ltk.generated.parameters.UTCTimestamp;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.Integer96_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.SignedShort;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedLong_DATETIME;
import org.llrp.ltk.types.UnsignedShort;

/**
 * The Speedway driver against a small LLRP reader peer in the JVM. The driver always dials port
 * 5084 of its ip setting, so the peer listens there on 127.0.0.2.
 */
public class ImpinjSpeedwayTest {

	/**
	 * The peer reports these two EPCs, and the device tests in this package compare against them
	 * too.
	 */
	static final String EPC1 = "E20000000000000000000001", EPC2 = "E20000000000000000000002";

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void aPollSetsUpTheROSpecAndTurnsTheReportIntoTagData() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf"); // the aliases, as the agent's start sets them
		ReaderPeer peer = new ReaderPeer();
		Map m = new HashMap();
		m.put("class", ImpinjSpeedway.class.getName());
		m.put("doNotSynchTime", "true");
		// Built from a map, as configuration builds it. The ip is then set to the peer's address.
		ImpinjSpeedway r = (ImpinjSpeedway) ClassFactoryManager.getGlobal().getInstance(m);
		r.setIP("127.0.0.2");
		r.setParameter(ReaderParam.INV_ANTENNAS, new int[] { 1, 2 });
		r.setParameter(ReaderParam.RF_READ_POWER, new BigDecimal(30));
		r.setParameter(ReaderParam.INV_READ_TIME, 100);
		try {
			// poll returns the report's tags in report order: EPC1 from antenna 1 at -55 and EPC2
			// from antenna 2 at -62.
			List<TagData> tags = r.poll();
			assertEquals(2, tags.size());
			assertEquals(EPC1, tags.get(0).getEPC());
			assertEquals(1, tags.get(0).getIntDataForId(TagDataValueId.ANTENNA_PORT));
			assertEquals(-55, tags.get(0).getIntDataForId(TagDataValueId.RSSI));
			assertEquals(EPC2, tags.get(1).getEPC());
			assertEquals(2, tags.get(1).getIntDataForId(TagDataValueId.ANTENNA_PORT));
			assertEquals(-62, tags.get(1).getIntDataForId(TagDataValueId.RSSI));
			// received keeps request names in arrival order, so the ROSpec must have been added
			// before it was started.
			assertTrue(peer.received.toString(), peer.received.indexOf("ADD_ROSPEC") < peer.received.indexOf("START_ROSPEC"));
			assertTrue(peer.received.contains("SET_READER_CONFIG"));
		} finally {
			r.close();
			peer.server.close();
			peer.join(); // the listening socket is let go only once the accept that blocks on it has returned
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void aFailedInitClosesItsConnection() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		ReaderPeer peer = new ReaderPeer();
		// With no capabilities answer, init has to give up after the 300 transactionTimeout and
		// return false.
		peer.silentOn = "GET_READER_CAPABILITIES";
		Map m = new HashMap();
		m.put("class", ImpinjSpeedway.class.getName());
		m.put("doNotSynchTime", "true");
		m.put("transactionTimeout", "300");
		ImpinjSpeedway r = (ImpinjSpeedway) ClassFactoryManager.getGlobal().getInstance(m);
		r.setIP("127.0.0.2");
		try {
			assertFalse(r.init());
			// The peer records CLOSED on its own thread, so the test waits up to 100 × 20 ms = 2 s
			// for it.
			for (int i = 0; i < 100 && !peer.received.contains("CLOSED"); i++) Thread.sleep(20);
			assertTrue(peer.received.toString(), peer.received.contains("CLOSED"));
		} finally {
			peer.server.close();
			peer.join();
		}
	}

	/**
	 * Answers every request of each connection with M_Success, except silentOn, which it leaves
	 * unanswered, and reports two tags after START_ROSPEC. It notes CLOSED when the driver closes.
	 */
	static class ReaderPeer extends Thread {
		/**
		 * Bound with a backlog of 1 on 127.0.0.2. If the port is still bound, constructing the
		 * peer throws.
		 */
		final ServerSocket server = new ServerSocket(5084, 1, InetAddress.getByName("127.0.0.2"));
		/**
		 * Serving threads append to this while the test reads it, so it is synchronized.
		 */
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * The test sets this after the thread has started and serving threads read it, so it is
		 * volatile.
		 */
		volatile String silentOn;

		ReaderPeer() throws Exception {
			// As a daemon, the thread does not keep the JVM alive if a test ends without closing
			// the server.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket s = server.accept();
					// Each connection gets its own thread, so accept can take another connection
					// while one is served.
					new Thread(() -> serve(s)).start();
				}
			} catch (Exception e) {
				// the test closed the peer
			}
		}

		private void serve(Socket socket) {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// Every connection first receives a reader event notification reporting a
				// successful connection attempt.
				READER_EVENT_NOTIFICATION hello = new READER_EVENT_NOTIFICATION();
				ReaderEventNotificationData d = new ReaderEventNotificationData();
				d.setTimestamp(utc());
				ConnectionAttemptEvent ev = new ConnectionAttemptEvent();
				ev.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
				d.setConnectionAttemptEvent(ev);
				hello.setReaderEventNotificationData(d);
				out.write(hello.encodeBinary());
				while (true) {
					// The LLRP header is 10 bytes, and its 32-bit length at offset 2 counts the
					// whole message, header included. The header is copied to the start of msg and
					// the body is read after it.
					byte[] head = new byte[10];
					in.readFully(head);
					byte[] msg = new byte[ByteBuffer.wrap(head).getInt(2)];
					System.arraycopy(head, 0, msg, 0, 10);
					in.readFully(msg, 10, msg.length - 10);
					LLRPMessage req = LLRPMessageFactory.createLLRPMessage(msg);
					received.add(req.getName());
					LLRPMessage res = answer(req);
					// KEEPALIVE_ACK gets no answer. The silentOn request is recorded but never
					// answered, so the driver waits until its timeout.
					if (res == null || req.getName().equals(silentOn)) continue;
					// The response carries the request's message ID, which LLRP uses to pair
					// responses with requests.
					res.setMessageID(req.getMessageID());
					out.write(res.encodeBinary());
					// The tag report follows the START_ROSPEC response on the same connection.
					if ("START_ROSPEC".equals(req.getName())) out.write(report().encodeBinary());
				}
			} catch (Exception e) {
				// the driver closed the connection
				received.add("CLOSED");
			}
		}

		/**
		 * Returns null only for KEEPALIVE_ACK. Every other request gets status M_Success with an
		 * empty description.
		 */
		static LLRPMessage answer(LLRPMessage req) throws Exception {
			if ("KEEPALIVE_ACK".equals(req.getName())) return null;
			LLRPStatus ok = new LLRPStatus();
			ok.setStatusCode(new StatusCode(StatusCode.M_Success));
			ok.setErrorDescription(new UTF8String_UTF_8(""));
			// Custom messages are answered with a custom message whose data is the encoded success
			// status.
			if (req instanceof CUSTOM_MESSAGE) { // IMPINJ_ENABLE_EXTENSIONS
				CUSTOM_MESSAGE c = new CUSTOM_MESSAGE();
				c.setVendorIdentifier(new UnsignedInteger(25882));
				c.setMessageSubtype(new UnsignedByte(22));
				c.setData(new BytesToEnd_HEX(ok.encodeBinary()));
				return c;
			}
			// Other requests are answered by reflection: the request's response type names a
			// generated LTK message class, which is created and given the success status.
			LLRPMessage res = (LLRPMessage) Class.forName("org.llrp.ltk.generated.messages." + req.getResponseType()).newInstance();
			res.getClass().getMethod("setLLRPStatus", LLRPStatus.class).invoke(res, ok);
			// Only the capabilities response is filled in beyond its status. It reports four
			// antennas, four GPIs, four GPOs, one receive sensitivity entry and Gen2 on antenna 1.
			if (res instanceof GET_READER_CAPABILITIES_RESPONSE) {
				GeneralDeviceCapabilities g = new GeneralDeviceCapabilities();
				g.setMaxNumberOfAntennaSupported(new UnsignedShort(4));
				g.setCanSetAntennaProperties(new Bit(0));
				g.setHasUTCClockCapability(new Bit(1));
				g.setDeviceManufacturerName(new UnsignedInteger(25882));
				g.setModelName(new UnsignedInteger(2001002));
				g.setReaderFirmwareVersion(new UTF8String_UTF_8("5.12.0"));
				ReceiveSensitivityTableEntry e = new ReceiveSensitivityTableEntry();
				e.setIndex(new UnsignedShort(1));
				e.setReceiveSensitivityValue(new SignedShort(0));
				g.setReceiveSensitivityTableEntryList(Collections.singletonList(e));
				GPIOCapabilities gpio = new GPIOCapabilities();
				gpio.setNumGPIs(new UnsignedShort(4));
				gpio.setNumGPOs(new UnsignedShort(4));
				g.setGPIOCapabilities(gpio);
				PerAntennaAirProtocol p = new PerAntennaAirProtocol();
				p.setAntennaID(new UnsignedShort(1));
				AirProtocolsArray a = new AirProtocolsArray();
				a.add(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
				p.setProtocolID(a);
				g.setPerAntennaAirProtocolList(Collections.singletonList(p));
				LLRPCapabilities l = new LLRPCapabilities();
				l.setCanDoRFSurvey(new Bit(0));
				l.setCanReportBufferFillWarning(new Bit(0));
				l.setSupportsClientRequestOpSpec(new Bit(0));
				l.setCanDoTagInventoryStateAwareSingulation(new Bit(0));
				l.setSupportsEventAndReportHolding(new Bit(0));
				l.setMaxNumPriorityLevelsSupported(new UnsignedByte(1));
				l.setClientRequestOpSpecTimeout(new UnsignedShort(0));
				l.setMaxNumROSpecs(new UnsignedInteger(1));
				l.setMaxNumSpecsPerROSpec(new UnsignedInteger(32));
				l.setMaxNumInventoryParameterSpecsPerAISpec(new UnsignedInteger(1));
				l.setMaxNumAccessSpecs(new UnsignedInteger(1508));
				l.setMaxNumOpSpecsPerAccessSpec(new UnsignedInteger(8));
				((GET_READER_CAPABILITIES_RESPONSE) res).setGeneralDeviceCapabilities(g);
				((GET_READER_CAPABILITIES_RESPONSE) res).setLLRPCapabilities(l);
			}
			return res;
		}

		/**
		 * Every report holds the same two tags: EPC1 on antenna 1 and EPC2 on antenna 2.
		 */
		static RO_ACCESS_REPORT report() {
			RO_ACCESS_REPORT rep = new RO_ACCESS_REPORT();
			List<TagReportData> l = new ArrayList<TagReportData>();
			l.add(tag(EPC1, 1, -55));
			l.add(tag(EPC2, 2, -62));
			rep.setTagReportDataList(l);
			return rep;
		}

		static TagReportData tag(String epc, int antenna, int rssi) {
			TagReportData t = new TagReportData();
			EPC_96 e = new EPC_96();
			// The EPC string is parsed in radix 16 into a 96-bit value.
			e.setEPC(new Integer96_HEX(epc, 16));
			t.setEPCParameter(e);
			AntennaID a = new AntennaID();
			a.setAntennaID(new UnsignedShort(antenna));
			t.setAntennaID(a);
			PeakRSSI p = new PeakRSSI();
			p.setPeakRSSI(new SignedByte(rssi));
			t.setPeakRSSI(p);
			// LLRP timestamps are microseconds since the epoch, so milliseconds are multiplied by
			// 1000. First seen and last seen share the same instant.
			long now = System.currentTimeMillis() * 1000;
			FirstSeenTimestampUTC f = new FirstSeenTimestampUTC();
			f.setMicroseconds(new UnsignedLong_DATETIME(now));
			t.setFirstSeenTimestampUTC(f);
			LastSeenTimestampUTC ls = new LastSeenTimestampUTC();
			ls.setMicroseconds(new UnsignedLong_DATETIME(now));
			t.setLastSeenTimestampUTC(ls);
			TagSeenCount c = new TagSeenCount();
			// Every tag reports a seen count of 3.
			c.setTagCount(new UnsignedShort(3));
			t.setTagSeenCount(c);
			return t;
		}

		static UTCTimestamp utc() {
			UTCTimestamp t = new UTCTimestamp();
			t.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
			return t;
		}
	}
}
