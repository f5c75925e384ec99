/*
 * Serves Impinj devices mainly from static definitions. discover chains the resolver's static
 * devices with each slave's results. getNetworkDevice either delegates to the slave for the
 * address or builds an ImpinjNetworkDevice from the DeviceSpec, whose firmware version and
 * revision are both 0. useSlaveInFirstPosition decides which of the two is tried first. start does
 * nothing and discoverCandidates returns null.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.CompoundIterator;
import com.welmevio.util.LogUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.net.UnknownHostException;
import java.util.Iterator;

import net.ihg.util.ConfigurationHelper;

public class ImpinjTCPDeviceDiscoverer extends DeviceDiscovererSupport{
	private boolean useSlaveInFirstPosition;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Defaults to true, so by default the slave is asked first and the spec is used only when
		// no slave matches.
		useSlaveInFirstPosition = ch.getBoolean("useSlaveInFirstPosition", true);
	}

	@Override
	public synchronized Iterator<Device> discover(boolean force) {
		DeviceResolver dr = DeviceManager.getGlobal().getDeviceResolver();
		CompoundIterator ci = new CompoundIterator();
		ci.addIterator(dr.getStatic());
		for(DeviceDiscoverer dd : getAllSlaves()){
			ci.addIterator(dd.discover(force));
		}
		return ci;
	}

	public synchronized Iterator<Device> discover() {
		return discover(false);
	}

	public NetworkDevice getNetworkDevice(String address) throws UnknownHostException, DeviceConnectException {
		if(getSlave(address) != null){
			return getSlave(address).getNetworkDevice(address);
		}else{
			LogUtil.logWithTimeFrequency(
					getClass().getName() +  "This device discovery only works with statically defined devices.",60000,log,"",3);
			return null;
		}
	}

	
	@Override
	public NetworkDevice getNetworkDevice(String address, boolean ignoreFI, DeviceSpec spec) throws UnknownHostException, DeviceConnectException {
		// When false, resolveDevice is tried first. Here it either returns a device or throws, so
		// the result then comes from the spec.
		if(useSlaveInFirstPosition){
		    if(getSlave(address) != null){
		        return getSlave(address).getNetworkDevice(address,ignoreFI,spec);
		    }else{
		        return resolveDevice(spec,address);
		    }
		}else{
		    NetworkDevice nd = resolveDevice(spec, address);
		    if(nd != null){
		        return nd;
		    }else{
		        if(getSlave(address) != null){
		            return getSlave(address).getNetworkDevice(address,ignoreFI,spec);
		        }else{
		            return null;
		        }
		    }
		}
	}
	
	
	/**
	 * Pings the address directly and never consults a slave, unlike the inherited version.
	 */
	public boolean pingDevice(String address) throws Exception{
		return NetworkUtil.ping(address);
	}
	
	/**
	 * Parses the address as IPv4 and sets the network type to UNKNOWN. spec must be non-null
	 * because getCode is called on it. The spec's complete code is copied into the firmware info
	 * when present.
	 */
	private NetworkDevice resolveDevice(DeviceSpec spec,String address) throws UnknownHostException, DeviceConnectException{
		DummyNetworkInterface dni = new DummyNetworkInterface();
		dni.setAddress(NetworkUtil.ipv4FromString(address));
		dni.setType(NetworkSettings.Type.UNKNOWN);
		ImpinjNetworkDevice nd = new ImpinjNetworkDevice(dni);
		FirmwareInfo fi = new FirmwareInfo();
		if(spec.getCode() != null) fi.setWelmevioCode(spec.getCode().getCompleteCode());
		fi.setFirmwareVersion(0);
		fi.setFirmwareRevision(0);
		nd.setFirmware(fi);
		return nd;
	}

	@Override
	public boolean performsAutomaticDiscovery(String address) {
		// Gives false when no slave covers the address.
		return getSlave(address) != null ? getSlave(address).performsAutomaticDiscovery(address) : false;
	}


	/**
	 * Overridden as a no-op, so slaves are not started through this discoverer.
	 */
	@Override
	public void start() {
	}


	@Override
	public Iterator<NetworkDevice> discoverCandidates() {
		return null;
	}

	
}
