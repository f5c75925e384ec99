/*
 * Works like the Impinj discoverer, with two differences. discoverCandidates gathers candidates
 * from every slave, and resolveDevice picks a Lantronix model class from the DeviceSpec. When no
 * spec is given, resolveDevice probes the device's firmware and resolves a spec from it.
 * useSlaveInFirstPosition decides whether a slave or that resolution is tried first. start does
 * nothing.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.impl.device.discovery.lantronix.LantronixNetworkDevice_V1;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_AR;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_BG;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_NR;
import com.welmevio.impl.device.discovery.lantronix.XPort;
import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.product.WelmevioProductManager;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.CompoundIterator;
import com.welmevio.util.LantronixDeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.IteratorUtil;

public class LantronixTCPDeviceDiscoverer extends DeviceDiscovererSupport{
	private boolean useSlaveInFirstPosition;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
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

	@Override
	public Iterator<NetworkDevice> discoverCandidates() {
		// Each slave's candidate iterator is drained into one list, in allSlaves order.
		List<NetworkDevice> l = new ArrayList<NetworkDevice>();
		for(DeviceDiscoverer dd : getAllSlaves()){
			l.addAll(IteratorUtil.listFromIterator(dd.discoverCandidates()));
		}
		return l.iterator();
	}

	@Override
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
		// When false, resolveDevice goes first. It can return null here (no matching series, no
		// firmware read, no spec resolved), in which case the slave for the address is asked next.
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

	public boolean pingDevice(String address) throws Exception{
		return NetworkUtil.ping(address);
	}
	
	/**
	 * Branch order matters: the wifi check comes before plain series "100", so devices with wifi
	 * get MatchPort_BG and the rest of "100" get MatchPort_AR. Series "50" gets XPort with
	 * firmware version 0. A non-null spec that matches no series returns null.
	 */
	private NetworkDevice resolveDevice(DeviceSpec spec,String address) throws UnknownHostException, DeviceConnectException{
		DummyNetworkInterface dni = new DummyNetworkInterface();
		dni.setAddress(NetworkUtil.ipv4FromString(address));
		dni.setType(NetworkSettings.Type.UNKNOWN);
		
		LantronixNetworkDevice_V1 nd = null;
		if(CodeUtil.isTechSeries(spec, "50")){
			nd = new XPort(dni);
			FirmwareInfo fi = new FirmwareInfo();
			if(spec.getCode() != null) fi.setWelmevioCode(spec.getCode().getCompleteCode());
			fi.setFirmwareVersion(0);
			fi.setFirmwareRevision(0);
			nd.setFirmware(fi);
		}else if(CodeUtil.isTechSeries(spec, "100") && CodeUtil.hasWifi(spec.getCode())){
			nd = new MatchPort_BG(dni);
			// MatchPort models read their firmware from the device rather than from the spec.
			FirmwareInfo fi = nd.figureOutFirmware();
			nd.setFirmware(fi);
		}else if(CodeUtil.isTechSeries(spec, "100")){
			nd = new MatchPort_AR(dni);
			FirmwareInfo fi = nd.figureOutFirmware();
			nd.setFirmware(fi);
		}else if(spec == null){
		    // With no spec, a MatchPort_AR is used only to probe the firmware. A spec is then
		    // resolved from that firmware and mapped to a Lantronix model. Null is returned if no
		    // firmware is read or no spec is resolved. DeviceConnectException is thrown if the
		    // model is missing or unknown.
		    nd = new MatchPort_AR(dni);
            FirmwareInfo fi = nd.figureOutFirmware();
            if(fi == null){
                return null;
            }
            spec = WelmevioProductManager.getGlobal().getManagement().resolve(fi);
            if(spec == null) return null;
            LantronixUtil.Devices dev = LantronixDeviceUtil.getModel(spec);
            if(dev == null) throw new DeviceConnectException(1,"Unable to resolve network device from: " + spec);
            if(LantronixUtil.Devices.MATCHPORT_AR.equals(dev)){
                // already created as MatchPort_AR above
            }else if(LantronixUtil.Devices.MATCHPORT_BG.equals(dev)){
                // Replaces the probe object with the model class, and the probed firmware is
                // attached below.
                nd = new MatchPort_BG(dni);
            }else if(LantronixUtil.Devices.MATCHPORT_NR.equals(dev)){
                nd = new MatchPort_NR(dni);
            }else if(LantronixUtil.Devices.XPORT.equals(dev)){
                nd = new XPort(dni);
            }else{
                throw new DeviceConnectException(1,"Unknown network device: " + dev);
            }
            nd.setFirmware(fi);
		}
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

	
}
