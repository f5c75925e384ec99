package com.welmevio.advannetlib.util;

import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.op.Op;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;

/**
 * Client of the REST resources of an AdvanNet server: http://&lt;server address&gt;:&lt;port&gt;&lt;resource&gt;,
 * port com.welmevio.advannetlib.RestPort (3161). Bodies are XML maps (a reply's is the data of its
 * &lt;response&gt;); a reply other than 2xx is an
 * AdvanNetMessageException with ERROR.STATUS.
 */
public class AdvanNetLibUtil {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNETLIB]");

	private static final int PORT = ConfigurationHelper.getGlobal().getIntX("com.welmevio.advannetlib.RestPort",
			"com.welmevio.advannetlib.RestPort", 3161);
	private static final int TIMEOUT = ConfigurationHelper.getGlobal().getIntX("com.welmevio.advannetlib.Timeout",
			"com.welmevio.advannetlib.Timeout", 10000);

	/** Replaces {0}, {1}... by the values. */
	public static String replaceVars(String s, Object... vars) {
		for (int i = 0; i < vars.length; i++) {
			s = s.replace("{" + i + "}", String.valueOf(vars[i]));
		}
		return s;
	}

	public static Map getResourceAsMap(AdvanNetServerInstance instance, String resource)
			throws AdvanNetMessageException, XMapParseException, IOException {
		return getResourceAsMap(instance, null, resource, true, TIMEOUT);
	}

	/** A device resource; {0} in the resource is the device id. */
	public static Map getResourceAsMap(Device device, String resource)
			throws AdvanNetMessageException, XMapParseException, IOException {
		return getResourceAsMap(device.getAdvanNetServerInstance(), device, resource, true, TIMEOUT);
	}

	/**
	 * GETs the resource with the timeout (ms). With a device, {0} in the resource is its id. With
	 * logErrors, a failed request is also logged here.
	 */
	public static Map getResourceAsMap(AdvanNetServerInstance instance, Device device, String resource,
			boolean logErrors, int timeout) throws AdvanNetMessageException, XMapParseException, IOException {
		if (device != null) {
			resource = replaceVars(resource, device.getID());
		}
		try {
			return parse(request(instance, "GET", resource, null, timeout));
		} catch (IOException e) {
			if (logErrors) {
				log.warn("Server[" + instance.getAddress() + "] GET " + resource + " failed: " + e.getMessage());
			}
			throw e;
		}
	}

	/** PUTs the value: a map as XML, anything else as its text. */
	public static void putResource(AdvanNetServerInstance instance, String resource, Object value)
			throws AdvanNetMessageException, XMapParseException, XMapDumpException, IOException {
		request(instance, "PUT", resource, toBody(value), TIMEOUT);
	}

	/** A device resource; {0} in the resource is the device id. */
	public static void putResource(Device device, String resource, Object value)
			throws AdvanNetMessageException, XMapParseException, XMapDumpException, IOException {
		putResource(device.getAdvanNetServerInstance(), replaceVars(resource, device.getID()), value);
	}

	public static Map putResourceAsMap(AdvanNetServerInstance instance, String resource, Map m)
			throws AdvanNetMessageException, XMapParseException, XMapDumpException, IOException {
		return parse(request(instance, "PUT", resource, toBody(m), TIMEOUT));
	}

	/** A device resource; {0} in the resource is the device id. */
	public static Map putResourceAsMap(Device device, String resource, Map m)
			throws AdvanNetMessageException, XMapParseException, XMapDumpException, IOException {
		return putResourceAsMap(device.getAdvanNetServerInstance(), replaceVars(resource, device.getID()), m);
	}

	/** The device spec the map describes (its "class" is an alias or class name), or null. */
	public static DeviceSpec loadSpec(Map m) {
		if (m == null || m.get("class") == null) {
			return null;
		}
		DeviceSpec spec = (DeviceSpec) ClassFactoryUtil.getObject(ClassFactoryManager.getGlobal(), m);
		try {
			// the map is the spec's toXMap: its code is read back by fromXMap
			spec.fromXMap(m);
		} catch (InvalidFormatException e) {
			log.warn("Invalid device spec " + m + ": " + e.getMessage());
			return null;
		}
		return spec;
	}

	private static byte[] toBody(Object value) throws XMapDumpException {
		if (value instanceof Map) {
			// an operation (a feature's PARAM_OP) is written as its map: class and values
			Map m = new LinkedHashMap((Map) value);
			m.replaceAll((k, v) -> v instanceof Op ? ((Op) v).toXMap() : v);
			return XMapManager.getDefaultParser().mapToBinary(null, m, "UTF-8", false);
		}
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}

	private static Map parse(byte[] body) throws XMapParseException {
		if (body == null || body.length == 0) {
			return null;
		}
		// the server answers <response><status/><data>...</data></response>: the data is the resource
		Map m = XMapManager.getDefaultParser().loadFromBinary(body, true);
		return m.get("data") instanceof Map ? (Map) m.get("data") : m;
	}

	private static byte[] request(AdvanNetServerInstance instance, String method, String resource, byte[] body, int timeout)
			throws AdvanNetMessageException, IOException {
		URL url = new URL("http", instance.getAddress().getHostAddress(), PORT, resource);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestMethod(method);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/xml");
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
			}
			int code = con.getResponseCode();
			if (code < 200 || code >= 300) {
				Map reply = null;
				InputStream err = con.getErrorStream();
				if (err != null) {
					try (InputStream in = err) {
						reply = parse(StreamUtil.readStream(in));
					} catch (XMapParseException e) {
						// the reply is not a map: only the status is reported
					}
				}
				throw new AdvanNetMessageException(instance, ERROR.STATUS, reply,
						new IOException(method + " " + url + " answered " + code));
			}
			try (InputStream in = con.getInputStream()) {
				return StreamUtil.readStream(in);
			}
		} finally {
			con.disconnect();
		}
	}
}
