/*
 * Serves the agent's REST API on the JDK HttpServer. start binds the port read in onInit and
 * routes every path to handle. handle splits the path into segments, flags the call in the global
 * APIRESTContext and passes the segments to serve. serve dispatches on the method and the segments
 * to helpers for status, device lists, system configuration, system parts, parameters, features,
 * operations invoked by reflection and per-device commands. reply wraps each result, or a NotFound
 * or other exception, into the response map, so onInit has to run before start.
 */
package com.welmevio.agent.impl.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welmevio.conf.DefaultSystemConfig;
import com.welmevio.framework.impl.rest.APIRESTContext;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.ConfManagement;
import com.welmevio.spec.conf.ConfRuntime;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPIOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.RFIDObjectHelper;
import com.welmevio.util.Specifiable;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapUtil;

/**
 * The agent's REST API (setting "port", 3161), as AdvanNetLib and the consoles call it. Every reply
 * is &lt;response&gt;&lt;status&gt;OK|ERROR&lt;/status&gt;&lt;data&gt;...&lt;/data&gt;&lt;/response&gt;,
 * indented (the consoles read it line by line), where data holds a marshalled object or a
 * &lt;result&gt; (one per element of an array). An unknown device or resource answers 404, a failed
 * operation 500.
 */
public class AdvanNetRestService extends AbstractService implements RESTService {

	/**
	 * Read only in onInit, so a new value takes effect only when the service is initialised again.
	 */
	private int port;
	/**
	 * Non-null only between a successful start and stop; it is paired with the executor below,
	 * which serves its exchanges.
	 */
	private HttpServer server;
	private ExecutorService executor;

	/** The request asks for something that is not there (404). */
	private static class NotFound extends Exception {
		/**
		 * Marks a missing device, resource or definition; handle answers 404 for it, while every
		 * other exception gives 500.
		 */
		NotFound(String msg) {
			super(msg);
		}
	}

	@Override
	public void onInit() {
		super.onInit();
		port = getConfigurationHelper().getInt("port", 3161);
	}

	@Override
	public synchronized void start() {
		// The running flag from AbstractService prevents a second bind when start is called twice.
		if (running)
			return;
		try {
			// A backlog of 0 lets the JDK choose its default queue length.
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			// On a bind failure the method returns before super.start(), so the service stays not
			// running and a later start tries again.
			log.error("REST service cannot listen on port " + port + ": " + e.getMessage());
			return;
		}
		// A cached pool creates a thread for each concurrent request and reuses idle ones.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		// A single context at "/" sends every path to handle; all routing happens in serve.
		server.createContext("/", this::handle);
		server.start();
		// The service is marked running only after the server is listening.
		super.start();
		log.info("REST service started on port " + port);
	}

	@Override
	public synchronized void stop() {
		// stop(0) closes without waiting for open exchanges, and shutdownNow interrupts running
		// handlers; clearing server makes a second stop skip this block.
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
		super.stop();
	}

	private void handle(HttpExchange ex) throws IOException {
		// Example: "/devices//R1/start/" loses its outer slashes, becomes "devices//R1/start" and
		// splits into [devices, R1, start]; the root path gives a single empty segment.
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
		// Any method other than GET, such as PUT or POST, is handled as a write.
		boolean put = !"GET".equals(ex.getRequestMethod());
		// the code run by this call knows it serves the API, and whether it stores or exports the configuration
		APIRESTContext.getGlobal().setCall(true, String.join("/", p).matches("conf/(save|reset|export|import)|devices/.+/conf(Save|Reset|Export|Import)"));
		// The flag set above is true for paths such as conf/save or devices/R1/confImport; the
		// finally block clears both flags whatever the outcome.
		try {
			// Only writes read the body; GET routes receive null.
			byte[] body = put ? StreamUtil.readStream(ex.getRequestBody()) : null;
			// Any value serve returns is answered with 200 and status OK.
			reply(ex, 200, "OK", serve(p, put, body));
		} catch (NotFound e) {
			reply(ex, 404, "ERROR", e.getMessage());
		} catch (Exception e) {
			// The stack trace is logged only in debug mode, but the reply always carries the
			// exception's simple class name and message.
			if (debug)
				log.error("REST " + ex.getRequestURI(), e);
			reply(ex, 500, "ERROR", e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			APIRESTContext.getGlobal().setCall(false, false);
		}
	}

	private Object serve(String[] p, boolean put, byte[] body) throws Exception {
		// The segments are joined again so whole-path routes can be compared exactly.
		String path = String.join("/", p);
		if (!put && "status".equals(path))
			return AdvanNetManager.getGlobal().getAdvanNetStatus();
		// Checked before the device routes, because a path with fewer than 3 segments would
		// otherwise end in NotFound.
		if (!put && ("devices".equals(path) || "devices/jsonMinDevices".equals(path)))
			return DeviceUtil.toJSONMinDevices();
		// system/devices/addByAddress/{ip}[/{code}]; any segments after the fifth are ignored.
		if (!put && p.length >= 4 && "system/devices/addByAddress".equals(p[0] + "/" + p[1] + "/" + p[2]))
			return addByAddress(p[3], p.length > 4 ? p[4] : null);
		if (!put && p.length == 3 && "conf/systemModeByCode".equals(p[0] + "/" + p[1]))
			return systemMode(p[2]);
		if (!put && p.length == 3 && "conf/definitionByClass".equals(p[0] + "/" + p[1]))
			return definition(p[2]);
		// conf/{op}; writes get the prefix "PUT ", so a GET of conf/import reaches the default
		// case and answers 404.
		if (p.length == 2 && "conf".equals(p[0]))
			return systemConfig(put ? "PUT " + p[1] : p[1], body);
		// Excludes system/devices, so a PUT to system/devices/addByAddress falls through to the
		// devices check and answers 404.
		if (p.length >= 2 && "system".equals(p[0]) && !"devices".equals(p[1]))
			return systemPart(p, put, body);
		if (p.length < 3 || !"devices".equals(p[0]))
			throw new NotFound("Unknown resource: /" + path);
		// The second segment is the device id; every route below needs at least devices/{id}/{op}.
		Device d = DeviceManager.getGlobal().getManagement().getDeviceForID(p[1]);
		if (d == null)
			throw new NotFound("Unknown device: " + p[1]);
		String op = p[2];
		// Example: devices/R1/parameter/NAME. An unknown name makes valueOf throw
		// IllegalArgumentException, which answers 500, not 404.
		if (p.length == 4 && "parameter".equals(op))
			return parameter(d, DeviceParam.valueOf(p[3]), put, body);
		// Only the prefix of the fourth segment is checked; the fifth names a ReaderParam under
		// "reader" and an MCUParam under "MCU".
		if (p.length == 5 && p[3].startsWith("parameter") && ("reader".equals(op) || "MCU".equals(op)))
			return parameter(d, "reader".equals(op) ? ReaderParam.valueOf(p[4]) : MCUParam.valueOf(p[4]), put, body);
		// matches needs the whole segment to equal one of the four names; a line that is not a
		// number throws NumberFormatException, which answers 500.
		if (p.length >= 4 && op.matches("GPO|GPI|BUZZER|SENSOR"))
			return feature(d, op, Integer.parseInt(p[3]), put, body);
		// the reader's RF test modes: dev/cw|rx/{on|off}, dev/prbs/{ms}, dev/freq/{kHz}
		if (!put && p.length == 5 && "dev".equals(op) && p[3].matches("cw|rx|prbs|freq"))
			return invoke(d.getReader(), p[3], new String[] { p[4] });
		// the operations the device's definition names (setGPO/{line}/{high}, gpioAll...)
		if (!put && d.getSupportedOperations().containsKey(op))
			return invoke(d, op, Arrays.copyOfRange(p, 3, p.length));
		// Named operations can take more segments, but the commands below accept exactly
		// devices/{id}/{op}.
		if (p.length > 3)
			throw new NotFound("Unknown resource: /" + path);
		// Fetched once here for the configuration and mode cases below.
		ConfRuntime runtime = AdvanNetManager.getGlobal().getConfRuntime();
		// The "PUT " prefix keeps reads and writes apart: GET antennas lists the antennas, PUT
		// antennas replaces them, and GET executeOp answers 404.
		switch (put ? "PUT " + op : op) {
		case "spec":
			return d.getSpec();
		case "jsonMinLocation":
			return jsonMinLocation(d);
		case "antennas":
			Map m = new LinkedHashMap();
			// Wrapped as entries/entry, the same shape the PUT case parses back.
			XMLMarshallableUtil.setMapOfMarshallables(m, "entries", "entry", d.getAntennas());
			return m;
		case "PUT antennas":
			List<Antenna> antennas = new ArrayList<Antenna>();
			// Without an entries element the list stays empty and setAntennas receives it empty.
			List<Map> entries = XMapUtil.getMultipleChild(xmap(body), "entries", "entry");
			if (entries != null)
				for (Map entry : entries)
					antennas.add((Antenna) XMLMarshallableUtil.getObjectFromMap(entry));
			// A device that is not a DeviceSetter fails the cast, which answers 500.
			return ((DeviceSetter) d).setAntennas(antennas);
		case "connect":
			// The lifecycle commands answer OK once the call returns; any exception it throws
			// becomes a 500.
			d.connect();
			return "OK";
		case "start":
			d.start();
			return "OK";
		case "stop":
			d.stop();
			return "OK";
		case "shutdown":
			d.shutdown();
			return "OK";
		case "confSave":
			// Stores the device's running configuration and answers with the store's result.
			return AdvanNetManager.getGlobal().getConfManagement().storeDeviceConfig(runtime.getRuntimeDeviceConfig(d));
		case "confReset":
			// The stored configuration is found by the device's MAC, not its id.
			return AdvanNetManager.getGlobal().getConfManagement().resetDeviceConfig(d.getMac());
		case "confExport":
			return runtime.getRuntimeDeviceConfig(d);
		case "PUT confImport":
			// The body's map names the class of the configuration to build.
			DeviceConfig conf = (DeviceConfig) XMLMarshallableUtil.getObjectFromMap(xmap(body));
			// The MAC is overwritten with this device's, so a configuration exported from another
			// device applies to this one.
			conf.setMac(d.getMac());
			return runtime.applyRuntimeDeviceConfig(d, conf, false);
		case "PUT activeDeviceMode":
			// Without a system mode for the device's spec, or without a device mode matching the
			// body's trimmed text, the request answers 404.
			SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(d.getSpec());
			com.welmevio.spec.conf.DeviceMode dm = sm == null ? null : sm.getDeviceModeForId(text(body));
			if (dm == null)
				throw new NotFound("Unknown device mode: " + text(body));
			runtime.setDeviceMode(d, dm);
			return "OK";
		case "PUT activeReadMode":
			// The body's text must be an exact RFIDOperationMode constant name; anything else
			// answers 500.
			return ((DeviceSetter) d).setActiveReadMode(RFIDOperationMode.valueOf(text(body)));
		case "PUT readMode":
			// The existing read mode object is updated in place from the body.
			d.getReadMode().fromXMap(xmap(body));
			return "OK";
		case "PUT actuatorConf":
			// The body is applied over the actuator configuration of the current device mode, and
			// the result is stored back under that same mode.
			com.welmevio.spec.conf.DeviceMode mode = runtime.getDeviceMode(d);
			ActuatorConf ac = runtime.getActuatorConf(d, mode);
			ac.fromXMap(xmap(body));
			runtime.setActuatorConf(d, mode, ac);
			return "OK";
		case "PUT executeOp":
			// The body's map names the Op class, and the operation's result becomes the reply.
			return d.executeOp((Op) XMLMarshallableUtil.getObjectFromMap(xmap(body)));
		default:
			throw new NotFound("Unknown resource: /" + path);
		}
	}

	/** GET answers the value, PUT sets the body's text converted to the parameter's class. */
	private Object parameter(Device d, Param param, boolean put, byte[] body) throws Exception {
		// The raw value is returned; reply turns it into a map or a result element.
		if (!put)
			return d.getParameter(param);
		// The body's trimmed text is converted to the parameter's class, with reader parameters
		// going through RFIDObjectHelper; for example "true" becomes a Boolean for a Boolean
		// parameter.
		Object value = param instanceof ReaderParam ? RFIDObjectHelper.figureOutObject(param.getClazz(), text(body))
				: ObjectHelper.figureOutObject(param.getClazz(), text(body));
		d.setParameter(param, value);
		return "OK";
	}

	/** The controller, a service or a processor (by its id, as PROCESSOR_&lt;ID&gt;): GET gives it, PUT hands the body to its fromXMap. */
	private Object systemPart(String[] p, boolean put, byte[] body) throws Exception {
		String path = String.join("/", p);
		Object part = null;
		// Three forms: system/controller, system/services/byId/{id} and
		// system/processor/byId/{id}; for example processor id "abc" is looked up as
		// PROCESSOR_ABC.
		if ("system/controller".equals(path))
			part = ControllerManager.getDeviceInstance();
		else if (p.length == 4 && "services/byId".equals(p[1] + "/" + p[2]))
			part = ServiceManager.getGlobal().getService(p[3]);
		else if (p.length == 4 && "processor/byId".equals(p[1] + "/" + p[2]))
			part = ClassFactoryUtil.getRunningInstanceById("PROCESSOR_" + p[3].toUpperCase());
		// The part must be XMLMarshallable both to answer GET and to take a body; a null lookup
		// also fails this check and answers 404.
		if (!(part instanceof XMLMarshallable))
			throw new NotFound("Unknown resource: /" + path);
		if (!put)
			return part;
		((XMLMarshallable) part).fromXMap(xmap(body));
		return "OK";
	}

	/** The system configuration: stores, resets or exports the running one, or applies the one in the body. */
	private Object systemConfig(String op, byte[] body) throws Exception {
		ConfManagement cm = AdvanNetManager.getGlobal().getConfManagement();
		ConfRuntime runtime = AdvanNetManager.getGlobal().getConfRuntime();
		switch (op) {
		case "save":
			// Saving stores the running system configuration, not a configuration sent in the
			// body.
			cm.storeSystemConfig(runtime.getRuntimeSystemConfig());
			return "OK";
		case "reset":
			return cm.resetSystemConfig();
		case "export":
			return runtime.getRuntimeSystemConfig();
		case "PUT import":
			// Import fills a new DefaultSystemConfig from the body and applies it;
			// allowDifferentConfVersions defaults to true.
			DefaultSystemConfig sc = new DefaultSystemConfig();
			sc.fromXMap(xmap(body));
			return runtime.applyAllConfig(sc, ConfigurationHelper.getGlobal().getBooleanX("allowDifferentConfVersions",
					"com.welmevio.adcl.allowDifferentConfVersions", true));
		default:
			throw new NotFound("Unknown resource: /conf/" + op);
		}
	}

	/**
	 * The client library's device features: GPO and buzzer run the operation in the body
	 * (PARAM_OP) on the line, GPI answers the line's level and SENSOR the value of the device's
	 * sensor of that number.
	 */
	private Object feature(Device d, String type, int line, boolean put, byte[] body) throws Exception {
		// Only writes carry a PARAM_OP map; GPI and SENSOR reads receive null.
		Map op = put ? (Map) xmap(body).get("PARAM_OP") : null;
		switch (put ? "PUT " + type : type) {
		case "PUT GPO":
			return d.executeOp(new GPOOp(line, ObjectHelper.getBoolean("high", op, false), ObjectHelper.getInt("ton", op, 0),
					ObjectHelper.getInt("toff", op, 0), ObjectHelper.getInt("total", op, -1)), Map.of(MCUParam.MCU_GPO_OP_LINE, line));
		case "PUT BUZZER":
			// Unlike GPO, the buzzer's total defaults to 0.
			return d.executeOp(new BuzzerOp(ObjectHelper.getInt("ton", op, 0), ObjectHelper.getInt("toff", op, 0),
					ObjectHelper.getInt("total", op, 0)), Map.of(MCUParam.MCU_BUZZER_OP_LINE, line));
		case "GPI":
			return d.executeOp(new GPIOp(line));
		case "SENSOR":
			// The sensor is read by calling the device's one-argument public sensor method, with
			// the line number passed as text.
			return invoke(d, "sensor", new String[] { String.valueOf(line) });
		default:
			throw new NotFound("Unknown feature operation: " + type);
		}
	}

	/** The tags the device holds now, each with its antenna and the antenna's location, as JSON. */
	private Object jsonMinLocation(Device d) throws Exception {
		List<Map> tags = new ArrayList<Map>();
		// Uses the cached inventory with an empty set of read options; without an inventory the
		// JSON list stays empty.
		InventoryX inv = d.inventoryCached(EnumSet.noneOf(DeviceController.ReadOptions.class));
		if (inv != null)
			for (TagDataX t : inv.getItems()) {
				Map tag = new LinkedHashMap();
				tag.put("epc", t.getEPC().toHexString());
				tag.put("antenna", t.getAntenna());
				// The location comes from the antenna whose reader port and mux port equal the
				// tag's antenna and mux1; if several antennas match, the last one wins.
				for (Antenna a : d.getAntennas())
					if (a.getReaderPort() == t.getAntenna() && a.getMuxPort() == t.getMux1() && a.getLocation() != null)
						tag.put("location", a.getLocation().getLocID());
				tags.add(tag);
			}
		return JSONUtil.toJSON(tags);
	}

	/** Calls the public method of the target named name with the texts, each converted to its parameter's type. */
	private static Object invoke(Object target, String name, String[] args) throws Exception {
		// The first public method, inherited ones included, whose name and argument count both
		// match is called.
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length)
				continue;
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++)
				values[i] = ObjectHelper.figureOutObject(m.getParameterTypes()[i], args[i]);
			try {
				Object result = m.invoke(target, values);
				// Methods returning void answer OK, so the reply is never empty for them.
				return m.getReturnType() == void.class ? "OK" : result;
			} catch (InvocationTargetException e) {
				// The exception thrown inside the called method is unwrapped, so the reply names
				// its real class; errors stay wrapped.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
		// Reached when no method matches both the name and the argument count, which answers 404.
		throw new NotFound("No operation " + name + " with " + args.length + " values");
	}

	/** Builds the device at the address (of the product code, when given) and registers it. */
	private Object addByAddress(String ip, String code) throws Exception {
		// Without a product code, null is passed as the spec.
		DeviceSpec spec = code == null ? null : CodeUtil.resolveSpec(CodeUtil.parseCode(code));
		// InetAddress.getByName accepts a literal address and may resolve a host name.
		Device d = DeviceUtil.getDeviceFromAddress(InetAddress.getByName(ip), spec, false);
		if (d == null)
			throw new NotFound("No device at " + ip);
		// A device already registered under the same id stays in place, so repeating the call adds
		// nothing.
		if (DeviceManager.getGlobal().getManagement().getDeviceForID(d.getID()) == null)
			DeviceManager.getGlobal().getManagement().addDevice(d.getID(), d);
		Map m = new LinkedHashMap();
		m.put("id", d.getID());
		m.put("ip", d.getIP());
		if (d.getMac() != null)
			m.put("mac", NetworkUtil.toFormattedString(d.getMac(), true));
		// The status comes from the device monitor's running mode for the device just built.
		m.put("status", DeviceManager.getGlobal().getMonitor().getRunningMode(d).getStatus().toString());
		return m;
	}

	private Object systemMode(String code) throws Exception {
		// The code is parsed into a spec, and the system mode for that spec is answered.
		SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(CodeUtil.parseCode(code));
		if (sm == null)
			throw new NotFound("No system mode for code " + code);
		return sm;
	}

	/** The parameter definitions of the class that the alias names (READMODE_&lt;mode&gt;...). */
	private Object definition(String alias) throws Exception {
		Object o;
		try {
			// An unknown alias throws IllegalArgumentException, which ends in NotFound, as an
			// object that is not Specifiable does.
			o = ClassFactoryManager.getGlobal().getInstance(alias);
		} catch (IllegalArgumentException e) {
			o = null;
		}
		if (!(o instanceof Specifiable))
			throw new NotFound("No definition for " + alias);
		return ((Specifiable) o).getParamSpecMap();
	}

	private static Map xmap(byte[] body) throws Exception {
		// The body must be an XML map; a parse failure answers 500.
		return XMapManager.getDefaultParser().loadFromBinary(body, true);
	}

	private static String text(byte[] body) {
		// Trimmed, so "ON\n" arrives as "ON".
		return new String(body, StandardCharsets.UTF_8).trim();
	}

	private void reply(HttpExchange ex, int code, String status, Object data) throws IOException {
		Map m = new LinkedHashMap();
		m.put("status", status);
		// Marshallable objects become their map; a map is passed through unchanged as the data.
		if (data instanceof XMLMarshallable)
			data = ((XMLMarshallable) data).toXMap();
		if (!(data instanceof Map)) {
			Map r = new LinkedHashMap();
			// Example: an int[] of {1, 2} becomes result ["1", "2"], a String becomes a single
			// result, and null becomes an empty result.
			if (data != null && data.getClass().isArray()) {
				// one <result> per element (the frequency table...)
				List l = new ArrayList();
				for (int i = 0; i < Array.getLength(data); i++)
					l.add(String.valueOf(Array.get(data, i)));
				r.put("result", l);
			} else {
				r.put("result", data == null ? "" : data.toString());
			}
			data = r;
		}
		m.put("data", data);
		byte[] out;
		try {
			out = XMapManager.getDefaultParser().mapToBinary("response", m, "UTF-8", true);
		} catch (XMapDumpException e) {
			throw new IOException(e.getMessage(), e);
		}
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		// The byte count is known here, so the response is sent with a fixed length.
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
