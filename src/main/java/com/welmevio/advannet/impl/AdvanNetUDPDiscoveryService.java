/*
 * Answers UDP discovery requests: a UDPServer listens on the configured port, and each request
 * packet is checked and answered with a response packet sent to the requester's remotePort.
 * start() opens the server, reads the AdvanNet version once into advannetVersion and its numeric
 * parts, then starts the server's operation, and respond() relies on those fields while the server
 * runs. Each reply describes the local network that serves the requester (MAC, address, gateway,
 * type) plus a status byte. The status is set by the first failing check among version parsing,
 * protocol major and library acceptance, otherwise STATUS_OK.
 */
package com.welmevio.advannet.impl;

import com.welmevio.os.OSManager;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.discovery.ProtocolException;
import com.welmevio.spec.device.discovery.v1.RequestPacket_V1;
import com.welmevio.spec.device.discovery.v1.ResponsePacket_V1;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.UDPServerSupport;
import com.welmevio.util.net.UDPutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class AdvanNetUDPDiscoveryService extends AbstractService{

	private static ClassLog log = ClassLogFactory.getLog("[ADVANNET_SERVICE]");
	
	private static final byte[] ADVANNET = "ADVANNET".getBytes();

	/**
	 * Status byte placed in the response; respond() sends at most one reply per request, with one
	 * of these values.
	 */
	public static final byte STATUS_OK =0;
	public static final byte PROTOCOL_ERROR =1;
	public static final byte LIB_ERROR =2;
	public static final byte OTHER_ERROR = 4;

	public static final byte TYPE_DHCP =0;
	public static final byte TYPE_STATIC =1;
	public static final byte TYPE_OTHER =2;

	private int port;
	private UDPServer server;
	private int remotePort;
	private int protocolMaxVersion;
	private SoftwareVersion advannetVersion;
	/**
	 * Set when the revision cannot be parsed; nothing shown clears it, so every later request gets
	 * OTHER_ERROR.
	 */
	private boolean errorParsingVersion;
	private int adMajor;
	private int adMinor;
	private int adRevision;

	public void onInit(){
		super.onInit();
		ConfigurationHelper ch =getConfigurationHelper();
		// Defaults: listen on 3163, reply to 3167, and accept protocol major versions up to 1.
		this.port = ch.getInt("port",3163);
		this.remotePort = ch.getInt("remotePort",3167);
		this.protocolMaxVersion =ch.getInt("protocolMaxVersion",1);
	}

	public synchronized void start(){
		// Calls made while running are ignored; a failed start leaves running false, so start()
		// can be called again.
		if(running==false){
			if(debug||log.isDebugEnabled())
				log.info("Starting AdvanNet Discovery service at port: "+port);

			try {
				// A SocketException while opening the server ends start() here, before operation
				// begins and with running still false.
				this.server =new UDPServer(port);
				server.start();
				//Load advanNet version information
				this.advannetVersion = AdvanNetManager.getGlobal().getAdvanNetStatus().getVersion();
				String s =null;
				try{
					// Example: version "2.5.13-SNAPSHOT" gives major 2, minor 5 and last part
					// "13-SNAPSHOT", which is cut at '-' to give revision 13.
					adMajor = Integer.parseInt(StringUtil.getFirstPart(advannetVersion.getVersion(),"."));
					adMinor = Integer.parseInt(StringUtil.getSecondPart(advannetVersion.getVersion(),"."));
					s =StringUtil.getLastPart(advannetVersion.getVersion(),".");
					if(s.indexOf('-')!=-1)
						s = s.substring(0,s.indexOf('-'));
					adRevision = Integer.parseInt(s);
				}
				catch(NumberFormatException e){
					// Fallback for a revision such as "13_b2": the text before '_' is parsed
					// instead; if that also fails, errorParsingVersion makes the service answer
					// with OTHER_ERROR.
					log.warn("Error["+e.getMessage()+"] parsing AdvanNet version: "+s+". Discarding revision extension");
					s =StringUtil.getFirstPart(s,"_");
					try {
						adRevision = Integer.parseInt(s);
					} catch (NumberFormatException ee) {
						log.warn("Error parsing AdvanNet version: "+s+". Discarding revision extension",ee);
						this.errorParsingVersion=true;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				log.error("start() error starting server",e);
				return;
			}
			try {
				// running is set only after operation starts; if it fails, the error is logged and
				// start() may be retried.
				server.startOperation();
				running = true;
			} catch (Exception e) {
				log.error("Unable to start UDP server",e);
			}
		}
	}

	public synchronized void stop(){
		if(log.isDebugEnabled())
			log.info("Service: stopping "+getServiceName()+"...");

		// Shutdown only happens for a server that was started successfully.
		if(running){
			server.shutdown();
			running = false;
		}
	}

	private class UDPServer extends UDPServerSupport{

		public UDPServer(int port) throws SocketException{
			super(port);
		}

		public void respond(DatagramPacket request, DatagramSocket socket)throws IOException{
			String cmd ="";
			try {
				// Packets that do not parse raise ProtocolException; they are logged with a
				// rate-limited hex dump and get no reply.
				RequestPacket_V1 packet = new RequestPacket_V1(request.getData(),request.getOffset(),request.getLength());
				Map config =new HashMap();
				config.put("IGNORE_RESPONSE",true);
				config.put("SOCKET_OUT_PORT",3166);
				// The checks run in order and the first failure decides the reply: version parse
				// error, then protocol major, then library acceptance. Example: with
				// protocolMaxVersion 1, a request with major 2 gets PROTOCOL_ERROR. Error replies
				// are sent from InetAddress.getLocalHost().
				if(errorParsingVersion){
					UDPutil.sendUnique(InetAddress.getLocalHost(),request.getAddress(),remotePort,getResponsePacket(request.getAddress(),OTHER_ERROR),config);
					return;
				}
				int pMajor =packet.getProcotolMajor();
				packet.getProcotolMinor();
				if(pMajor>protocolMaxVersion){
					UDPutil.sendUnique(InetAddress.getLocalHost(),request.getAddress(),remotePort,getResponsePacket(request.getAddress(),PROTOCOL_ERROR),config);
					return;
				}
				GenericVersion adVersion =packet.getAdvanNetLibVersion();
				if(!AdvanNetManager.getGlobal().getVersionManagement().isLibAccepted(adVersion)){
					UDPutil.sendUnique(InetAddress.getLocalHost(),request.getAddress(),remotePort,getResponsePacket(request.getAddress(),LIB_ERROR),config);
					return;
				}
				
				// reply from the local address on the requester's network, else the first one
				InetAddress local=null;
				NetworkSettings ns =OSManager.getGlobal().getNetworkManager().getSettingsForNetwork(request.getAddress());
				if(ns!=null)
					local = ns.getAddress();
				if(local==null)
					local = OSManager.getGlobal().getNetworkManager().getFirst().getAddress();
				
				// Receipt logging is throttled per sender address with a 120000 ms interval.
				if(LogUtil.shouldLogWithFrequency(getClass().getName()+"."+request.getAddress(),120000)){
					log.info("Received discovery UDP packet from: "+request.getAddress());
				}
				
				UDPutil.sendUnique(local,request.getAddress(),remotePort,getResponsePacket(request.getAddress(),STATUS_OK),config);
				return;
				
			}
			catch (ProtocolException e) {
				LogUtil.logWithFrequency(this.getClass().getName(),200,log,"received an unknown packet: "+HexStringX.printHex(request.getData(),request.getOffset(),request.getLength()),2);
				log.error("Error processing received message "+cmd+". Error msg: "+e.getMessage());
				if(log.isDebugEnabled())
					log.debug("",e);
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Error processing received message "+cmd+". Error msg: "+e.getMessage());
				if(log.isDebugEnabled())
					log.debug("",e);
			}
		}
	}

	/**
	 * With no network settings for the requester this throws; respond() catches and logs the
	 * exception, so that requester gets no reply. The gateway is included only when one is set.
	 */
	private byte[] getResponsePacket(InetAddress address,byte status)throws ProtocolException{
		ResponsePacket_V1 response =new ResponsePacket_V1();
		NetworkSettings settings =OSManager.getGlobal().getNetworkManager().getSettingsForNetwork(address);
		if(settings==null)
			throw new RuntimeException("CANNOT_FIND_NET_SETTINGS");
		response.setMacAddress(settings.getMacAddress());
		response.setAddress(settings.getAddress().getAddress());
		if(settings.getGateway()!=null)
			response.setGateway(settings.getGateway().getAddress());
		response.setType(settings.getType());
		response.setStatus(status);
		response.setVersion(advannetVersion);
		return response.getBytes();
	}	
}
