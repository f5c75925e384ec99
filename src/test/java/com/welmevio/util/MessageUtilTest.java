package com.welmevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.TagDataX;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import net.ihg.framework.message.Message;

import org.junit.Test;

public class MessageUtilTest {

	private static Message parse(String body) throws Exception {
		return MessageUtil.parseMessage(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), true, true);
	}

	/** A tag read as the data stream's TAG_READ template writes it becomes an inventory of that read. */
	@Test
	public void aStreamedTagReadIsAnInventoryMessageOfItsDeviceAndSurvivesARoundTrip() throws Exception {
		Message m = parse("<event><class>TAG_READ</class><ts>1</ts><advannetId>a1</advannetId><deviceId>sim1</deviceId><tag><class>TAG_DATA</class>"
				+ "<reader>sim1</reader><epc>DDDDDDDDDDDDDDDDDDDDDD4B</epc><decoded></decoded><ts>1</ts><rssi>-70</rssi><phase>0</phase><antenna>2</antenna>"
				+ "<mux1>5</mux1><mux2>0</mux2><freq>0</freq><gpi>{0:0:0:0}</gpi><readCount>1</readCount><locTs></locTs></tag></event>");
		assertEquals("TAG_READ", m.getType());
		assertEquals("sim1", ((DeviceMessage) m).getDeviceId());
		TagDataX t = ((InventoryMessage) m).getInventoryX().getItems().iterator().next();
		assertEquals("DDDDDDDDDDDDDDDDDDDDDD4B", t.getEPC().toHexString());
		assertEquals(2, t.getAntenna());
		assertEquals(5, t.getMux1());

		Message again = parse(MessageUtil.toString(m, true));
		t = ((InventoryMessage) again).getInventoryX().getItems().iterator().next();
		assertEquals("DDDDDDDDDDDDDDDDDDDDDD4B", t.getEPC().toHexString());
	}

	/** Other events give their event message; the type comes from the class the stream names. */
	@Test
	public void aStreamedGPIIsAnEventMessageAndABrokenBodyIsRefused() throws Exception {
		Message m = parse("<event><class>GPI</class><ts>1</ts><deviceId>sim1</deviceId><source>sim1</source><line>2</line>"
				+ "<lowToHigh>false</lowToHigh><pulseDuration>0</pulseDuration></event>");
		GPIEvent e = (GPIEvent) ((EventMessage) m).getEvent();
		assertEquals(DeviceEvent.EventType.GPI, e.getType());
		assertEquals(2, e.getLine());
		assertEquals("sim1", ((DeviceMessage) m).getDeviceId());
		try {
			parse("<event><class>TAG_READ</class>");
			fail("a broken body parsed");
		} catch (Exception ex) {
			assertTrue(ex.toString(), ex.getMessage() != null);
		}
	}
}
