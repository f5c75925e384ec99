/*
 * Starts a copied agent deployment whose services.xml gains an ADPYService that reaches a
 * simulated board over a pseudo-terminal. The test queues one TAG_ADPY_PAYMENT tag event and
 * checks the bytes the board records. The board's lambda answers each opcode it receives. The
 * service's UART setting is the pty path, so the pty is created before the configuration is
 * written and closed only in the finally.
 */
package com.welmevio.product.adpy;

import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.comm.Msp430Device;
import com.welmevio.comm.Pty;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.model.TagDataXBuilder;


import net.ihg.util.HexStringX;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A payment in the agent is typed to the till: the AdvanPay service sends the paid tag's GTIN-13 (8030495691072),
 * then CR LF, through the external MCU on its UART.
 */
public class ADPYServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void paymentIsTypedAsTheGtinThenANewLine() throws Exception {
		Pty pty = new Pty();
		// the board: USB host enumerated (D1), the parameter asked for (F3) is 0
		Msp430Device board = new Msp430Device(pty, (op, payload) -> op == 0xD1 ? new byte[] { (byte) 0x83 }
				: op == 0xF3 ? new byte[] { payload[0], 0, 0, 0, 0 } : op == 0xF0 ? new byte[5] : new byte[0]);
		DeployCopy d = new DeployCopy(tmp.newFolder().toPath());
		d.replace("conf/META-INF/services.xml", "</services>", "<service><name>ADPYService</name><class>" + ADPYService.class.getName()
				+ "</class><connectionMethod>hid</connectionMethod><encoding>gtin96</encoding><beepBeforeSend>false</beepBeforeSend>"
				+ "<hid><class>com.welmevio.externmcu.impl.ADRD_60_02_EMCU</class><uart>" + pty.path + "</uart><timeout>300</timeout></hid>"
				+ "<sendableEvents><sendableEvent><eventTypeClass>" + DeviceEvent.EventType.class.getName()
				+ "</eventTypeClass><eventType>TAG_ADPY_PAYMENT</eventType></sendableEvent></sendableEvents></service></services>");
		Start start = d.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			String epc = "3035EA247C437CC0000003E8";
			TagEventX paid = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_ADPY_PAYMENT);
			paid.setTagDataX(new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString(epc)).setAntenna(1).load(new DefaultTagDataX()));
			paid.setDeviceId("sim1");
			paid.setOldEpc(epc);
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(paid, null);
			String typed = "D0 38 30 33 30 34 39 35 36 39 31 30 37 32, D0 0D, D0 0A";
			// Sending happens after queueEvent returns, so this polls up to 100 times at 100 ms,
			// about 10 seconds, before asserting. The assert message prints the board's whole
			// record on failure.
			for (int i = 0; i < 100 && !board.toString().contains(typed); i++) Thread.sleep(100);
			assertTrue(board.toString(), board.toString().contains(typed));
		} finally {
			// Both run in the finally, so the agent stops and the pty closes even when the assert
			// fails.
			start.stop();
			pty.close();
		}
	}
}
