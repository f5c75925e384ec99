/*
 * Command-line tool that either lists the Lantronix devices found by discovery or gives one
 * discovered device a new static IP. main turns the options into constructor arguments, and
 * execute picks one action. Discovery runs again inside changeIP, so the device must answer
 * discovery at the moment of the change.
 */
package com.welmevio.utils;

import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.LantronixDiscoveryUtil;
import com.welmevio.util.NetworkDeviceUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

/**
 * Command line utility to discover Lantronix devices on the network.
 */
public class LantronixConsole {
	
	private boolean discover; 
	private Map<String, NetworkDevice> devices;
	private String mac, ip;

	public LantronixConsole(boolean discover, String mac, String ip){
		super();
		this.discover = discover;
		this.mac=mac;
		this.ip =ip;
	}
	
	/**
	 * Discovery takes precedence. The IP change runs only when both a MAC and an IP were given,
	 * and any other option mix does nothing.
	 */
	private void execute (){
		if (discover){
			discoverDevices();
		} else if (mac!=null && ip!=null){
			changeIP();
		}
	}
	
	/**
	 * Builds static network settings for the given IP and assigns the address to the module of the
	 * MAC that answers discovery.
	 */
	private void changeIP() {
		DummyNetworkInterface newSettings= new DummyNetworkInterface();
		newSettings.setType(NetworkSettings.Type.STATIC);
		try {
			newSettings.setAddress(NetworkUtil.ipv4FromString(ip));
			newSettings.setMask(NetworkUtil.ipv4FromString("255.255.255.0"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		// The discovery map is looked up by the key NetworkUtil derives from the formatted MAC, so
		// the MAC must parse with macFromFormattedString.
		NetworkDevice nd = LantronixDiscoveryUtil.foundDevices(true, true, true, 1500, 3).get(NetworkUtil.getMacAddress(NetworkUtil.macFromFormattedString(mac)));
		if (nd == null) {
			System.out.println("Device " + mac + " not found");
			return;
		}
		// The device's current type, version, MAC and old address are passed with the new one, all
		// taken from its discovery answer.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(NetworkDeviceUtil.TYPE, nd.getType());
		params.put(NetworkDeviceUtil.VERSION, nd.getVersion());
		params.put(NetworkDeviceUtil.MAC_ADDRESS, nd.getNetwork().getMacAddress());
		params.put(NetworkDeviceUtil.OLD_ADDRESS, nd.getNetwork().getAddress());
		params.put(NetworkDeviceUtil.NEW_ADDRESS, newSettings.getAddress());
		try {
			boolean changed = NetworkDeviceUtil.changeIp(nd, params);
			System.out.println("Device " + mac + (changed ? " IP changed to " + ip : " IP not changed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void discoverDevices (){
		devices = LantronixDiscoveryUtil.foundDevices(true, true, true, 1500, 3);
		System.out.println(devices);
	}
	
	/**
	 * An option parse error prints the usage text, and an exception from the chosen action exits
	 * with status 2.
	 */
	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();
		parser.addBooleanOption("x", "discover", ("Discover devices"), false);
		parser.addStringOption("m", "mac", ("Select device by MAC"), false, false);
		parser.addStringOption("p", "ip", ("Assign IP"), false, false);
		boolean discover; String mac, ip;
		try {
			parser.parse(args);
			discover=parser.getBooleanOptionValue("x", false);
			mac=parser.getStringOptionValue("m", null);
			ip=parser.getStringOptionValue("p", null);
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}
		try {
			LantronixConsole app = new LantronixConsole(discover, mac, ip);
			app.execute();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
	}
}
