/*
 * Connects to a reader at the IP address given as the only argument, sets its region and tag
 * protocol, logs a few reader parameters, then streams a firmware image from the classpath into
 * the reader. main checks the argument and hands control to run, which does all device work in one
 * pass and ends the JVM with status 0 whether or not the image was found.
 */
package com.welmevio.utils;

import com.welmevio.adrd_m4_100.ADRD_LantronixConfig;
import com.welmevio.adrd_m4_100.ADRD_M2_50_Ethernet;
import com.welmevio.lantronix.LantronixUtil;
import com.thingmagic.Reader;
import com.thingmagic.TagProtocol;

import java.io.InputStream;

public class M6eMicroFWUpgrade {

	private String address;

	private ADRD_M2_50_Ethernet reader;

    private static final String FIRMWARE_NAME = "M6E_MICRO-1.1.0.D3-2012-10-20-0114.sim";

	public static void main(String[] args) {
		try {
			if(args == null || args.length == 0) {
				usage();
				// Exits before args[0] is read, so a missing address never reaches the
				// constructor.
				System.exit(1);
			}
			M6eMicroFWUpgrade app = new M6eMicroFWUpgrade(args[0]);
			app.run();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static void usage() {
		System.out.println("Usage: java com.welmevio.utils.M6eMicroFWUpgrade ip_address");
		System.out.println("For example java com.welmevio.utils.M6eMicroFWUpgrade 192.168.1.24");
	}
	
	public M6eMicroFWUpgrade(String address) {
		this.address = address;
	}
	
	private void run() {
		try {
			reader = new ADRD_M2_50_Ethernet(address, new ADRD_LantronixConfig(LantronixUtil.Devices.XPORT, "0090501", true, 15000L));
			reader.enableCompatibilityMode(true);
			reader.connect();
			reader.paramSet("/reader/region/id", Reader.Region.EU3);
			log("Reader parameters...");
			log("Reader software version: " + reader.paramGet("/reader/version/software"));
			log("Reader current power. " + reader.paramGet("/reader/radio/readPower"));
			log("Reader current region. " + reader.paramGet("/reader/region/id"));
			reader.paramSet("/reader/tagop/protocol", TagProtocol.GEN2);
			// The image is looked up by name through the system class loader, so it must be on the
			// classpath; a null stream is only logged and the program still exits with 0.
			InputStream firmware =  ClassLoader.getSystemResourceAsStream(FIRMWARE_NAME);
            if(firmware  == null) {
                log("Unable to locate firmware with name: " + FIRMWARE_NAME);
            } else {
                log("Upgrading firmware...");
                reader.firmwareLoad(firmware);
                log("Firmware upgraded successfully!");
            }
			System.exit(0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialised when the instance is constructed, so each log prefix shows the milliseconds
	 * elapsed since construction, such as [1532].
	 */
	private Long ts = System.currentTimeMillis();
	
	private void log(String msg) {
		System.out.println("[" + (System.currentTimeMillis()-ts) + "]" + msg);
	}
	
}
