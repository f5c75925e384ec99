/*
 * Starts an snmp4j responder on a loopback UDP port the OS chooses. It answers only requests whose
 * community is "diag", setting each requested OID's value to "value of " plus the OID.
 * DiagnosticsService is configured with that address and community, so getting the expected string
 * back shows the request reached the responder under the configured community. tearDown closes the
 * responder.
 */
package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** DiagnosticsService queries against an SNMP v2c agent on loopback that answers its own community only. */
public class DiagnosticsServiceTest {

	private Snmp agent;

	@After
	public void tearDown() throws Exception {
		// Closes the Snmp session and with it its transport.
		agent.close();
	}

	@Test(timeout = 20000)
	public void aGetReadsTheConfiguredAgentWithTheConfiguredCommunity() throws Exception {
		// Port 0 lets the OS pick; the real port is read back from getListenAddress below.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		agent = new Snmp(transport);
		agent.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				// In v2c the security name carries the community. A request with any other
				// community gets no reply at all.
				if (!"diag".equals(new String(e.getSecurityName())))
					return;
				// The request PDU is cloned so the reply keeps its request id and bindings, with
				// only its type and values changed.
				PDU reply = (PDU) e.getPDU().clone();
				reply.setType(PDU.RESPONSE);
				for (VariableBinding vb : reply.getVariableBindings())
					vb.setVariable(new OctetString("value of " + vb.getOid()));
				try {
					e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(),
							e.getSecurityLevel(), reply, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
				} catch (MessageException ex) {
					throw new RuntimeException(ex);
				}
				// Marks the event handled so no other responder processes it.
				e.setProcessed(true);
			}
		});
		agent.listen();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("snmpAddress", "udp:127.0.0.1/" + transport.getListenAddress().getPort());
		conf.put("snmpCommunity", "diag");
		DiagnosticsService service = new DiagnosticsService();
		service.init(conf);
		assertEquals("value of 1.3.6.1.2.1.1.5.0", service.getAsString(new OID("1.3.6.1.2.1.1.5.0")));
	}
}
