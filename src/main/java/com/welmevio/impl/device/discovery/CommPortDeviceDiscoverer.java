/*
 * Resolves serial-port addresses to SerialNetworkDevice objects, probing the port with an
 * ADRD_M1_10_Module reader so firmware information can be attached when a spec is built. Addresses
 * that CommUtil does not treat as comm ports go to the matching slave discoverer, or yield null.
 * discover chains the static devices from the global DeviceResolver with slave results, candidates
 * come only from slaves, and pings are answered only by slaves.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.comm.CommUtil;
import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.reader.impl.welmevio.ADRD_M1_10_Module;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.code.WelmevioCodeManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.product.WelmevioProductManager;
import com.welmevio.util.CompoundIterator;
import com.welmevio.util.LogUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.IteratorUtil;
import net.ihg.util.log.ClassLog;

/**
 * A device discoverer for serial devices connected to the host device. The same applies to virtual serial ports
 * implemented via usb to serial conversors.
 * 
 * Non serial addresses are delegated to the slave discoverers.
 */
public class CommPortDeviceDiscoverer extends DeviceDiscovererSupport {

	private static final ClassLog log = ClassLog.getClassLog("[DEVICE_DISCOVERY]");

	public CommPortDeviceDiscoverer() {
	}

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	/**
	 * See {@link DeviceDiscoverer#discover(boolean)}
	 */
	@Override
	public synchronized Iterator<Device> discover(boolean force) {
		DeviceResolver dr = DeviceManager.getGlobal().getDeviceResolver();
		CompoundIterator ci = new CompoundIterator();
		// Static devices come first, then each slave's results in slave order.
		ci.addIterator(dr.getStatic());
		for (DeviceDiscoverer dd : getAllSlaves()) {
			ci.addIterator(dd.discover(force));
		}
		return ci;
	}

	public synchronized Iterator<Device> discover() {
		return discover(false);
	}

	/**
	 * See {@link DeviceDiscoverer#discoverCandidates()}
	 */
	@Override
	public Iterator<NetworkDevice> discoverCandidates() {
		// Slave candidates are drained into one list before an iterator over it is returned.
		List<NetworkDevice> l = new ArrayList<NetworkDevice>();
		for (DeviceDiscoverer dd : getAllSlaves()) {
			l.addAll(IteratorUtil.listFromIterator(dd.discoverCandidates()));
		}
		return l.iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#getNetworkDevice(java.lang.String)
	 */
	@Override
	public NetworkDevice getNetworkDevice(String address) throws UnknownHostException, DeviceConnectException {
		// Each call probes the port again through getDeviceSpec; a null spec still yields a
		// SerialNetworkDevice, only without FirmwareInfo.
		if (CommUtil.isCommPort(address)) {
			DeviceSpec ds = getDeviceSpec(address);
			if (ds != null) {
				// Any non-null spec is wrapped here, while the three-argument overload also
				// requires the spec's firmware to be non-null.
				return new SerialNetworkDevice(address, new FirmwareInfo(ds));
			} else {
				return new SerialNetworkDevice(address);
			}
		} else if (getSlave(address) != null) {
			return getSlave(address).getNetworkDevice(address);
		}
		return null;
	}
	
	private DeviceSpec getDeviceSpecADRD10(DeviceSpec.FirmwareVersion fw) {
		String code = "0091401";
		
		// Only WelmevioCodeException is handled here. Other exceptions, such as a failed cast, reach
		// the catch in getDeviceSpec.
		try {
			// The fixed code is parsed by the factory registered for it and resolved to a spec by
			// product management; the spec is then cast to DeviceSpecSetter so a firmware version
			// of "0" and "0" can be set on it.
			WelmevioCode welmevioCode = WelmevioCodeManager.getGlobal().getFactoryForCode(code)
			        .parse(code);
			DeviceSpec ds = WelmevioProductManager.getGlobal().getManagement().resolve(welmevioCode);
			((DeviceSpecSetter)ds).setFirmware(new DefaultDeviceSpec.DefaultFirmwareVersion("0", "0"));
			return ds;
		} catch (WelmevioCodeException e) {
			e.printStackTrace();
			// A parse failure is printed and gives null, which callers treat as no spec.
			return null;
		}
	
	}
	
	/**
	 * Same lookup as the method above with a different fixed code, except the firmware version
	 * passed in is kept on the spec.
	 */
	private DeviceSpec getDeviceSpecADRD20(DeviceSpec.FirmwareVersion fw) {
		String code = "0091201";
		
		try {
			WelmevioCode welmevioCode = WelmevioCodeManager.getGlobal().getFactoryForCode(code)
			        .parse(code);
			DeviceSpec ds = WelmevioProductManager.getGlobal().getManagement().resolve(welmevioCode);
			((DeviceSpecSetter)ds).setFirmware(fw);
			return ds;
		} catch (WelmevioCodeException e) {
			e.printStackTrace();
			return null;
		}
	
	}

	private DeviceSpec getDeviceSpec(String address) {

		// The reader comes from the class factory by name; if it yields null no probing happens
		// and the method returns null.
		ADRD_M1_10_Module reader = (ADRD_M1_10_Module) ClassFactoryUtil
				.getObject("ADRD_M1_10_MODULE");
		
		if (reader != null) {
			// The serial device is set before init; any failure in init, reading firmware or
			// building the spec is printed and falls through to null.
			reader.setSerialDevice(address);
			try {
				reader.init();
				return getDeviceSpecADRD10(reader.getFirmware());
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					// Runs whether init succeeded or threw, so the reader is always closed after
					// probing.
					reader.close();
				}
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#getNetworkDevice(java.lang.String, boolean,
	 * com.welmevio.spec.device.DeviceSpec)
	 */
	@Override
	public NetworkDevice getNetworkDevice(String address, boolean ignoreFI, DeviceSpec spec)
	        throws UnknownHostException, DeviceConnectException {
		if (CommUtil.isCommPort(address)) {
			DeviceSpec ds = getDeviceSpec(address);
			// Requires both a spec and its firmware before wrapping; otherwise a plain
			// SerialNetworkDevice is returned.
			if (ds != null && ds.getFirmware() != null) {
				return new SerialNetworkDevice(address, new FirmwareInfo(ds));
			} else {
				return new SerialNetworkDevice(address);
			}
		} else if (getSlave(address) != null) {
			// Non-serial addresses keep ignoreFI and spec when passed to the slave.
			return getSlave(address).getNetworkDevice(address, ignoreFI, spec);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#pingDevice(java.lang.String)
	 */
	@Override
	public boolean pingDevice(String address) throws Exception {
		// The slave, if any, is pinged and its result returned; its exceptions propagate. Otherwise
		// the result is false.
		if (getSlave(address) != null) {
			return getSlave(address).pingDevice(address);
		}
		// The warning is throttled through LogUtil with a 60000 ms period, keyed on the class name
		// plus a fixed suffix.
		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "PINGDEVICE", 60000L)) {
			log.warn("This device discovery only works with statically defined devices.");
		}
		return false;

	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#performsAutomaticDiscovery(java.lang.String)
	 */
	@Override
	public boolean performsAutomaticDiscovery(String address) {
		// Without a slave for the address the answer is false, since serial ports are never
		// discovered automatically here.
		return getSlave(address) != null ? getSlave(address).performsAutomaticDiscovery(address) : false;
	}

}
