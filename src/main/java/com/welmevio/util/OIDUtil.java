package com.welmevio.util;

import com.welmevio.framework.spec.oid.OIDConstants;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP reads of the agent's known subtrees (snmp4j).
 */
public class OIDUtil {

	private OIDUtil() {
	}

	/** Every OID under the subtree with its value (a walk with GETNEXT/GETBULK). */
	public static Map<String, String> walkOIDs(Snmp snmp, Target<?> target, OIDConstants root) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		TreeUtils tu = new TreeUtils(snmp, new DefaultPDUFactory());
		List<TreeEvent> events = tu.getSubtree(target, new OID(root.toOIDString()));
		for (TreeEvent ev : events) {
			if (ev == null || ev.isError()) {
				if (ev != null)
					throw new IOException("SNMP walk of " + root + " failed: " + ev.getErrorMessage());
				continue;
			}
			VariableBinding[] vbs = ev.getVariableBindings();
			if (vbs != null)
				for (VariableBinding vb : vbs)
					if (vb != null)
						m.put(vb.getOid().toString(), vb.getVariable().toString());
		}
		return m;
	}

	/** The value of the first OID after the given one (GETNEXT); null when there is no answer. */
	public static String getValue(Snmp snmp, Target<?> target, OIDConstants oid) throws IOException {
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(new OID(oid.toOIDString())));
		pdu.setType(PDU.GETNEXT);
		ResponseEvent<?> e = snmp.send(pdu, target);
		if (e == null || e.getResponse() == null || e.getResponse().size() == 0)
			return null;
		return e.getResponse().get(0).getVariable().toString();
	}
}
