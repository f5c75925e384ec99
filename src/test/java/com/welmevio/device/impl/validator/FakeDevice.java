package com.welmevio.device.impl.validator;

import com.welmevio.impl.model.DefaultAntenna;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ihg.util.HexStringX;

/** A synchronous device "dev" with one antenna (port 1) whose every inventory reads the given EPCs; it records the operations run on it. */
public class FakeDevice {

	/** The operations run on any fake device, in order. */
	public static final List<Object> executed = java.util.Collections.synchronizedList(new ArrayList<Object>());

	public static Device of(String... epcs) throws Exception {
		final List<TagDataX> reads = new ArrayList<TagDataX>();
		for (String e : epcs)
			reads.add(new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString(e)).setAntenna(1).load(new DefaultTagDataX()));
		final InventoryX inv = WelmevioObjectFactory.getGlobal().createInventoryX("dev", reads, InventoryX.Type.SYNCHRONOUS);
		final RFIDReadMode synch = (RFIDReadMode) Proxy.newProxyInstance(RFIDReadMode.class.getClassLoader(),
				new Class[] { RFIDReadMode.class }, (p, m, a) -> "isAsynch".equals(m.getName()) ? Boolean.FALSE : null);
		InvocationHandler h = (proxy, m, args) -> {
			if (m.isDefault())
				return InvocationHandler.invokeDefault(proxy, m, args);
			switch (m.getName()) {
			case "getAntennas":
				return Arrays.asList(new DefaultAntenna("dev", 1, 0, 0, 0, null, null));
			case "inventoryX":
				return inv;
			case "getID":
				return "dev";
			case "isStarted":
				return Boolean.TRUE;
			case "getEffectiveReadMode":
				return synch;
			case "executeOp":
				executed.add(args[0]);
				return null;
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
