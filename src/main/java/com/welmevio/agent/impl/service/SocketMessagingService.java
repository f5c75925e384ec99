/*
 * Sends framework messages over one TCP socket to a configured host and port. With
 * keepConnectionOpen, processMessage writes an application header block followed by the UTF-8
 * body. Otherwise it writes through MessageUtil and closes the socket after each call; the
 * synchronous path also reads the reply with readAll. The socket field is created lazily and
 * reconnected by getOutputStream when closed, and closeSocket clears it after a write failure.
 * When enableLogger is set, each message that fails to send is handed to the DataLogger service.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.util.LogUtil;
import com.welmevio.util.MessageUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.message.SynchronousMessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ApplicationUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.Log;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class SocketMessagingService extends AbstractService implements SynchronousMessageService, MessageService {

	private String host;
	private int port;
	private boolean silent;
	/**
	 * Picks the path in processMessage, decides whether the socket closes after each call, and
	 * turns on TCP keep-alive and the parse-based stop in readAll.
	 */
	private boolean keepConnectionOpen;
	private Socket socket;
	private boolean includeHeader;
	private boolean enableLogger;
	/**
	 * Found by name on first use when enableLogger is set; it receives each message a send could
	 * not deliver.
	 */
	private MessageService logger;
	
	/**
	 * Static, so set by each instance's onInit and shared by all; until some onInit has run it is
	 * null, and sendAsynch fails into its generic catch.
	 */
	private static String HEADER_APP;
	
	private static String HEADER_TYPE = "Content-Type: text/xml; charset=utf-8";
	private static String HEADER_LENGTH = "Content-length: ";
	
	@Override
	public void onInit(){
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		HEADER_APP = ApplicationUtil.findApplication()+" OK";
		
		host = ch.getString("server.host","");
		port = ch.getInt("server.host.port",80);
		silent = ch.getBoolean("silent",false);
		keepConnectionOpen = ch.getBoolean("keepConnectionOpen",true);
		includeHeader = ch.getBoolean("includeHeader",true);
		enableLogger = ch.getBoolean("enableLogger",false);
		
		
	}
	
	public void processMessage(Message message){
		// If the DataLogger service is absent, forwarding of failed messages is turned off for
		// this instance and not looked up again.
		if(enableLogger && logger == null){
			logger = (MessageService) ServiceManager.getGlobal().getService("DataLogger");
			if(logger == null){
				log.error("Data logger cannot be instantiated... Logger facilities disabled.");
				enableLogger = false;
			}
		}

		if (debug)
			LogUtil.logWithTimeFrequency(this.getClass().getName()+"MM"+message.getType(), 15000, log, "processMessage() sending message["+message.getType()+"] with transport["+getServiceName()+"] to: "+host+":"+port,2);
		
		// After send, the socket is closed but left in the field, so the next getOutputStream
		// finds it closed and reconnects.
		if(keepConnectionOpen)
			sendAsynch(message);
		else{
			send(message);
			try {
				if(socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}

	}
	
	public Message processMessageSynchronous(Message message) {
		if (enableLogger && logger == null) {
			logger = (MessageService) ServiceManager.getGlobal().getService("DataLogger");
			if (logger == null) {
				log.error("Data logger cannot be instantiated... Logger facilities disabled.");
				enableLogger = false;
			}
		}

		if (debug) {
		}

		// Answers with an error message without touching the socket; processMessage does not read
		// this flag.
		if(silent)
			return MessageUtil.prepareErrorMessage("SILENT_MODE_ACTIVE");
		
		Message retMessage = null;
		
		log.info("processMessageSynchronous() sending message["+message.getType()+"] with transport["+getServiceName()+"] to: "+host+":"+port);
		
		// Returns null when the send fails, since no reply is read then.
		if(send(message))
			retMessage = receive();
				
 		if(!keepConnectionOpen){
			try {
				if(socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return retMessage;
	}
	
	private boolean sendAsynch(Message message){
		if(debugPerf)
			log.info("Sending message to socket...");
		
		try {
			OutputStream os = getOutputStream();

			// Application name plus OK, then content type and byte length, each ended by the
			// platform line separator, then the body and one more separator.
			os.write(HEADER_APP.getBytes());
			os.write(System.getProperty("line.separator").getBytes());
			
			os.write(HEADER_TYPE.getBytes());
			os.write(System.getProperty("line.separator").getBytes());

			String s = MessageUtil.toString(message, includeHeader);
			// The length counts UTF-8 bytes, not characters: a body 'é' gives Content-length: 2.
			byte[] bb = s.getBytes("UTF-8");
			
			String len = HEADER_LENGTH + bb.length ;
			os.write(len.getBytes() );
			os.write(System.getProperty("line.separator").getBytes());
			
			os.write(bb, 0,bb.length);
			
			os.write(System.getProperty("line.separator").getBytes());
			os.flush();
			return true;
		} catch (UnknownHostException e) {
			LogUtil.logWithFrequency(host+"UHE"+port, 200,  log, "sendAsynch(). Sending message, is "+host+":"+port+" available?",3);
			if(enableLogger)
				logger.processMessage(message);
		} catch (IOException e) {
			closeSocket();
			LogUtil.logWithFrequency(host+"IO"+port, 200,  log, "sendAsynch(). Sending message, is "+host+":"+port+" available?",3);
			if(enableLogger)
				logger.processMessage(message);
		}catch(Exception e){
			log.error("sendAsynch() sending message. Error: "+e.getMessage());
			log.error("", e);
			if(enableLogger)
				logger.processMessage(message);
		}
		return false;
	}
	
	private boolean send(Message message){
		if(debugPerf)
			log.info("Sending message to socket...");
		
		try {
			OutputStream os = getOutputStream();
			MessageUtil.toOutputStream(message, os, includeHeader);
			return true;
		} catch (UnknownHostException e) {
			LogUtil.logWithFrequency(host+"UHE"+port, 200,  log, "sendAsynch(). Sending message, is "+host+":"+port+" available?",3);
			if(enableLogger)
				logger.processMessage(message);
		} catch (IOException e) {
			closeSocket();
			LogUtil.logWithFrequency(host+"IO"+port, 200,  log, "sendAsynch(). Sending message, is "+host+":"+port+" available?",3);
			if(enableLogger)
				logger.processMessage(message);
		}catch(Exception e){
			log.error("send() sending message. Error: ",e);
			if(enableLogger)
				logger.processMessage(message);
		}
		return false;
	}
	
	private Message receive(){
		boolean error = false;
		
		Exception ex = null;
		// This array is only used by the error log if readAll throws before replacing it.
		byte[] tmp = new byte[8192];
		
		try{
			tmp = readAll();
		}catch (UnknownHostException e1) {
			error = true;
			ex = e1;
			log.error("ServletMessagingService. Sending message, is "+host+":"+port+" available?");
		} catch (IOException e2) {
			error = true;
			ex = e2;
			LogUtil.logWithFrequency(host+"IO"+port, 200,  log, "ServletMessagingService. Sending message, is "+host+":"+port+" available?",4);
		}catch(Exception e){
			error = true;
			ex = e;
			e.printStackTrace();
			log.error("ServletMessagingService.Error sending message. Received message: "+new String(tmp));
		}
		if (debug) {
			Log.debug("ServletMessagingService: incoming data source message: "
					+ new String(tmp));
		}
		// Failures become an error message built from the caught exception rather than null.
		if (error) {
			return MessageUtil.prepareErrorMessage(ex);
		}
		
		return MessageUtil.prepareMessage(tmp);
	}
	

	/**
	 * Reads 64-byte chunks into a buffer that doubles when the next chunk would not fit: at length
	 * 8196 and offset 8140, 8140 + 64 exceeds it, so it grows to 16392. A kept connection stops
	 * once nothing more is buffered and prepareMessage returns non-null; otherwise reading goes on
	 * until the peer closes the stream.
	 */
	private synchronized byte[] readAll() throws UnknownHostException,
			 IOException {
		
		if(socket == null)
			initSocket();
		
		byte[] bb = new byte[8196];
		BufferedInputStream bis = new BufferedInputStream(socket.getInputStream() );
		int offset = 0;
		int size = 64;
		int read = 0;
		
		// Read until the end of the stream, or, on a kept connection, until what has come parses as the reply
		while( (read = bis.read(bb, offset,size) ) !=-1)
		{
			offset += read;
			if(offset + size > bb.length)
				bb = Arrays.copyOf(bb, bb.length * 2);
			if(keepConnectionOpen && bis.available() == 0 && MessageUtil.prepareMessage(Arrays.copyOf(bb, offset)) != null)
				break;
		}
		return Arrays.copyOf(bb, offset);
	}
	
    /**
     * A closed or unconnected socket is closed, cleared and replaced through one recursive call;
     * new Socket connects in its constructor or throws, so the recursion goes one level deep.
     */
    public synchronized OutputStream getOutputStream() throws UnknownHostException, IOException
    {
		if(socket == null)
			initSocket();

		if(socket.isClosed() || !socket.isConnected()){ 
			socket.close();
			socket = null;
			return getOutputStream();
		}else
			return socket.getOutputStream();
		
    }
    
	/** Closes a broken socket, so the next send opens a new one. */
	private void closeSocket() {
		try {
			if(socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

    private void initSocket() throws UnknownHostException, IOException{
		socket = new Socket(host, port);
		if(keepConnectionOpen)
			socket.setKeepAlive(true);
    	
    }

	@Override
	public void stop(){
		super.stop();
		try {
			if(socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Map toXMap() {
    	Map m = super.toXMap();
    	XMLMarshallableUtil.setString(m, "server.host",host);
    	XMLMarshallableUtil.setInt(m, "server.host.port", port);
    	XMLMarshallableUtil.setBoolean(m,"keepConnectionOpen",keepConnectionOpen);
    	XMLMarshallableUtil.setBoolean(m, "includeHeader", includeHeader);
    	return m;
    }
	
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// Each key is applied only when present, so absent keys keep the values already set, such
		// as those from onInit.
		if(m.containsKey("keepConnectionOpen"))
			keepConnectionOpen = XMLMarshallableUtil.getBoolean(m, "keepConnectionOpen",false);

		if(m.containsKey("includeHeader"))
			includeHeader = ObjectHelper.getBoolean("includeHeader", m, true);

		if(m.containsKey("server.host"))
			host = XMLMarshallableUtil.getString(m, "server.host");


		if(m.containsKey("server.host.port"))
			port = ObjectHelper.getInt("server.host.port", m, 80);
	}

}
