/*
 * Accepts TCP connections on one port in its own thread, hands each accepted socket to a pooled
 * client dispatcher, and fans outgoing data out to every connected dispatcher. Dispatchers come
 * from the global class factory using the clientThread map and get this listener as parent. A
 * dispatcher calls clientReleased when its connection ends, which lowers currentClients and wakes
 * the accept loop. At maxClients the loop closes the server socket and waits, then reopens it
 * after a release. Per-dispatcher counters and send times are arrays indexed by the dispatcher's
 * position in clients.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.io.MyByteArrayOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class AdvanNetLibSocketListener extends Thread
{
	private static final ClassLog log = ClassLog.getClassLog("[SOCKET]");
	/**
	 * Configured in milliseconds (default 5000) and converted to nanoseconds, so 5000 ms becomes
	 * 5,000,000,000 ns; the now passed to sendRead must use the same nanosecond scale.
	 */
	private static final long TTL_PERIOD = TimeUnit.MILLISECONDS.toNanos(ConfigurationHelper.getGlobal().getLongX("com.welmevio.advannetlib.TTLPeriod",
			"com.welmevio.advannetlib.TTLPeriod", 5000));
	private boolean shutdown;
	private ServerSocket serverSocket = null;
	private int port;
	private List<TCPClientSocketAdvanNetLibX> clients = new ArrayList<TCPClientSocketAdvanNetLibX>();
	/**
	 * Time of the last frame sent to each dispatcher slot; sendEvent and sendRead update it, and
	 * sendRead compares it with TTL_PERIOD to decide whether to send a beacon.
	 */
	private long[] lastMsgSent;
	private long[] outReads, outEventOneClient;
	private long outReadsBeaconsTotal=0;
	/**
	 * Connections being served: serveClient raises it and clientReleased lowers it; run blocks
	 * while it is at or above maxClients.
	 */
	private int currentClients;
	private int initialClients;
	private int maxClients;
	private int totalClientsServed;
	private Map clientThread;
	private String ID;
	
	public AdvanNetLibSocketListener(String ID, int port, int initialClients, int maxClients,  Map clientThread)
	{
		super("welmevio.AdvanNetLibServer."+ID);
		this.ID = ID;
		this.port = port;
		this.initialClients = initialClients;
		this.maxClients = maxClients;
		this.clientThread = clientThread;
		// createClientDispatcher does not touch the arrays below, so building the pool before
		// allocating them is fine.
		for(int i=0; i< initialClients; i++) {
			createClientDispatcher();
		}
		this.currentClients = 0;
		this.outReads = new long[maxClients];
		this.outEventOneClient = new long[maxClients];
		this.lastMsgSent = new long[maxClients];
	}

	private TCPClientSocketAdvanNetLibX createClientDispatcher() {
		// The cast throws ClassCastException if the factory builds any other type.
		TCPClientSocketAdvanNetLibX client = (TCPClientSocketAdvanNetLibX) ClassFactoryManager.getGlobal().getInstance(clientThread);
		client.setParent(this);
		clients.add(client);
		return client;
	}
	
	public void shutdown()
	{
		this.shutdown = true;
		// Wakes run if it is waiting because the listener is at capacity.
		synchronized (this) {
			notify();
		}
		// Closing the socket makes a blocked accept throw SocketException; run then sees shutdown
		// set and returns.
		if (serverSocket!=null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				log.error(ID, e);
			}
		}
	}
	
	public void run()
	{
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e1) {
			log.error(ID, e1);
			return;
		}
		try {
			while (!shutdown) 
			{
				// At capacity the listening socket is closed so no new connections are taken. The
				// condition is checked again inside the lock so a notify from clientReleased or
				// shutdown that arrives before wait is not missed.
				while(currentClients>=maxClients && !shutdown) 
				{
					try {
						serverSocket.close();
					} catch (IOException e1) {
						log.error(ID, e1);
					}
					synchronized (this) 
					{
						try {
							if (currentClients>=maxClients && !shutdown) wait();
						} catch (InterruptedException e) {
							log.warn("["+ID+"] Interrupted exception caught. Exiting...");
							return;
						}
					}
				}
				if (shutdown) return;
				// Reopens the socket after a capacity pause. If binding fails, the loop sleeps 10
				// s; the following accept on the closed socket throws, is logged, and the loop
				// tries again.
				if (serverSocket.isClosed()) {
					try {
						serverSocket = new ServerSocket(port);
					} catch (IOException e) {
						log.error("["+ID+"]", e);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e1) {
							return;
						}
					}
				}
				Socket socketFromClient = null;
				try 
				{
					log.info("["+ID+"] Listening for incoming TCP "+port+" clients.");
					socketFromClient = serverSocket.accept();
				} catch (SocketException e) {
					// A socket-closed message is the expected result of shutdown or a capacity
					// close, so it is logged as info; any other failure is logged as an error.
					if ("socket closed".equalsIgnoreCase(e.getMessage())) {
						  log.info("["+ID+"] Stopping AdvanNetLib server socket..."); 
					}else {
						log.error("["+ID+"]",e);
					}
				} catch (IOException e) {
					log.error("["+ID+"] ", e);
				}
				if (shutdown) return;
				// A null socket means accept failed, so the loop starts over.
				if (socketFromClient == null) continue;
				boolean served = false;
				// Reuses the first idle dispatcher. The break runs even if serving fails, so each
				// connection gets only one reuse attempt.
				for (TCPClientSocketAdvanNetLibX client : clients) 
				{
					if (!client.isConnected()) {
						try {
							serveClient(client, socketFromClient);
							served = true;
						} catch (IOException e) {
							log.error("["+ID+"] Unable to serve client", e);
						}
						break;
					}
				}
				// The pool grows only while it is below maxClients.
				if (!served && clients.size() < maxClients) {
					TCPClientSocketAdvanNetLibX client = createClientDispatcher();
					try {
						serveClient(client, socketFromClient);
						served = true;
					} catch (IOException e) {
						log.error("["+ID+"] Unable to serve client", e);
					}
				}				
				// Closes a socket that no dispatcher took, so the remote end is not left hanging.
				if (!served) {
					try {
						socketFromClient.close();
					} catch (IOException e) {
						log.error("["+ID+"] ", e);
					}
				}
				log.info("["+ID+"] Active clients: " + currentClients);
			}
		} catch (OutOfMemoryError e) {
			log.error("["+ID+"] ", e);
			System.exit(45);
		}
	}

	/**
	 * The counters change only after client.serveClient returns; if it throws, they are left
	 * unchanged.
	 */
	private void serveClient(TCPClientSocketAdvanNetLibX client, Socket clientSocket) throws IOException {
		client.serveClient(clientSocket);
		synchronized (this) {
			currentClients++;
		}
		totalClientsServed++;
	}

	public int getOpenConnections() {
		int counter=0;
		for (int i = 0, n = clients.size(); i < n; i++)
		{
			TCPClientSocketAdvanNetLibX client = clients.get(i);
			if (client.isConnected()) counter++;
		}
		return counter;
	}
	
	public String getInfo() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Total client served: ").append(totalClientsServed).append(StringUtil.NEW_LINE);
		for (TCPClientSocketAdvanNetLibX client : clients) {
			if (client.isConnected()) {
				sb.append(client.getStatsInfo()).append(StringUtil.NEW_LINE);
			}
		}
		return sb.toString();
	}
	
	public List getRemoteAddresses() 
	{
		// After the empty check, every dispatcher with a non-null socket contributes an address,
		// whether or not it reports itself connected.
		if (getOpenConnections() == 0) return Collections.EMPTY_LIST; 
		List<InetAddress>l = new ArrayList<InetAddress>();		
		for (TCPClientSocketAdvanNetLibX client : clients) {
			if (client.getClientSocket()!=null) {
				l.add(client.getClientSocket().getInetAddress());
			}
		}
		return l;
	}
	
	/**
	 * Shuts down every dispatcher, waits 200 ms, drops them, sets the count to zero and builds
	 * initialClients new ones. The per-slot counter arrays keep their values.
	 */
	public void clearConnections() 
	{
		for (TCPClientSocketAdvanNetLibX client : clients) 
		{
			try {
				client.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		clients.clear();
		currentClients =0;
		for(int i=0; i< initialClients; i++) {
			createClientDispatcher();
		}
	}

	/**
	 * Called by dispatchers; the notify wakes run if it is waiting at capacity.
	 */
	public synchronized void clientReleased()
	{
		currentClients--;
		synchronized (this) 
		{
			notify();
		}
		log.info("["+ID+"] Client released. Current clients: " + currentClients);
	}
	
	public int getCurrentClients() {
		return currentClients;
	}
	
	public int getClientsNo() {
		return clients.size();
	}
	
	
	/**
	 * Real reads go to each connected dispatcher. Otherwise a beacon goes out only when the gap
	 * since that slot's last send exceeds TTL_PERIOD, for example last 1e9 ns, now 7e9 ns: 6e9 >
	 * 5e9, so it is sent. The whole buffer, tmpOs.size() bytes, is sent.
	 */
	public void sendRead(MyByteArrayOutputStream tmpOs, int offset, int size, long now, boolean sendReadData)
	{
		for (int i=0, n=clients.size() ; i < n; i++)
		{
			TCPClientSocketAdvanNetLibX client = clients.get(i);
			if (client.isConnected())
			{
				if (sendReadData || now - lastMsgSent[i] > TTL_PERIOD)
				{
					client.process(tmpOs.getByteArrayReference(), tmpOs.size());
					lastMsgSent[i] = now;
					if (sendReadData) {
						outReads[i]+=1;
					}
					else {
						outReadsBeaconsTotal +=1;
					}
				}
			}
		}
	}

	
	/**
	 * Sends to every connected dispatcher without a time check; updating lastMsgSent also puts off
	 * that slot's next beacon.
	 */
	public void sendEvent(MyByteArrayOutputStream tmpOs, int offset, int size, long now) 
	{
		for (int i=0, n=clients.size() ; i < n; i++)
		{
			TCPClientSocketAdvanNetLibX client = clients.get(i);
			if (client.isConnected()) 
			{
				client.process(tmpOs.getByteArrayReference(), tmpOs.size());
				outEventOneClient[i]+=1;
				lastMsgSent[i]=now;
			}
		}
	}

	/**
	 * Hands the exporter to each connected dispatcher; no counters or send times change.
	 */
	public void send(CSVExporter exporter) 
	{		
		for (int i=0, n=clients.size() ; i < n; i++)
		{
			TCPClientSocketAdvanNetLibX client = clients.get(i);
			if (client.isConnected()) 
			{
				client.process(exporter);
			}
		}
	}	
	
	/**
	 * Sums the read and event counters over all maxClients slots, idle ones included, and logs
	 * them with the beacon total.
	 */
	public void printStats(){
		long outReadsTotal=0;
		for (int i=0; i< outReads.length; i++) {
			outReadsTotal+=outReads[i];
		}
		long outEventTotal=0;
		for (int i=0; i< outEventOneClient.length; i++) {
			outEventTotal+=outEventOneClient[i];
		}
		log.info("[STATS]["+ID+"]  Outgoing reads/client: " + Arrays.toString(outReads)+" (total: "+ outReadsTotal +", beacons: "+ outReadsBeaconsTotal + "). "+
				"Outgoing events/client : "+Arrays.toString(outEventOneClient)+" (total: "+ outEventTotal +")");
	}
}
