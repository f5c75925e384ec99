/*
 * Sends data to one TCP client over a SocketChannel and holds any bytes the socket does not take.
 * serveClient claims the instance for a channel and resets the overflow state and counters.
 * process(ByteBuffer) first drains pending bytes from outBuffer and then writes the new data;
 * unsent bytes are appended to outBuffer. A new packet that does not fit beside pending bytes is
 * dropped whole and counted as lost. processOverflowBuffer drains pending bytes without adding
 * any. Any IOException closes the channel, clears servingClient and calls parent.clientReleased.
 * process(CSVExporter) encodes into a reusable buffer that doubles when it overflows.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.framework.spec.stats.StatsInfo;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.csv.CSVExporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

/**
 * TCPClientNIOSocketAdvanNetLibX AdvanNet Client. Serves a siingle client and disconnects on error or when connection is dropped.
 * 
 */
public class TCPClientNIOSocketAdvanNetLibX extends InitializableBase implements StatsInfo {

	public static final long MAX_WAIT_TIME = 2500;
	public static final long WAIT_TIME = 80;

	private static final ClassLog log = ClassLog.getClassLog("[ADVANNETLIB_SOCKET]");

	/**
	 * Capacity of the overflow buffer: the configured size, default 1048576, passed through
	 * findNextPositivePowerOfTwo.
	 */
	private static final int OUT_BUFF_SIZE = MathUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.advannetlib.OutBufferSize", "com.welmevio.advannetlib.OutBufferSize", 1048576));
	private static final boolean DEBUG = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.advannetlib.Debug", "com.welmevio.advannetlib.Debug", false);
	private static final boolean VERBOSE = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.advannetlib.Verbose", "com.welmevio.advannetlib.Verbose", false);

	private boolean servingClient;

	private SocketChannel socket;

	private ThroughputX receivedMessagesTh = ThroughputX.getThroughput(30000);
	private ThroughputX sentMessagesTh = ThroughputX.getThroughput(30000);

	private AdvanNetLibNIOSocketListener parent;

	/**
	 * Counts successful serveClient calls across all instances.
	 */
	private static long staticTotalConnects = 0;

	/**
	 * Milliseconds, read in onInit and applied as the socket's SO_TIMEOUT in serveClient.
	 */
	private int readTimeout = 1000;

	private long lastReadExport;

	private String clientAddress;

	/**
	 * 
	 */
	public TCPClientNIOSocketAdvanNetLibX() {
		super();
	}

	/**
	 * @param parent
	 */
	public TCPClientNIOSocketAdvanNetLibX(AdvanNetLibNIOSocketListener parent) {
		super();
		setParent(parent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.ihg.util.InitializableBase#onInit()
	 */
	@Override
	public void onInit() {
		super.onInit();
		readTimeout = getConfigurationHelper().getInt("readTimeout", 1000);
	}

	/**
	 * @param parent
	 *            the parent to set
	 */

	public void setParent(AdvanNetLibNIOSocketListener parent) {
		this.parent = parent;
	}

	/**
	 * 
	 */
	private void resetStats() {
		receivedMessagesTh.clear();
		sentMessagesTh.clear();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.framework.spec.stats.StatsInfo#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return servingClient;
	}

	/**
	 * @return the client socket
	 */

	public SocketChannel getClientSocket() {
		return socket;
	}

	/**
	 * @return the clientAddress
	 */

	public String getClientAddress() {
		return clientAddress;
	}

	/**
	 * Closes the channel and frees the instance but does not call parent.clientReleased. If close
	 * throws, socket keeps its value while servingClient still becomes false.
	 */
	public void shutdown() {
		if (socket != null) {
			try {
				log.info("shutdown() Client[" + socket.socket().getInetAddress() + ":" + socket.socket().getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException e2) {
				log.error("", e2);
			}
		}
		servingClient = false;
	}

	/**
	 * Serve client
	 * 
	 * @param clientSocket
	 * @return true if client is being served
	 * @throws IOException
	 */
	public synchronized boolean serveClient(SocketChannel clientSocket) throws IOException {
		// Only one client at a time: a busy instance returns false and the caller keeps the
		// channel.
		if (servingClient) {
			return false;
		}
		// Resetting the overflow state stops a previous client's pending bytes from going to the
		// new one.
		outBuffer.clear();
		dataInBuffer = false;
		lostPackets = 0;
		dataOut = 0;
		dataLost = 0;
		resetStats();
		socket = clientSocket;
		socket.socket().setKeepAlive(true);
		socket.socket().setSoTimeout(readTimeout);
		clientAddress = socket.socket().getInetAddress() + ":" + socket.socket().getPort();
		staticTotalConnects++;
		servingClient = true;
		return true;
	}

	private long lastSent = System.currentTimeMillis();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.framework.spec.stats.StatsInfo#getStatsInfo()
	 */
	@Override
	public String getStatsInfo() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.framework.spec.stats.StatsInfo#getLastReadExport()
	 */
	@Override
	public long getLastReadExport() {
		return lastReadExport;
	}

	/**
	 * Per-client counters, reset in serveClient: dataOut counts bytes written, and dataLost and
	 * lostPackets count dropped packets for the loss-ratio log.
	 */
	long lostPackets = 0;
	
	long dataOut = 0;
	long dataLost = 0;

	/**
	 * While dataInBuffer is true, the pending bytes lie between position and limit, ready to
	 * write. While it is false, the buffer is cleared and empty.
	 */
	private ByteBuffer outBuffer = ByteBuffer.allocate(OUT_BUFF_SIZE);
	private boolean dataInBuffer = false;

	/**
	 * 
	 * Return true if all data was sent, false if data was stored in scratch buffer
	 * 
	 * @param toBeSent
	 */
	public boolean process(ByteBuffer toBeSent) {
		// With no client the data is dropped but still reported as fully sent.
		if (!servingClient) {
			return true;
		}
		try {
			int bytesOut, remaining;
			// Pending bytes go out before new data so the stream keeps its order.
			if (dataInBuffer) {
				bytesOut = outBuffer.remaining();
				socket.write(outBuffer);
				if (DEBUG || LogUtil.shouldLogWithTimeFrequency(hashCode() + 2, 600000)) {
					log.info("Client[" + clientAddress + "][PRE] sent[" + (bytesOut - outBuffer.remaining()) + " bytes] " + (outBuffer.remaining() == 0 ? "CLEAR" : "PENDING") + " from overflow buffer: " + outBuffer.remaining());
				}
				if (outBuffer.remaining() > 0) {
					// partial data sent
					dataOut += (bytesOut - outBuffer.remaining());
					// Compact buffer before adding more data
					outBuffer.compact();
					// compact moves the unsent bytes to the start and sets limit to capacity, so
					// limit minus position is the free space. Example: capacity 1024 with 1000
					// pending, and the socket takes 100, so position is 900 and 124 bytes are
					// free. A 200-byte packet is then dropped whole, while a 100-byte packet is
					// appended.
					if (toBeSent.remaining() > (outBuffer.limit() - outBuffer.position())) {
						// Data has been lost
						if (DEBUG || LogUtil.shouldLogWithTimeFrequency(hashCode() + 1, 600000)) {
							log.info("Client[" + clientAddress + "][PRE] Discarding data packet " + lostPackets + "... Lost bytes ratio(" + dataOut + "," + dataLost + "): " + (100f * dataLost) / (dataOut + dataLost));
						}
						lostPackets++;
						dataLost += toBeSent.remaining();
					} else {
						remaining = toBeSent.remaining();
						// Add more data to out buffer
						addToBuffer(toBeSent, outBuffer);
						if (DEBUG || LogUtil.shouldLogWithTimeFrequency(hashCode() + 3, 600000)) {
							log.info("Client[" + clientAddress + "][PRE] Added overflow data: " + remaining + " bytes. Overflow buffer size: " + outBuffer.position());
						}
					}
					// flip buffer for next send
					outBuffer.flip();
					// Returns false while any bytes are pending, whether the new packet was
					// appended or dropped; dataInBuffer stays true.
					return false;
				}
				// All pending bytes went out, so the buffer is emptied and new data is written
				// directly.
				dataOut += bytesOut;
				// Out buffer is empty. Reset outBuffer to continue work
				outBuffer.clear();
				dataInBuffer = false;
			}
			bytesOut = toBeSent.remaining();
			socket.write(toBeSent);
			remaining = toBeSent.remaining();
			// Counts only the bytes the socket took; remaining is the part still unsent.
			dataOut += bytesOut - remaining;
			if (!toBeSent.hasRemaining()) {
				// There is nothing left to do. Just continue
				return true;
			}
			// Store unsent data in scratch buffer and flip it in preparation for future use
			addToBuffer(toBeSent, outBuffer);
			// outBuffer was empty, so the leftover starts at 0. Example: of a 5000-byte packet the
			// socket takes 3000, and flip leaves position 0 and limit 2000 for the next drain.
			outBuffer.flip();
			if (DEBUG || LogUtil.shouldLogWithTimeFrequency(hashCode() + 4, 600000)) {
				log.info("Client[" + clientAddress + "][POST] Added overflow data: " + remaining + " Overflow buffer size: " + outBuffer.remaining());
			}
			dataInBuffer = true;
			return false;
		} catch (IOException e) {
			// On a write failure the instance frees itself and reports to the parent, then returns
			// true so the caller does not treat the data as pending.
			try {
				log.info("Client[" + socket.socket().getInetAddress() + ":" + socket.socket().getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException e2) {
				log.error("", e2);
			}

			servingClient = false;
			parent.clientReleased(TCPClientNIOSocketAdvanNetLibX.this);
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Send all remaining data in scratch buffer. Called when selector has woken up with write op
	 */
	public void processOverflowBuffer() {
		if (!servingClient) {
			return;
		}
		// Called from outside when the channel can accept more; a call with nothing pending only
		// returns.
		try {
			if (dataInBuffer) {
				int bytesOut = outBuffer.remaining();
				socket.write(outBuffer);
				if (DEBUG) {
					log.info("Client[" + clientAddress + "][PRE] sent[" + (bytesOut - outBuffer.remaining()) + " bytes] " + (outBuffer.remaining() == 0 ? "CLEAR" : "PENDING") + " from overflow buffer: " + outBuffer.remaining());
				}
				// A partial drain is followed by compact and flip, which leave the unsent bytes at
				// the start, ready to write. Example: 2000 pending and 500 written gives position
				// 0 and limit 1500.
				if (outBuffer.remaining() > 0) {
					// partial data sent
					dataOut += (bytesOut - outBuffer.remaining());
					// Compact buffer before adding more data
					outBuffer.compact();
					// flip buffer for next send
					outBuffer.flip();
				} else {
					dataOut += bytesOut;
					// Out buffer is empty. Reset outBuffer to continue work
					outBuffer.clear();
					dataInBuffer = false;
				}
			}
			return;
		} catch (IOException e) {
			try {
				log.info("Client[" + socket.socket().getInetAddress() + ":" + socket.socket().getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException e2) {
				log.error("", e2);
			}
			servingClient = false;
			parent.clientReleased(TCPClientNIOSocketAdvanNetLibX.this);
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Appends the remaining bytes of original to target. Advances the positions of both buffers.
	 * 
	 * @param original
	 * @param target
	 */
	public static void addToBuffer(ByteBuffer original, ByteBuffer target) {
		if (VERBOSE) {
			System.out.println("addToBuffer() original remaining: " + original.remaining() + " position: " + original.position() + " limit: " + original.limit());
			System.out.println("addToBuffer() Target remaining: " + target.remaining() + " position: " + target.position() + " limit: " + target.limit());
		}
		target.put(original);
		if (VERBOSE) {
			System.out.println("addToBuffer() Target Buffer after put remaining: " + target.remaining() + " position: " + target.position() + " limit: " + target.limit());
		}
	}

	/**
	 * Encoding buffer for process(CSVExporter), starting at 4096 bytes; after a doubling the
	 * larger buffer is kept for later calls.
	 */
	ByteBuffer buffer = ByteBuffer.allocate(4096);

	/**
	 * Writes all bytes in exporter to this client
	 * 
	 * @param exporter
	 */
	public void process(CSVExporter exporter) {
		try {
			buffer.clear();
			exporter.export(buffer, false, false);
			process(buffer);
		} catch (BufferOverflowException e) {
			// The buffer doubles and the whole export is retried, 4096 to 8192 to 16384 and so on,
			// until it fits.
			buffer = ByteBuffer.allocate(buffer.capacity() << 1);
			process(exporter);
			return;
		} catch (IOException e) {
			// An IOException here is handled like a write failure: the channel is closed and the
			// parent is told.
			try {
				log.info("Client[" + socket.socket().getInetAddress() + ":" + socket.socket().getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException e2) {
				log.error("", e2);
			}
			servingClient = false;
			parent.clientReleased(TCPClientNIOSocketAdvanNetLibX.this);
			e.printStackTrace();
		}
	}

	/**
	 * Manual test: connects to a fixed server and prints what it receives, with stdin '+' and '-'
	 * changing the sleep between reads; it then runs a scripted demonstration of the
	 * overflow-buffer steps.
	 */
	public static void main(String[] args) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			int delay = 50, maxdelay = 200, mindelay = 0;
			boolean b = true;
			Socket s = new Socket("192.168.1.72", 3177);
			InputStream is = s.getInputStream();
			byte[] bb = new byte[2048];
			while (b) {
				boolean changed = false;
				// Each '+' or '-' moves the delay by 1 ms, kept within 0..200.
				while (br.ready()) {
					int c = br.read();
					if (c == '+') {
						if (delay < maxdelay) {
							delay++;
						}
					} else if (c == '-') {
						if (delay > mindelay) {
							delay--;
						}
					}
					changed = true;
				}
				if (changed) {
					System.out.println("Delay: " + delay);
				}
				int read = is.read(bb);
				// A negative count means the server closed the stream, which ends the read loop.
				if (read < 0) {
					break;
				}
				System.out.print(new String(bb, 0, read));
				Thread.sleep(delay);
			}
			/**
			 * Test Buffer
			 */
			ByteBuffer outBuffer = ByteBuffer.allocate(24);
			// Trace with a 24-byte buffer: 2 of bb1's 10 bytes are read and the other 8 are added,
			// then flip gives limit 8. Two gets leave 6, compact sets position 6 and limit 24, and
			// adding bb2 takes position to 16. Flip and two gets leave 14, and compact sets
			// position 14 and limit 24, so the printed free value, capacity minus limit, is 0.
			ByteBuffer bb1 = ByteBuffer.wrap("0123456789".getBytes());
			ByteBuffer bb2 = ByteBuffer.wrap("0123456789".getBytes());
			ByteBuffer bb3 = ByteBuffer.wrap("0123456789".getBytes());
			System.out.println();
			System.out.println("1. Part of the data is sent to socket");
			System.out.println("sent: " + bb1.get() + " remaining: " + bb1.remaining());
			System.out.println("sent: " + bb1.get() + " remaining: " + bb1.remaining());
			System.out.println();
			System.out.println("2. Not sent data is stored in buffer");
			addToBuffer(bb1, outBuffer);
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("3. Flip buffer to make it ready for sending");
			outBuffer.flip();
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println("Sent " + outBuffer.get() + " remaining: " + outBuffer.remaining());
			System.out.println("Sent " + outBuffer.get() + " remaining: " + outBuffer.remaining());
			System.out.println();
			System.out.println("4. More data is received without any going out. Compact outBuffer to receive more data");
			outBuffer.compact();
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("5. More data is added to buffer");
			addToBuffer(bb2, outBuffer);
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("6. Flip buffer to make it ready for sending");
			outBuffer.flip();
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("7. Send some data to the socket");
			System.out.println("Sent " + outBuffer.get() + " remaining: " + outBuffer.remaining());
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("8. Send some data to the socket");
			System.out.println("Sent " + outBuffer.get() + " remaining: " + outBuffer.remaining());
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("9. More data is received without any going out. Compact outBuffer to receive more data. No space in buffer");
			outBuffer.compact();
			System.out.println("OutBuffer. required: " + bb3.remaining() + " Free: " + (outBuffer.capacity() - outBuffer.limit()) + ". Data lost");
			System.out.println();
			System.out.println("10. Flip buffer to make it ready for sending");
			outBuffer.flip();
			System.out.println("OutBuffer. remaining: " + outBuffer.remaining() + " position: " + outBuffer.position() + " limit: " + outBuffer.limit());
			System.out.println();
			System.out.println("11. Send some data to the socket");
			System.out.println("Sent " + outBuffer.get() + " remaining: " + outBuffer.remaining());
			while (outBuffer.remaining() > 0) {
				System.out.println("" + outBuffer.get() + " remaining: " + outBuffer.remaining());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
