/*
 * Builds Device proxies for the validator tests. of() turns hex EPCs into tag reads on antenna 1,
 * wraps them in one synchronous inventory, and answers the Device methods from a switch in an
 * invocation handler. only() makes such a device the single entry of the global device registry
 * under id dev. Start, stop and executeOp calls on the device, and executeOp calls on its MCU, are
 * appended to the shared executed list, which callers clear before use.
 */
package com.welmevio.device.impl.validator;

import com.welmevio.impl.model.DefaultAntenna;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ihg.util.HexStringX;

/** A synchronous device "dev" with one antenna (port 1, at 10,20,30 of location "door") whose every inventory reads the given EPCs; it and its MCU record the operations run on them. */
public class FakeDevice {

	/** The operations (and start/stop) run on any fake device, in order. */
	public static final List<Object> executed = java.util.Collections.synchronizedList(new ArrayList<Object>());

	/** A fake device as the only one of the agent's device registry (the tests share one JVM). */
	public static Device only(String... epcs) throws Exception {
		DeviceManagement m = DeviceManager.getGlobal().getManagement();
		// Iterates over a copy, so removing devices does not modify the collection being looped
		// over.
		for (Device d : new ArrayList<Device>(m.getDevices()))
			m.removeDevice(d);
		Device d = of(epcs);
		m.addDevice("dev", d);
		return d;
	}

	public static Device of(String... epcs) throws Exception {
		final List<TagDataX> reads = new ArrayList<TagDataX>();
		for (String e : epcs)
			reads.add(new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString(e)).setAntenna(1).load(new DefaultTagDataX()));
		// The inventory is built once, and every inventoryX call returns this same instance.
		final InventoryX inv = WelmevioObjectFactory.getGlobal().createInventoryX("dev", reads, InventoryX.Type.SYNCHRONOUS);
		// Read-mode proxy whose isAsynch returns false; every other method returns null.
		final RFIDReadMode synch = (RFIDReadMode) Proxy.newProxyInstance(RFIDReadMode.class.getClassLoader(),
				new Class[] { RFIDReadMode.class }, (p, m, a) -> "isAsynch".equals(m.getName()) ? Boolean.FALSE : null);
		// MCU proxy that records the first argument of each executeOp call in executed and returns
		// null for everything.
		final MCU mcu = (MCU) Proxy.newProxyInstance(MCU.class.getClassLoader(), new Class[] { MCU.class }, (p, m, a) -> {
			if ("executeOp".equals(m.getName()))
				executed.add(a[0]);
			return null;
		});
		InvocationHandler h = (proxy, m, args) -> {
			// Default interface methods run their own body on the proxy, so any calls they make
			// land in the cases below.
			if (m.isDefault())
				return InvocationHandler.invokeDefault(proxy, m, args);
			switch (m.getName()) {
			case "getAntennas":
				return Arrays.asList(new DefaultAntenna("dev", 1, 0, 0, 0, new Location(10L, 20L, 30L, "door"), null));
			case "inventoryX":
				return inv;
			case "getID":
				return "dev";
			case "getIP":
			case "getRFReaderIP":
				return "127.0.0.1";
			case "isStarted":
				return Boolean.TRUE;
			case "getEffectiveReadMode":
				return synch;
			case "getMCU":
				return mcu;
			case "executeOp":
				executed.add(args[0]);
				return null;
			case "start":
			case "stop":
				executed.add(m.getName());
				return null;
			// Identity-based hashCode and equals make a proxy equal only to itself, so devices
			// from separate of() calls never match.
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return null;
			}
		};
		return (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, h);
	}
}
