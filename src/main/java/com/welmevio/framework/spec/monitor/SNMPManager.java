/*
 * Builds SNMP v2c readers for one agent address. getHandler fixes the community, port, one retry
 * and a 1500 ms timeout in a target that each returned handler reuses. Every read opens its own
 * UDP session and walks the subtree under the oid. When the walk yields nothing, it sends a single
 * GET instead. Each variable found becomes an entry holding its dotted OID and its value as text.
 */
package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP v2c handlers for agents on port 161 (option "PORT" to change it). Option
 * "COMMUNITY_PASS": the community (default "public").
 */
public class SNMPManager {

	private static final SNMPManager global = new SNMPManager();

	public static SNMPManager getGlobal() {
		return global;
	}

	public SNMPHandler getHandler(InetAddress address, Map options) {
		Object community = options != null ? options.get("COMMUNITY_PASS") : null;
		Object port = options != null ? options.get("PORT") : null;
		final CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community != null ? community.toString() : "public"));
		// The port option is read through its text, so a non-numeric value throws
		// NumberFormatException while the handler is built.
		target.setAddress(new UdpAddress(address, port != null ? Integer.parseInt(port.toString()) : 161));
		target.setVersion(SnmpConstants.version2c);
		target.setRetries(1);
		target.setTimeout(1500);
		// The oid text is parsed again on each read; the target is shared by every read of this
		// handler.
		return oid -> walk(target, new OID(oid));
	}

	private static List<OIDEntry> walk(CommunityTarget target, OID root) throws IOException {
		List<OIDEntry> result = new ArrayList<OIDEntry>();
		// A session is opened and closed by try-with-resources on every read. listen() must run
		// before sending so that responses are received.
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			snmp.listen();
			List<TreeEvent> events = new TreeUtils(snmp, new DefaultPDUFactory()).getSubtree(target, root);
			for (TreeEvent e : events) {
				// One failed event aborts the whole walk, and the bindings already gathered are
				// dropped.
				if (e.isError()) {
					throw new IOException("SNMP walk of " + root + " failed: " + e.getErrorMessage());
				}
				if (e.getVariableBindings() != null) {
					for (VariableBinding vb : e.getVariableBindings()) {
						result.add(entry(vb));
					}
				}
			}
			// A walk started at a leaf OID finds nothing beneath it, so the leaf is fetched
			// directly. A missing response is reported as a timeout, and exception bindings are
			// skipped, so an unknown OID yields an empty list.
			if (result.isEmpty()) {
				// a leaf: get it
				PDU pdu = new PDU();
				pdu.add(new VariableBinding(root));
				pdu.setType(PDU.GET);
				ResponseEvent r = snmp.send(pdu, target);
				if (r.getResponse() == null) {
					throw new IOException("SNMP timeout reading " + root);
				}
				for (VariableBinding vb : r.getResponse().getVariableBindings()) {
					if (!vb.isException()) {
						result.add(entry(vb));
					}
				}
			}
		}
		return result;
	}

	private static OIDEntry entry(final VariableBinding vb) {
		final String oid = vb.getOid().toDottedString();
		// Values are kept as text, so getValue always returns a String.
		final String value = vb.getVariable().toString();
		return new OIDEntry() {
			public String getOID() {
				return oid;
			}

			public Object getValue() {
				return value;
			}

			public String toString() {
				return oid + "=" + value;
			}
		};
	}
}
