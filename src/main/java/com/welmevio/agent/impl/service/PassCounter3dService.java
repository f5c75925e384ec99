/*
 * Runs a listener thread on TCP port 80 that accepts HTTP requests from a people counter and turns
 * them into updates on a PeopleCounterInstance looked up by a fixed ID. onInit or fromXMap starts
 * the listener once enabled is true, and the dispatcher null check keeps it to one thread. Each
 * connection is read into a shared buffer until httpComplete accepts it or five seconds pass. The
 * connection is then answered with a fixed 200 reply and parsed for a total, a queue reset or a
 * line crossing. shutdown sets the flag and then closes the published server socket, so the
 * blocked accept returns and the loop ends.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.PeopleCounterInstance;
import com.welmevio.util.MathUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class PassCounter3dService extends AbstractService implements MessageService, EventListener, CronCallback {
	protected static final ClassLog log = ClassLogFactory.getLog("[ONTRACEPASSCOUNTER3D_SERVICE]");
	
	/**
	 * Connector ID
	 */
	String peopleCounterID = "ONTRACE_PASSCOUNTER_3D";

	/**
	 * People counter the received counts are reported to
	 */
	PeopleCounterInstance peopleCounterInstance;
	
	/**
	 * Read from configuration in onInit and from the map in fromXMap; the listener thread starts
	 * only while it is true.
	 */
	boolean enabled = false;
	
	/**
	 * Sockets listener
	 */
	Runnable dispatcher = null;
	
	/**
	 * Are we asked to shutdown?
	 */
	volatile boolean shutdown = false;
	
	/**
	 * Listening server socket, closed on shutdown
	 */
	volatile ServerSocket serverSocket = null;
	
	public PassCounter3dService() {
	}
	
	@Override
	public void onInit() {
		try {
			super.onInit();
			
			ConfigurationHelper ch = getConfigurationHelper();
			enabled  = ch.getBoolean("enabled", false);
			
			// Look up the people counter instance
			peopleCounterInstance = DeviceManager.getGlobal().getPeopleCounterMgm().getInstance(peopleCounterID);


			// The lookup comes before the start, so a DeviceException from getInstance leaves the
			// listener unstarted.
			if (dispatcher == null && enabled) {
				dispatcher = new PassCounter3dEventListener();
				
				new Thread(dispatcher).start();
			}
		} catch (DeviceException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean callback(CronHandler handle) {
		return false;
	}

	@Override
	public void notify(EventBase evt) {
	}
	
    /**
     * Incoming messages are ignored
     */
	@Override
	public void processMessage(Message msg) {
	}
	
	/**
	 * The flag is set before the close: closing makes the blocked accept throw, the per-connection
	 * catch logs it, and the loop then sees shutdown and exits. The field is copied to a local so
	 * the null check and the close act on the same reference.
	 */
	public void shutdown() {
		shutdown = true;
		ServerSocket s = serverSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				log.error("Error closing the listening socket", e);
			}
		}
	}
	
	/**
	 * From map
	 */
	@Override
    public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		
		// Unlike onInit, this path starts the listener from the map; a later false here does not
		// stop a running thread, since the loop reads only shutdown.
		enabled = XMLMarshallableUtil.getBoolean(m, "enabled");
		
		if (enabled && dispatcher == null) {
			dispatcher = new PassCounter3dEventListener();
			
			new Thread(dispatcher).start();
		}
	}

	/**
	 * To map
	 */
	@Override
    public Map toXMap() throws InvalidFormatException {
		Map m = super.toXMap();
		
		XMLMarshallableUtil.setBoolean(m, "enabled", enabled);
		
		return m;
	}

	/**
	 * Listen to a socket
	 */
	private class PassCounter3dEventListener implements Runnable {
		/**
		 * Size of the shared request buffer; a longer request is cut at this capacity and parsed
		 * from what fits.
		 */
		final int BUFFER_CAPACITY = MathUtil.findNextPositivePowerOfTwo(512);
		final int TIMEOUT = 5000;
		
	    /**
	     * Sent on each accepted connection that is read without an IOException, recognised or not;
	     * the Content-Length of 6 covers the four letters plus the trailing CRLF.
	     */
	    final byte[] response = new String("HTTP/1.1 200 OK\n" + 
	    		"Date: Tue, 02 Jan 2018 10:56:13 GMT\n" + 
	    		"Content-Length: 6\n" + 
	    		"Content-Type: text/plain\r\n\r\n" + 
	    		"Test\r\n").getBytes();

		final String HTTP_PAYLOAD_DELIMITER = "\r\n\r\n";

		/**
		 * Case-sensitive, so a lower-case header name is not matched, and the request then counts
		 * as complete at the blank line.
		 */
		final Pattern pat = Pattern.compile("Content-Length: ([0-9]+)");
		
		public PassCounter3dEventListener() {
		}
		
		public void run() {
			log.info("Dispatcher started");			
			
			final String URL_INTERFACE_PHP = "url_interface.php";
			final String GET = "GET";
			final String POST = "POST";
			final String TOTAL = "total=";
			final String CLASS = "class=";
			final String HTTP11 = " HTTP/1.1";
			final String AMPERSAND = "&";
			final String ADD_QUEUE = "add_queue";
			final String ADD_INOUT = "add_inout";
			final String TYPE = "type=";
			
			int index;
			String payload;
			int total;
			
			// Few variables to have a buffer to catch any incoming data
	        byte[] buffer = new byte[BUFFER_CAPACITY];
	        int toRead = 0;
			
			// Published in serverSocket so shutdown can close it from another thread; a bind
			// failure lands in the outer catch and ends the thread.
			try(ServerSocket ss = new ServerSocket(80)) {
				serverSocket = ss;
				while (!shutdown) {
					// An IOException from accept, including the one caused by shutdown, is caught
					// by this statement's own catch, so the loop rechecks the flag.
					try (Socket socket = ss.accept()) {
						long t = System.currentTimeMillis();
						int offset = 0;
						
						// Reads only what available() reports, capped by the space left: with 300
						// bytes pending at offset 0 they land at 0 to 299 and offset becomes 300.
						while (!httpComplete(buffer) && (System.currentTimeMillis() - t) < TIMEOUT) {
							toRead = socket.getInputStream().available();
							int n = socket.getInputStream().read(buffer, offset, Math.min(toRead, BUFFER_CAPACITY - offset));
							
							// End of stream or a full buffer stops reading; offset is advanced
							// inside the condition, only after n is known not to be negative.
							if (n < 0 || (offset += n) >= BUFFER_CAPACITY) {
								break;
							}
						}
						
						socket.getOutputStream().write(response);
						socket.getOutputStream().flush();
						
						// A slow request is dropped, and the buffer is zeroed first because
						// httpComplete and the String conversion read the whole array, not just
						// offset bytes.
						if ((System.currentTimeMillis() - t) > TIMEOUT) {
							for(index = 0; index < BUFFER_CAPACITY; index++) buffer[index] = 0;
							continue;
						}
						
						// Get a String from the buffer
						payload = new String(buffer);
						
						// clear the buffer for reuse
						for(index = 0; index < BUFFER_CAPACITY; index++) buffer[index] = 0;
						
						// Verify it is one of the URL we recognize
						index = payload.indexOf(URL_INTERFACE_PHP);
						// Requests not naming url_interface.php are skipped without marking the
						// counter alive.
						if (index == -1) continue;
						
						// Update alive timer
						peopleCounterInstance.markAlive();
						
						// Keep only the part starting at the class parameter
						index = payload.indexOf(CLASS);
						// For GET, 'GET /url_interface.php?class=a&total=12 HTTP/1.1' becomes
						// 'class=a&total=12'. For POST, the text from class= to the buffer end is
						// kept, zero padding included.
						if (index != -1) {
							if (payload.startsWith(GET)) {
								payload = payload.substring(index);
								int end = payload.indexOf(HTTP11);
								if (end != -1) {
									payload = payload.substring(0, end);
								}
							} else if (payload.startsWith(POST)) {
								payload = payload.substring(index);
							}
						}
						
						// Is this a update count request?
						index = payload.indexOf(TOTAL);
						// total is checked before add_queue and add_inout, so it wins if several
						// appear. trim also strips the NUL padding, so 'class=a&total=12' yields
						// 12.
						if (index != -1) {
							payload = payload.substring(index + TOTAL.length());
							index = payload.indexOf(AMPERSAND);
							
							if (index != -1) {
								payload = payload.substring(0, index);
							}
							
							try {
								total = Integer.parseInt(payload.trim());
							} catch (NumberFormatException nfEx) {
								log.error("Invalid total received from a counter", nfEx);
								continue;
							}
							
							peopleCounterInstance.updateAreaCount(null, total);
							
							log.info("Total = " + String.valueOf(total));
							
							continue;
						}
						
						// Is this a add queue request?
						index = payload.indexOf(ADD_QUEUE);
						// A queue request sets the area count to zero.
						if (index != -1) {
							total = 0;
							
							peopleCounterInstance.updateAreaCount(null, total);
							
							log.info("Total = " + String.valueOf(total));
							
							continue;
						}
						
						// Is this an inout request
						index = payload.indexOf(ADD_INOUT);
						if (index != -1) {
							index = payload.indexOf(TYPE);
							if (index == -1 || index + TYPE.length() >= payload.length()) {
								continue;
							}
							if (payload.charAt(index + TYPE.length()) == 'I') {
								peopleCounterInstance.updateLineCrossing(null, true);
								log.info("line in");
							} else if (payload.charAt(index + TYPE.length()) == 'O') {
								peopleCounterInstance.updateLineCrossing(null, false);
								log.info("line out");
							}
							
							continue;
						}
					} catch (IOException ioEx) {
						log.error("Error with one connection with a counter", ioEx);
					}
				}
				
				log.info("Dispatcher shut down");			
			} catch (IOException ex) {
				log.error("Network error while listening to a counter, listener closed", ex);
			}
		}
		
		// Verify whether we are seeing a full http request
		private boolean httpComplete(byte[] buffer) {
			// The whole buffer is converted, zero bytes included, so an all-zero buffer finds no
			// delimiter and returns false.
			String payload = new String(buffer);
			int contentLength;
			
			// Find end of headers
			int index = payload.indexOf(HTTP_PAYLOAD_DELIMITER); 
			if (index == -1) return false;
			
			// Get content length
			Matcher m = pat.matcher(payload);
			// Without a Content-Length header the request is complete at the end of the headers,
			// as for a plain GET.
			if (m.find()) {
				// A 100-Continue request is taken as complete
				if (payload.toLowerCase(Locale.ROOT).contains("100-continue")) return true;
				
				// get content length
				try {
					// A length beyond int range throws here and the request counts as complete.
					// Otherwise the trimmed text after the delimiter must match: 'total=5' against
					// 'Content-Length: 7' is complete, while 3 bytes so far is not.
					contentLength = Integer.parseInt(m.group(1));
				} catch (NumberFormatException e) {
					return true;
				}
				
				// is this all we got so far?
				if (payload.substring(index + 2).trim().length() != contentLength) return false;
			}
			
			// we got a full payload
			return true;
		}
		
	}
}
