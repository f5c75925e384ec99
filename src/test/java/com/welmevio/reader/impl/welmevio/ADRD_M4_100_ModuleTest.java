/*
 * Connects an ADRD_M4_100_Module to a BoardResponder TCP server on loopback, fresh for each test
 * and closed afterwards. The tests queue an answer per op and compare the server's last recorded
 * frame with one built by frame. Those frames are laid out as FF, data length, op, data, then a
 * big-endian CRC16-CCITT.
 */
package com.welmevio.reader.impl.welmevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.util.crc.CRC16CCITT;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ADRD-M4-100: tags from the module, board commands (sensors, buzzer) through the bridge. */
public class ADRD_M4_100_ModuleTest {

	BoardResponder board;
	ADRD_M4_100_Module reader;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Before
	public void start() throws Exception {
		board = new BoardResponder();
		Map m = new HashMap();
		m.put("class", ADRD_M4_100_Module.class.getName());
		reader = (ADRD_M4_100_Module) ClassFactoryManager.getGlobal().getInstance(m);
		reader.setIP(board.address());
	}

	@After
	public void stop() throws Exception {
		reader.close();
		board.close();
	}

	@Test
	public void sensorReadsTheBoardLevelInHundredths() throws Exception {
		// Status 0, then data bytes 0x09 and 0x29; 0x0929 is 2345, which the reader returns as
		// 23.45.
		board.answer(0x81, 0, 0x09, 0x29);
		assertEquals(23.45f, reader.sensor(1), 0.001f);
		// The last recorded frame is the request: op 0x81 with sensor ID 1.
		assertArrayEquals(frame(0x81, 1), board.frames.get(board.frames.size() - 1));
	}

	@Test
	public void buzzerOpGoesToTheBoardAsOneAsynchFrame() throws Exception {
		reader.executeOp(new BuzzerOp(200, 0, 200), null);
		// The whole op goes out as one frame with no answer set for op 0x82.
		assertArrayEquals(frame(0x82, 1, 0, 200, 0, 0, 0, 200), board.frames.get(board.frames.size() - 1));
	}

	@Test
	public void aBoardErrorIsAReaderError() throws Exception {
		// 0x0105 is a nonzero status word with no data, which the reader must raise as an
		// RFIDReaderException.
		board.answer(0x81, 0x0105);
		try {
			reader.sensor(9);
			fail();
		} catch (RFIDReaderException e) {
			assertEquals("Unknown sensor ID", e.getMessage());
		}
	}

	static byte[] frame(int op, int... data) {
		// Five bytes besides the data: the header, the length, the op and two CRC bytes.
		byte[] f = new byte[data.length + 5];
		f[0] = (byte) 0xFF;
		f[1] = (byte) data.length;
		f[2] = (byte) op;
		for (int i = 0; i < data.length; i++)
			f[3 + i] = (byte) data[i];
		// The CRC covers data.length + 2 bytes from index 1, that is the length, the op and the
		// data.
		short crc = CRC16CCITT.calcCRC(f, 1, data.length + 2);
		f[f.length - 2] = (byte) (crc >> 8);
		f[f.length - 1] = (byte) crc;
		return f;
	}
}
