/*
 * Builds one interface configuration from command-line options and applies it through the OS
 * network manager. main fills a DummyNetworkInterface with the name, any given address, netmask
 * and gateway, the type and an active flag. execute then prints each device the manager knows with
 * its current settings before applying the new one.
 */
package com.welmevio.utils;

import com.welmevio.os.OSManager;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Set;

import net.ihg.util.EnumUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class NetworkManagerAdmin {

	private DummyNetworkInterface settings;

	public NetworkManagerAdmin(DummyNetworkInterface settings) {
		this.settings = settings;
	}

    public static void main(String[] args) throws SocketException {
        try {
            // Setup parser.
            CLAParser parser = new CLAParser();
            // Only the interface name is required. An omitted address, netmask or gateway is left
            // unset rather than resolved.
            parser.addStringOption("i", "iface", "iface", true, false);
            parser.addStringOption("a", "address", "address", false, false);
            parser.addStringOption("n", "netmask", "netmask", false, false);
			parser.addStringOption("g", "gateway", "gateway", false, false);
			parser.addStringOption("t", "type", "type", false, false);
    
            String iface;
			String address;
			String netmask;
			String gateway;
			String type;
            try {
                // Parse program arguments.
                parser.parse(args);
                // Extract parameters.
                iface = parser.getStringOptionValue("i", null);
				address = parser.getStringOptionValue("a", null);
				netmask = parser.getStringOptionValue("n", null);
				gateway = parser.getStringOptionValue("g", null);
				type = parser.getStringOptionValue("t", null);
            } catch (OptionException e) {
                // Failed to parse arguments. Print usage instructions.
                parser.printUsage(System.out, true);
                return;
            }
			DummyNetworkInterface settings = new DummyNetworkInterface();
			settings.setName(iface);
			// InetAddress.getByName accepts literal addresses or host names; an unresolvable value
			// throws UnknownHostException, which the outer catch prints, so nothing is applied.
			if (address != null) settings.setAddress(InetAddress.getByName(address));
			if (netmask != null) settings.setMask(InetAddress.getByName(netmask));
			if (gateway != null) settings.setGateway(InetAddress.getByName(gateway));
			settings.setType(EnumUtil.getEnumForString(NetworkSettings.Type.class, type));
			// Set to active every time; no option controls this flag.
			settings.setActive(true);
            // This inner catch prints failures from execute; the outer one covers option handling
            // and address resolution.
            try {
                NetworkManagerAdmin app = new NetworkManagerAdmin(settings);
    		    app.execute();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	private void execute() {
		NetworkManagement wnm = OSManager.getGlobal().getNetworkManager();
		Set<String> deviceNames = wnm.getDevices();
		// The listing shows the state before the change, because apply runs only after the loop.
		for(String s : deviceNames) {
			System.out.println("Device name: " + s);
			System.out.println("Device setting: " + wnm.getSettings(s));
		}
		wnm.apply(settings);
	}
}
