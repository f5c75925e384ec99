/*
 * Tests two pieces. DefaultRFIDReaderManagement creates a reader from an address and class name
 * and returns it by address once added. DefaultReadHistory keeps reads per key and returns them by
 * negative position or by timestamp. BY_EPC, ReadStub and read are package-visible and also used
 * by PowerMovementResolverTest, where the ip field carries an antenna number.
 */
package com.welmevio.reader.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadHistory;
import com.welmevio.spec.reader.RFIDReader;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The reader registry builds readers by class and address; the read history keeps the last reads per key. */
public class ReaderRegistryAndHistoryTest {

	@Test
	public void createReaderBuildsTheClassAtTheAddressAndRegistersIt() {
		DefaultRFIDReaderManagement m = new DefaultRFIDReaderManagement();
		// The reader comes back as the named class with the given address already set. Lookup by
		// address is checked only after addReader.
		RFIDReader r = m.createReader("10.0.0.7", Z0EventBasedReaderSimulator.class.getName());
		assertEquals(Z0EventBasedReaderSimulator.class, r.getClass());
		assertEquals("10.0.0.7", r.getIP());
		m.addReader("10.0.0.7", r);
		assertSame(r, m.getReaderForIP("10.0.0.7"));
	}

	/**
	 * Keys histories by EPC, so all reads of one tag share one history.
	 */
	static final ReadHistory.KeyResolver BY_EPC = new ReadHistory.KeyResolver() {
		public String resolve(ReadEvent event) {
			return event.getEPC();
		}

		public String getEpc(ReadEvent event) {
			return event.getEPC();
		}
	};

	/** Test stand-in for a read: its EPC, and an address some tests use as a value. */
	static class ReadStub implements ReadEvent {
		final String epc;
		final String ip;

		ReadStub(String epc, String ip) {
			this.epc = epc;
			this.ip = ip;
		}

		public String getEPC() {
			return epc;
		}

		/**
		 * Only getEPC and getDeviceIP carry data. The tag data accessors return null, so code that
		 * needs them cannot run on this read.
		 */
		public com.welmevio.spec.model.TagData getFirst() {
			return null;
		}

		public com.welmevio.spec.epc.EPCDecoded getDecoded() {
			return null;
		}

		public com.welmevio.spec.model.LocatedTagData getLocatedData() {
			return null;
		}

		public String getDeviceId() {
			return "dev1";
		}

		public String getDeviceIP() {
			return ip;
		}

		public ReadEvent getPoolObject() {
			return this;
		}

		public boolean isActive() {
			return true;
		}
	}

	static ReadEvent read(String epc, int antenna) {
		return new ReadStub(epc, "" + antenna);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void negativePositionsCountBackFromTheNewestRead() {
		Map m = new HashMap();
		m.put("class", DefaultReadHistory.class.getName());
		// The depth is given as a string, like any configuration value. Position -1 is the newest
		// read and -2 the one before it.
		m.put("depth", "3");
		DefaultReadHistory h = (DefaultReadHistory) ClassFactoryManager.getGlobal().getInstance(m);
		ReadEvent first = read("E200", 1);
		h.update(first, 1000L, BY_EPC);
		assertSame(first, h.getRead("E200", -1));
		// With one read stored, position -2 has nothing and yields null.
		assertNull(h.getRead("E200", -2));
		ReadEvent second = read("E200", 2);
		h.update(second, 2000L, BY_EPC);
		assertSame(second, h.getRead("E200", -1));
		assertSame(first, h.getRead("E200", -2));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void aTimestampFindsTheNewestReadBeforeIt() {
		Map m = new HashMap();
		m.put("class", DefaultReadHistory.class.getName());
		DefaultReadHistory h = (DefaultReadHistory) ClassFactoryManager.getGlobal().getInstance(m);
		ReadEvent first = read("E200", 1);
		ReadEvent second = read("E200", 2);
		h.update(first, 1000L, BY_EPC);
		h.update(second, 2000L, BY_EPC);
		// 2500 is after the read at 2000, so the newest read before it is the second. 1500 lies
		// between 1000 and 2000, so it finds the first.
		assertSame(second, h.getRead("E200", 2500L));
		assertSame(first, h.getRead("E200", 1500L));
	}
}
