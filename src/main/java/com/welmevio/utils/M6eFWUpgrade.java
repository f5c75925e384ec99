/*
 * Loads a firmware image from the classpath into an RFID reader addressed by a URI given on the
 * command line. run creates the reader, swapping in an Ethernet variant built with Lantronix
 * settings when needed. It then tries to connect, set the region and log some parameters, and
 * finally calls firmwareLoad. Failures in the setup step are only printed, so the firmware load is
 * still attempted.
 */
package com.welmevio.utils;

import com.welmevio.adrd_m4_100.ADRD_LantronixConfig;
import com.welmevio.adrd_m4_100.ADRD_M4_100_Ethernet;
import com.welmevio.lantronix.LantronixUtil;
import com.thingmagic.Reader;
import com.thingmagic.SerialReader;
import com.thingmagic.TagProtocol;

import java.io.InputStream;

import net.ihg.util.StringUtil;

public class M6eFWUpgrade {
	
	private String image;
	private String address;
	private Reader reader;
	
	
	public static void main (String[] args){
		try {
			// Exactly two arguments are required, the reader URI first and the image resource name
			// second.
			if(args == null || args.length != 2){
				usage();
				System.exit(1);
			}
			M6eFWUpgrade app = new M6eFWUpgrade(args[0], args[1]);
			app.run();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public M6eFWUpgrade(String address, String image){	
		this.address = address;
		this.image = image;
		
	}
	
	private static void usage(){
		System.out.println("Usage: java com.welmevio.utils.M6eFWUpgrade ip_address image_name");
		System.out.println("For example java com.welmevio.utils.M6eFWUpgrade tmr://192.168.1.24 META-INF/M6eApp-MuxFix-1.15.1.1D.sim");
		System.out.println("For example java com.welmevio.utils.M6eFWUpgrade eapi:///dev/ttyO1 META-INF/M6eApp-MuxFix-1.15.1.1D.sim");
	}
	
	private void run (){
		try{
			// The image is resolved by the system class loader, so it must be a resource path on
			// the classpath, not a file path.
			InputStream firmware = ClassLoader.getSystemResourceAsStream(image); 
			if (firmware == null){
				log("Unable to locate firmware with name: "+ image);
				return;
			}
			
			reader = Reader.create(address);
			if(reader instanceof ADRD_M4_100_Ethernet){
				reader= new ADRD_M4_100_Ethernet(extractIP(address), new ADRD_LantronixConfig (LantronixUtil.Devices.MATCHPORT_AR, null, true, 15000L));
			} 
			try{
				reader.connect();
				reader.paramSet("/reader/region/id", Reader.Region.EU3);
				
				log("Reader parameters...");
				log("Reader software version: "+reader.paramGet("/reader/version/software"));
				log("Reader current power. "+reader.paramGet("/reader/radio/readPower"));
				log("Reader current region. "+reader.paramGet("/reader/region/id"));
				reader.paramSet("/reader/tagop/protocol", TagProtocol.GEN2);
			} catch(Exception e){
				e.printStackTrace();
			}
			
			// The transport listener is added before the load, so the frames exchanged during the
			// upgrade are reported.
			reader.addTransportListener(SerialReader.simpleTransportListener);
			reader.firmwareLoad(firmware);
			
			log("Firmware upgraded successfully!");
			
			// The process exits with status 0 only after firmwareLoad returns. An exception prints
			// and leaves run without exiting.
			System.exit(0);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private String extractIP(String address) {
		return StringUtil.truncateFirstPart(address,"tmr://");
	}

	/**
	 * Set when the object is constructed, so each log line is prefixed with the milliseconds
	 * elapsed since then.
	 */
	private Long ts = System.currentTimeMillis();
	private void log(String msg){
		System.out.println("["+(System.currentTimeMillis()-ts)+"]"+msg);
	}
}
