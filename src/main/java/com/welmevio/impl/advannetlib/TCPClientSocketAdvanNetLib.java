/*
 * Runs one worker thread that forwards queued messages to one connected TCP client at a time.
 * Producers call send(), which appends to one of two concurrent queues (bare messages, or
 * containers stamped with their arrival time, chosen by a global setting) and wakes the worker.
 * serveClient() hands over a socket; run(), on the worker thread, waits for it, registers a cron
 * stats job and a wait-time metric, then drains the queue through serveClientReal(). Each message
 * is written by the exporter as an HTTP-like frame and, unless acks are ignored, confirmed by
 * reading a status line whose code must be below 300. On disconnect run() closes the socket,
 * deletes the metric, calls the parent's clientReleased() and waits for the next client, with
 * send, serveClient and shutdown all waking it through this object's monitor.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.framework.spec.stats.StatsInfo;
import com.welmevio.serializable.ByteArrayMarshallable;
import com.welmevio.spec.advannetlib.AdvanNetLibMsgExporter;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.compress.LZ4Util;
import com.welmevio.util.math.MeasureStats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import net.ihg.framework.message.Message;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.Log;
import net.ihg.util.xmap.XMapDumpException;

/**
 * Runnable supplies the worker loop, CronCallback the periodic stats log, and StatsInfo the
 * on-demand stats text.
 */
public class TCPClientSocketAdvanNetLib extends InitializableBase implements Runnable, CronCallback, StatsInfo
{
 	/**
 	 * Read once at class load. It only affects the Content-Type label DummyExporter writes for
 	 * uncompressed ByteArrayMarshallable messages.
 	 */
 	private static final boolean USE_BYTE_MARSHALLABLE    = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.message.UseByte"             , "com.welmevio.message.UseByte"             , false);
	/**
	 * Selects which queue send() fills and serveClientReal() drains. The container path (default
	 * true) also records queue wait time and the percentile metric; the bare-message path records
	 * only send time.
	 */
	private static final boolean USE_MESSAGE_CONTAINER    = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.message.UseMessageContainer" , "com.welmevio.message.UseMessageContainer" , true);
	/**
	 * Used to encode the frame header text, to convert messages to bytes, and to decode
	 * acknowledgement lines.
	 */
	private static final String  CHARSET                  = ConfigurationHelper.getGlobal().getString ("com.welmevio.advannetlib.Charset"          , "UTF-8");
	
	/**
	 * Captures "major.minor" after the prefix, e.g. "ADVANNET/1.0 200 OK" yields "1.0"; getHeader
	 * accepts only exactly "1.0".
	 */
	private static final Pattern VERSION_PATTERN          = Pattern.compile("^ADVANNET/([\\d]+\\.[\\d]+)\\b.*");
	/**
	 * After the version, a word boundary and one character of any kind, then three digits are
	 * captured, e.g. "ADVANNET/1.0 200 OK" yields "200".
	 */
	private static final Pattern CODE_PATTERN             = Pattern.compile("^ADVANNET/[\\d]+\\.[\\d]+\\b.([\\d]{3})\\b.*");

	private static final String CONTENT_TYPE_LZ4          = "application/x-lz4";
	private static final String CONTENT_TYPE_XML          = "text/xml";
	private static final String CONTENT_TYPE_WELMEVIO_BIN    = "application/welmevio-binary";

	
	public static final long MAX_WAIT_TIME    = 2500;
	public static final long WAIT_TIME        = 80;
   
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNETLIB_SOCKET]");
	
	private boolean debug;
	private boolean verbose;
	private boolean debugPerf;
	/**
	 * Set by shutdown() or by an interrupt while idling; both the outer run() loop and the idle
	 * wait in serveClientReal() check it.
	 */
	private boolean shutdown;
	/**
	 * True from serveClient() until run() has closed the socket; send() drops messages while it is
	 * false, and serveClient() refuses a second socket while it is true.
	 */
	private boolean servingClient;
	private Socket socket;
	/**
	 * Only one of the two queues is used, per USE_MESSAGE_CONTAINER; concurrent queues let
	 * producers add without holding the monitor.
	 */
	private Queue<Message> queue = new ConcurrentLinkedQueue<Message>();
	private Queue<MessageContainer> containerQueue = new ConcurrentLinkedQueue<MessageContainer>();
	
	/**
	 * Checked before each add: an oversized queue is trimmed to this size, then one more is added,
	 * so it holds at most maxQueueSize + 1 entries (101 with the default 100).
	 */
	private int maxQueueSize;
	private ThroughputX receivedMessagesTh = ThroughputX.getThroughput(30000);
	private ThroughputX sentMessagesTh = ThroughputX.getThroughput(30000);
	/**
	 * Registered per connection under a name built from the client address and port; recorded only
	 * on the container path.
	 */
	private Metric queueWaitTime;
	private long receivedMessages;
	private long sentMessages;
	private long errorMessages;
	private long discardedMessages;
	/**
	 * When true, idle waits are bounded by customKeepAlivePeriod, and an empty frame is sent each
	 * time a wait runs its full length.
	 */
	private boolean customKeepAlive;
	private long customKeepAlivePeriod;
	private boolean useCompression;
	/**
	 * Starts from configuration but is switched on for good when an ack read times out; from then
	 * on every exported message counts as sent without reading a reply.
	 */
	private boolean ignoreAck;
	
	private TCPSocketMultiClientAdvanNetLibConnector parent;

	/**
	 * Time from dequeue to end of export and ack, per message.
	 */
	private MeasureStats sendTime = MeasureStats.getStats();
	/**
	 * Time a container spent queued, from arrivalTime to dequeue.
	 */
	private MeasureStats processTime = MeasureStats.getStats();
	private long startTime;
	/**
	 * Sum of per-message send times; the stats divide it by time since startTime to give a
	 * work-load percentage.
	 */
	private long totalProcessed = 0;	
	private CronHandler cronHandler;
	/**
	 * The three static totals are shared by every instance across all connections, and
	 * resetStats() never clears them.
	 */
	private static long staticTotalReceived = 0;	
	private static long staticTotalSent = 0;	
	private static long staticTotalConnects = 0;	
	private String cronSpec;
	
	private AdvanNetLibMsgExporter exporter;
	private int readTimeout;
	/**
	 * Holds the start time while the exporter runs and 0 otherwise, so getLastExport() shows
	 * whether an export is in progress and since when.
	 */
	private long lastExport;
	/**
	 * Kept so run() can delete the same metric when the connection ends.
	 */
	private String waitTimeName;
	
	/**
	 * With this constructor, setParent must be called before any connection ends, because run()
	 * calls parent.clientReleased() after closing the socket.
	 */
	public TCPClientSocketAdvanNetLib()
	{

	}
	
	public TCPClientSocketAdvanNetLib(TCPSocketMultiClientAdvanNetLibConnector parent)
	{
		setParent(parent);
	}
	


	/**
	 * Must run before run() or send(): it sets the queue bound, timeouts, exporter and cron spec.
	 * Read timeout defaults to 1000 ms and keep-alive period to 5000 ms.
	 */
	@Override
	public void onInit() 
	{
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		debug = ch.getBooleanX("debug", "com.welmevio.server.advannetlib.Debug", false);
		verbose = ch.getBooleanX("verbose", "com.welmevio.server.advannetlib.Verbose", false);
		debugPerf = ch.getBoolean("debugPerf", false);
		ignoreAck = ch.getBoolean("ignoreAck", false);
		
		useCompression = ch.getBoolean("useCompression", false);
		customKeepAlive = ch.getBoolean("customKeepAlive", true);
		customKeepAlivePeriod = ch.getInt("customKeepAlivePeriod", 5000);
		
		
		readTimeout = ch.getInt("readTimeout", 1000);
		maxQueueSize = ch.getInt("maxQueueSize", 100);
		
		exporter = (AdvanNetLibMsgExporter)ch.getObject("exporter");
		
		// With no exporter configured, the inner DummyExporter is used; it reads this instance's
		// debug flags and socket.
		if(exporter == null)
		{
			exporter = new DummyExporter(); 
					
		}
		
		// An empty spec disables the stats job, since run() registers one only for a non-void
		// spec.
		cronSpec = ch.getString("cronSpec", "* * * * *");
		
		
	}

	public void setParent(TCPSocketMultiClientAdvanNetLibConnector parent)
	{
		this.parent = parent;
	}
	
	/**
	 * The flag is set before notifying, so a thread woken from wait() in run() or
	 * serveClientReal() sees it on its loop check.
	 */
	public void shutdown()
	{
		shutdown = true;
	
		synchronized (this)
		{
			notify();
		}		
	}
	

	/**
	 * Messages arriving with no client connected are dropped without counting. The received
	 * counters rise before trimming, so they include messages later discarded.
	 */
	public void send(Message m)
	{
		if(!isConnected())
			return;
		
		if(debugPerf)
			log.info("sendMessage() added message[" + m.getType() + "] to queue");
		
		staticTotalReceived++;
		receivedMessages++;
		receivedMessagesTh.hit();
		
		if(USE_MESSAGE_CONTAINER)
		{
			// Trimming polls from the head, so the oldest messages are dropped to make room for
			// the newest. Example with maxQueueSize 100 and 103 queued: three are polled,
			// discardedMessages rises by three, and the add brings it to 101.
			if(containerQueue.size() > maxQueueSize)
			{
				// The warning is rate-limited through LogUtil under a key per class, while every
				// discarded message is still counted.
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "QUEUE_SIZE", 60000))
				{
					log.warn("Queue is full[" + containerQueue.size() + "]. Discarding messages from the queue head.");
					
				}

				while(containerQueue.size() > maxQueueSize)
				{
					containerQueue.poll();
					discardedMessages++;
				}
			}		
			
		} else
		{
			if(queue.size() > maxQueueSize)
			{
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "QUEUE_SIZE", 60000))
				{
					log.warn("Queue is full[" + queue.size() + "]. Discarding messages from the queue head.");
					
				}
				
				while(queue.size() > maxQueueSize)
				{
					queue.poll();
					discardedMessages++;
				}
			}		
			
		}
		
		
		if(USE_MESSAGE_CONTAINER)
		{
			
			containerQueue.add(new MessageContainer(m, System.currentTimeMillis()));
			
		} else
		{
			queue.add(m);
		}
		// Wakes the worker if it is idling in serveClientReal(); notifyAll covers whichever thread
		// is waiting on this monitor.
		synchronized (this)
		{
			notifyAll();
		}		
	}
	
	/**
	 * Called at the start of each connection; receivedMessages, discardedMessages and
	 * totalProcessed are not cleared, so those span connections.
	 */
	private void resetStats()
	{
		sendTime = MeasureStats.getStats();
		processTime = MeasureStats.getStats();
		receivedMessagesTh.clear();
		sentMessagesTh.clear();
		sentMessages = 0;
		errorMessages = 0;
	}
		
	public boolean isConnected()
	{
		return servingClient;
	}
	
	public Socket getClientSocket()
	{
		return socket;
	}
	
	/**
	 * Synchronized so two callers cannot both claim an idle worker; the nested synchronized block
	 * re-enters the monitor it already holds.
	 */
	public synchronized boolean serveClient(Socket clientSocket)
	{
		if(servingClient)
			return false;
		
		// Messages left from a previous connection are dropped so they are not delivered to the
		// new client.
		queue.clear();
		containerQueue.clear();
		
		waitTimeName = "/rest/socket/" + clientSocket.getInetAddress() + ":" + clientSocket.getPort() +  "/waitTime";
		queueWaitTime = MetricsManager.getGlobal().getManagement().registerOrOpenMetric(waitTimeName, Metric.MetricType.Percentile);

		socket = clientSocket;
		// Set before notify so the woken run() loop sees a client and leaves its wait.
		servingClient = true;
		
		synchronized (this)
		{
			notify();			
		}
		
		staticTotalConnects++;
		
		return true;
		
	}

	/**
	 * Runs for the worker's life, serving one connection per pass of the outer loop until
	 * shutdown.
	 */
	@Override
	public void run()
	{
		try
		{
			startTime = System.currentTimeMillis();
				
			while(!shutdown)
			{	
				// Loops because a wake-up can also come from send(). servingClient or shutdown
				// ends the wait.
				while(!servingClient && !shutdown)
				{
					synchronized (this)
					{	
						try
						{
							wait();
						} catch (InterruptedException e)
						{
							log.info("LibClient[" + socket.getInetAddress() + ":" + socket.getPort() + "] InterruptedException caught. Exiting...");
						}						
					}
				}
				
				// Shut down with no client: nothing to close or release.
				if(!servingClient)
					break;
				
				// A cron handler left from an earlier pass is removed before a new one is added,
				// so only one stats job per worker is registered.
				if(cronHandler != null)
				{
					CronManager.getGlobal().removeSpecification(cronHandler);
					cronHandler = null;
				}
				
				if(!ObjectHelper.isVoid(cronSpec))
				{
					cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);			
					
				}
				
				resetStats();

				// Any failure while serving is only logged; the socket is still closed and the
				// worker released below.
				try
				{
					serveClientReal();
				} catch(Exception e)
				{
					log.error("", e);
				}
				
				try
				{
					log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] closing connection.");
					socket.close();
				} catch (IOException e)
				{
					log.error("", e);
				}
				
				// Cleared before clientReleased() so the parent sees this worker free and send()
				// stops queueing for the closed socket.
				servingClient = false;
				
				
				MetricsManager.getGlobal().getManagement().deleteMetric(waitTimeName);
								
			
				parent.clientReleased();
				
				if(cronHandler != null)
				{
					CronManager.getGlobal().removeSpecification(cronHandler);
					cronHandler = null;
				}				
			}
		} catch(OutOfMemoryError e)
		{
			Log.fatal("", e);
			System.exit(45);
		}
		
	}
	
	/**
	 * Returns when the connection fails, a send or ack read hits a socket or IO error, or shutdown
	 * is requested; run() then closes the socket.
	 */
	private void serveClientReal()
	{
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		
		Message message = null;
		MessageContainer container = null;
		boolean sendOk;
		long now;
		try
		{
			socket.setKeepAlive(true);
			// The read timeout bounds each ack read in getHeader; exceeding it raises
			// SocketTimeoutException, which turns acks off.
			socket.setSoTimeout(readTimeout);
	
			out = new BufferedOutputStream(socket.getOutputStream());
			in = new BufferedInputStream(socket.getInputStream());

			log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Accepted remote connection.");
			
		} catch (SocketException e)
		{
			LogUtil.logWithTimeFrequency(this.getClass().getName() + "xxx", 120000, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] socket closed.", 2);
			log.info("SocketException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Service ended.");
			
			return;
		} catch (IOException e)
		{
			e.printStackTrace();
			
			log.info("IOException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Service ended.");
			
			return;
		}
		
		
		while(true)
		{
			try
			{

				// Rechecked after every wake-up, since a notify may come from shutdown(), from
				// send(), or the timed wait may simply expire.
				while(!shutdown && queue.isEmpty() && containerQueue.isEmpty() )
				{
					synchronized (this)
					{
						try
						{
							if(!customKeepAlive)
							{
								wait();
								
							} else
							{
								// Example with the default 5000 ms period: a send() wake-up after
								// 100 ms skips the keep-alive, while a wait lasting more than 4990
								// ms counts as a timeout and sends an empty frame.
								now = System.currentTimeMillis();
								
								wait(customKeepAlivePeriod);								
								
								// The wait timed out without new messages: send an empty keep-alive message
								if(System.currentTimeMillis() - now > customKeepAlivePeriod - 10)
								{
									try
									{
										// A null message makes the exporter write a frame with
										// Content-Length 0; compress is false so no body length is
										// read.
										handleExport(null, out, false);
										
									} catch (XMapDumpException e)
									{
										log.error("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] This should never happen!!", e);
										
									} catch (IOException e)
									{
										log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] The client may have closed connection: " + e.getMessage());
										log.info("SocketException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Service ended.");
										
										return;
										
									} catch (Exception e)
									{
										log.info("An exception caught while sending message: " + e.getMessage(), e);
										errorMessages++;
									}
									
								}
							}								
							
						} catch (InterruptedException e)
						{
							// An interrupt is treated as a shutdown request, so the check below
							// ends the service.
							log.debug("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] InterruptedException received. Shutting down AdvanNetLib communications");
							
							shutdown = true;
						}						
					}
				}
	
				if(shutdown)
				{
					log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Service ended.");
	
					return;	
				}
				
				if(USE_MESSAGE_CONTAINER)
				{
					// Polls until the queue is empty, then the enclosing loop returns to the idle
					// wait.
					while((container = containerQueue.poll()) != null)
					{
						now = System.currentTimeMillis();
						
						if(debugPerf)
							log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] sendMessage() serving message from queue");
						
						sendOk = false;
						
						if(debug)
							log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Sending message to AdvanNetLib...");

						try
						{
							String header;
							
							handleExport(container.m, out, shouldCompress());
													
							if(!ignoreAck)
							{
								// A null header leaves sendOk false, so the message counts as an
								// error unless acks are ignored.
								header = getHeader(in);
								
								if(header != null)
								{
									int code = getCode(header);
									
									// Example: "ADVANNET/1.0 200" gives 200 and counts as sent;
									// "ADVANNET/1.0 404" gives 404 and counts as an error.
									if(code < 300)	//HttpURLConnection.HTTP_MULT_CHOICE
										sendOk = true;	
									else
										LogUtil.logWithFrequency(this.getClass().getName() + "CODE_ERROR", 20, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Response code error: " + code, 4);
										
								} else
								{
									if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + socket.getInetAddress(), 600000))
										log.error("Acknowledge expected but bot received. Skipping status code validation.");
									
								
								}															
							
							}
						} catch (XMapDumpException e)
						{
							LogUtil.logWithFrequency(this.getClass().getName() + "", 200, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Error demarshalling message: " + container.m, 4);
							
						} catch (SocketTimeoutException e)
						{
							log.info("SocketTimeoutException()[timeout:" + readTimeout + "] Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Error: " + e.getMessage());	
							log.info("SocketTimeoutException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] The client may not be sending the message ACK. ACK messages will be ignored.");
							ignoreAck = true;
							
						} catch (SocketException e)
						{
							log.info("SocketException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Error: " + e.getMessage());
							log.info("SocketException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] The client may have closed connection unexpectedly. Service ended.");
							
							// The finally block still runs on this return, counting the message as
							// an error unless acks are ignored.
							return;
						} catch (IOException e)
						{
							log.error("IOException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + ":" + socket.getPort() + "] receiving message: " + e.getMessage(), e);
							
							return;
						} catch (Exception e)
						{
							log.error("An exception caught while sending message: " + e.getMessage(), e);
						} finally
						{
							// elapsed covers export plus ack for this message, while now minus
							// arrivalTime is its wait in the queue.
							if(sendOk || ignoreAck)
							{
								sentMessagesTh.hit();
								sentMessages++;
								long elapsed = System.currentTimeMillis() - now;
								sendTime.addMeasure(elapsed);
								processTime.addMeasure(now - container.arrivalTime);
								if(queueWaitTime != null)
									queueWaitTime.record(now - container.arrivalTime);
								totalProcessed += elapsed;
								
								staticTotalSent++;
								
							} else
							{
								errorMessages++;
								
							}
							
							
						}
					}	
					
				} else
				{
					
					while((message = queue.poll()) != null)
					{
						now = System.currentTimeMillis();
						
						if(debugPerf)
							log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] sendMessage() serving message from queue");
						
						sendOk = false;
						
						if(debug)
							log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Sending message to AdvanNetLib...");

						try
						{
							String header;
							
							handleExport(message, out, shouldCompress());
													
							if(!ignoreAck)
							{
								header = getHeader(in);
								
								if(header != null)
								{
									int code = getCode(header);
									
									if(code < 300)	//HttpURLConnection.HTTP_MULT_CHOICE
										sendOk = true;	
									else
										LogUtil.logWithFrequency(this.getClass().getName() + "CODE_ERROR", 20, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Response code error: " + code, 4);
										
								} else
								{
									if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + socket.getInetAddress(), 600000))
										log.error("Acknowledge expected but bot received. Skipping status code validation.");
									
								
								}															
							
							}
						} catch (XMapDumpException e)
						{
							LogUtil.logWithFrequency(this.getClass().getName() + "", 200, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Error demarshalling message: " + message, 4);
							
						} catch (SocketTimeoutException e)
						{
							log.info("SocketTimeoutException()[timeout:" + readTimeout + "] Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Error: " + e.getMessage());	
							log.info("SocketTimeoutException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] The client may not be sending the message ACK. ACK messages will be ignored.");
							ignoreAck = true;
							
						} catch (SocketException e)
						{
							log.info("SocketException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Error: " + e.getMessage());
							log.info("SocketException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] The client may have closed connection unexpectedly. Service ended.");
							
							return;
						} catch (IOException e)
						{
							log.error("IOException() Client["  + socket.getInetAddress() + ":" + socket.getPort() + ":" + socket.getPort() + "] receiving message: " + e.getMessage(), e);
							
							return;
						} catch (Exception e)
						{
							log.error("An exception caught while sending message: " + e.getMessage(), e);
						} finally
						{
							if(sendOk || ignoreAck)
							{
								sentMessagesTh.hit();
								sentMessages++;
								long elapsed = System.currentTimeMillis() - now;
								sendTime.addMeasure(elapsed);
								totalProcessed += elapsed;
								
								staticTotalSent++;
								
							} else
							{
								errorMessages++;
								
							}
							
							
						}
					}
				}	
					
			} catch(NoSuchElementException e)
			{
				log.error("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Message is null. Continue.." + e.getMessage());
			} 
		}
		
	}
	
	/**
	 * lastExport brackets the export call and is reset to 0 in finally even when the export
	 * throws.
	 */
	private void handleExport(Message msg, BufferedOutputStream out, boolean compress) throws XMapDumpException, IOException
	{
		lastExport = System.currentTimeMillis();

		try
		{
			exporter.export(msg, out, compress);
		} finally
		{
			lastExport = 0;
		}
		
	}
	
	public boolean shouldCompress()
	{
		return useCompression;
	}
	
	/**
	 * Skips lines until one starts with "ADVANNET", and returns it only when its version is
	 * exactly "1.0". A prefixed line with a missing or other version returns null at once. End of
	 * stream also returns null. The counter check lets 101 non-matching lines pass and gives up on
	 * the 102nd.
	 */
	private String getHeader(InputStream in) throws IOException
	{
		String line;
		String version;		
		int errorCounter = 0;
		
		line = StreamUtil.readLine(in, CHARSET, true, true);
		
		while(line != null)
		{
			if(line.startsWith("ADVANNET"))
			{
				version = getVersion(line);
				
				if(ObjectHelper.isVoid(version))
				{

					LogUtil.logWithFrequency(this.getClass().getName() + "VERSION_ERROR", 200, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Version missing in reponse", 4);

				} else if("1.0".equals(version))
				{			
					return line;
					
				} else
				{
					LogUtil.logWithFrequency(this.getClass().getName() + "VERSION_ERROR", 200, log, "Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Version mismatch in reponse: " + version, 4);
				}

				return null;
			}

			if(errorCounter++ > 100)
			{
				log.warn("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Receiving garbage data. Resetting connection");
				
				return null;
			}
			
			line = StreamUtil.readLine(in, CHARSET, true, true);
		}

		return null;

	}
	
	/**
	 * Accumulates DummyExporter export time in microseconds when debugPerf is on; the log divides
	 * by 1,000,000 to show seconds.
	 */
	long total = 0;
	
	private int getCode(String line) throws IOException
	{
		return Integer.parseInt(RegexpUtil.findMatch(line, CODE_PATTERN));			
	}

	private String getVersion(String line) throws IOException
	{
		return RegexpUtil.findMatch(line, VERSION_PATTERN);	
	}

	
	/**
	 * Holds sentMessages as of the last stats print, so callback() logs only when something was
	 * sent since; starting at 0, nothing is logged before the first send.
	 */
	private long lastPrintStats;

	@Override
	public boolean callback(CronHandler handler)
	{

		if(lastPrintStats != sentMessages)
		{
			if(USE_MESSAGE_CONTAINER)
				log.info("[STATS][" + socket.getInetAddress() + "] Queued msgs[" + receivedMessages + "]: " 
						+ MathUtil.roundTwoDecimals(receivedMessagesTh.getThroughput()) + " msg/s." 
						+ " Sent msgs[" + sentMessages + "]: " + MathUtil.roundTwoDecimals(sentMessagesTh.getThroughput()) + " msg/s." 
						+ " Error msgs: " + errorMessages
						+ " Currently in queue: " + containerQueue.size()
						+ " Discarded (queue full) " + discardedMessages		
				);
			else
				log.info("[STATS][" + socket.getInetAddress() + "] Queued msgs[" + receivedMessages + "]: " 
						+ MathUtil.roundTwoDecimals(receivedMessagesTh.getThroughput()) + " msg/s." 
						+ " Sent msgs[" + sentMessages + "]: " + MathUtil.roundTwoDecimals(sentMessagesTh.getThroughput()) + " msg/s." 
						+ " Error msgs: " + errorMessages
						+ " Currently in queue: " + queue.size()
						+ " Discarded (queue full) " + discardedMessages		
				);
			
			// Wait-time percentiles exist only on the container path, where queueWaitTime is
			// recorded.
			if(USE_MESSAGE_CONTAINER)
				log.info(new StringBuilder()
						.append("[STATS][")
						.append(socket.getInetAddress())
						.append("] Wait time estimated percentile[")
						.append(0.5f).append(":").append((Object) queueWaitTime.getMetrics().get(Metric.MetricValue.Percentile_50))
						.append(",").append(0.99f).append(":").append((Object) queueWaitTime.getMetrics().get(Metric.MetricValue.Percentile_99))
						.append(",").append(0.999f).append(":").append((Object) queueWaitTime.getMetrics().get(Metric.MetricValue.Percentile_99_9))
						.append(",").append(0.99999f).append(":").append((Object) queueWaitTime.getMetrics().get(Metric.MetricValue.Percentile_99_999))
						.append("] ms")
						.toString()
						);
			
			// Work load example: 3000 ms of summed send time over 60000 ms since startTime gives
			// 5%. startTime is set once when run() starts, so this spans all connections.
			log.info("[STATS][" + socket.getInetAddress() + "] Sending(Queue time) time: Min(" + processTime.getMin() + ") " + sendTime.getMin() 
					+ " ms, Max(" + processTime.getMax() + ") " + sendTime.getMax() + " ms, Avg(" + MathUtil.roundTwoDecimals(processTime.getAvg()) + "): " 
					+ MathUtil.roundTwoDecimals(sendTime.getAvg()) + " ms. Work load: "
					+ MathUtil.roundTwoDecimals((float)totalProcessed/(System.currentTimeMillis() - startTime) * 100f) + " %."
					
						
					);

			log.info("[STATS][" + socket.getInetAddress() + "] Global stats. Connects: " + staticTotalConnects + " Received: " + staticTotalReceived 
					+ " Sent: " + staticTotalSent 
						
					);
			
			lastPrintStats = sentMessages;
		}
		
		
		return false;
	}

	/**
	 * Builds the same figures as callback() without the percentiles, always and returned instead
	 * of logged. It reads the socket address, so a client must have been served at least once.
	 */
	@Override
	public String getStatsInfo()
	{
		StringBuffer sb = new StringBuffer();
		
	    if(USE_MESSAGE_CONTAINER)
	    {
			sb.append(StringUtil.NEW_LINE); 
			sb.append("[STATS][" + socket.getInetAddress() + "] Queued msgs[" + receivedMessages + "]: " 
	            + MathUtil.roundTwoDecimals(receivedMessagesTh.getThroughput()) + " msg/s." 
	            + " Sent msgs[" + sentMessages + "]: " + MathUtil.roundTwoDecimals(sentMessagesTh.getThroughput()) + " msg/s."                         
					+ " Error msgs: " + errorMessages
					+ " Currently in queue: " + containerQueue.size()
					+ " Discarded (queue full) " + discardedMessages		            
	    			
					); 
	    } else
		{
			sb.append(StringUtil.NEW_LINE); 
			sb.append("[STATS][" + socket.getInetAddress() + "] Queued msgs[" + receivedMessages + "]: " 
	            + MathUtil.roundTwoDecimals(receivedMessagesTh.getThroughput()) + " msg/s." 
	            + " Sent msgs[" + sentMessages + "]: " + MathUtil.roundTwoDecimals(sentMessagesTh.getThroughput()) + " msg/s."                         
					+ " Error msgs: " + errorMessages
					+ " Currently in queue: " + queue.size()
					+ " Discarded (queue full) " + discardedMessages		            
	    			
					); 
		}
	    
		sb.append(StringUtil.NEW_LINE); 
		sb.append(
	            "[STATS][" + socket.getInetAddress() + "] Sending(Queue time) time: Min(" + processTime.getMin() + ") " + sendTime.getMin() 
	            + " ms, Max(" + processTime.getMax() + ") " + sendTime.getMax() + " ms, Avg(" + MathUtil.roundTwoDecimals(processTime.getAvg()) + "): " 
	            + MathUtil.roundTwoDecimals(sendTime.getAvg()) + " ms. Work load: "
	            + MathUtil.roundTwoDecimals((float)totalProcessed/(System.currentTimeMillis() - startTime) * 100f) + " %."
		        
	                    
	                    );
	    
	    sb.append(StringUtil.NEW_LINE); 
		sb.append(
	            "[STATS][" + socket.getInetAddress() + "] Global stats. Connects: " + staticTotalConnects + " Received: " + staticTotalReceived 
	            + " Sent: " + staticTotalSent 
	                    );
	    
	    sb.append(StringUtil.NEW_LINE);
		
		return sb.toString();
			
	}

	/**
	 * Inner class, so it reads the outer instance's debug flags, socket and total. Frame layout:
	 * "ADVANNET/1.0", "Content-Length:<n>", "Content-Type:<type>", each ending in CRLF, then an
	 * empty CRLF line, the body and a final CRLF.
	 */
	class DummyExporter implements AdvanNetLibMsgExporter
	{

		@Override
		public void export(Message m, OutputStream out, boolean compress) throws IOException, XMapDumpException
		{
			byte[] bytes = null;
			long now = 0;
			long elapsed;

			if(debugPerf)
			{
				log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Start message sending");
				now = System.nanoTime();
				
			}
						
			if(m != null)
			{
				// Bytes are produced once here; the compression step below may replace them with
				// the compressed form.
				bytes = MessageUtil.toByteArray(m, CHARSET, true);

				if(debugPerf)
					log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Finished message to byte");
			}
			
			if((debug || verbose) && m != null)
				log.info("Sending message[" + m.getType() + "," + bytes.length + " bytes] to AdvanNetLib...");			
				
			if(verbose)
			{
				if(bytes != null)
					log.info(new String(bytes));

			}

			//HTTP Emulation			
			out.write("ADVANNET".getBytes(CHARSET));
			out.write("/".getBytes(CHARSET));
			out.write("1.0".getBytes(CHARSET));
			out.write(StringUtil.CRLF.getBytes(CHARSET));
			
			// Only bodies over 4000 bytes are compressed, and only those are labelled LZ4.
			// Content-Length below is written after compression, so it counts the bytes actually
			// sent.
			compress = compress && bytes.length > 4000;
			
			if(compress)
			{
				int len = bytes.length;
				
				// Example: a 10000-byte body is compressed, and the compressed length is written
				// as Content-Length with the LZ4 type.
				bytes = LZ4Util.compressByteArray(bytes);
				
				if(debugPerf)
					log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Non-compressed: " + len + " Compressed: " + bytes.length);
			}
			
			out.write("Content-Length:".getBytes(CHARSET));
			
			if(bytes == null)
				out.write("0".getBytes(CHARSET));
			else
				out.write((bytes.length + "").getBytes(CHARSET));
			
			out.write(StringUtil.CRLF.getBytes(CHARSET));
			
			if(compress)
			{
				out.write("Content-Type:".getBytes(CHARSET));
				out.write(CONTENT_TYPE_LZ4.getBytes(CHARSET));
				out.write(StringUtil.CRLF.getBytes(CHARSET));

			} else if(USE_BYTE_MARSHALLABLE && m instanceof ByteArrayMarshallable)
			{
				out.write("Content-Type:".getBytes(CHARSET));
				out.write(CONTENT_TYPE_WELMEVIO_BIN.getBytes(CHARSET));
				out.write(StringUtil.CRLF.getBytes(CHARSET));

			} else
			{
				out.write("Content-Type:".getBytes(CHARSET));
				out.write(CONTENT_TYPE_XML.getBytes(CHARSET));
				out.write(StringUtil.CRLF.getBytes(CHARSET));
				
			
			}

			// The empty line ends the headers, as in HTTP, so the reader knows the body follows.
			out.write(StringUtil.CRLF.getBytes(CHARSET));
			
			if(bytes != null)
				out.write(bytes);
			
			// The trailing CRLF is not counted in Content-Length; a 10-byte body is sent as 10
			// bytes then CRLF.
			out.write(StringUtil.CRLF.getBytes(CHARSET));
			
			// Required because out is buffered; without it the frame could stay in the buffer
			// while getHeader waits for an ack until the read timeout.
			out.flush();
		
			if(m != null && debug)
			{
				log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Sent message[" + m.getType() + "] done.");
				
			}
			
			if(debugPerf)
			{
				// nanoTime difference divided by 1000 gives microseconds.
				elapsed = (System.nanoTime() - now) / 1000;
				total += elapsed;
				
				log.info("Client["  + socket.getInetAddress() + ":" + socket.getPort() + "] Ellapsed time[" + (total / 1000000) + " s]["
						+ (m == null ? "empty" : m.getType() + "(" + bytes.length + ")")  
						+ "]: " + elapsed + " us");
			}			
		}		
	}
	
	/**
	 * Pairs a message with its enqueue time in milliseconds so the sender can measure queue wait.
	 */
	private static class MessageContainer
	{
		private Message m;
		private long arrivalTime;
		
		public MessageContainer(Message m, long arrivalTime)
		{
			super();
			this.arrivalTime = arrivalTime;
			this.m = m;
		}		
	}

	/**
	 * 0 when no export is running; otherwise the millisecond start of the current export, so a
	 * caller can see how long it has been running.
	 */
	public long getLastExport()
	{
		return lastExport;
	}
	
}
