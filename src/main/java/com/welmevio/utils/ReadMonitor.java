/*
 * Swing monitor that opens TCP connections to one or more comma-separated addresses, pulls framed
 * text messages off each connection and tallies the tag reads they report. Each TCPReader thread
 * finds a line starting with "ADVANNET", reads header lines and a body, and pushes the body with
 * its reader number onto a shared queue. A single QueueReader thread drains that queue, parses
 * each body with MessageUtil and, for inventory messages, counts reads per EPC and per antenna in
 * the shared tags map and totalReads counter. The Start, Refresh and Reset buttons create readers,
 * render filtered statistics and clear the counts, while a timer refreshes the totals line.
 */
package com.welmevio.utils;

import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.MathUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.Tuple;
import com.welmevio.util.math.MeasureStats;
import com.welmevio.util.net.NetworkUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.ihg.framework.message.Message;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class ReadMonitor extends JPanel implements ActionListener {
	static Font FONT_REGULAR=new Font("Dialog.plain", Font.PLAIN, 12);
	static Font FONT_LARGE=new Font("Dialog.plain", Font.PLAIN, 16);
	static Font FONT_MONOSPACED_REGULAR=new Font("monospaced", Font.PLAIN, 12);
	static Font FONT_MONOSPACED_LARGE=new Font("monospaced", Font.PLAIN, 16);
	/**
	 * Defaults only; the static initializer below replaces all three from system properties before
	 * ANTENNAS is built.
	 */
	static int PORT_NUMBER = 1;
	static int MUX1_NUMBER = 4;
	static int MUX2_NUMBER = 4;
	static final Map<Integer,Antenna> ANTENNAS;
	/**
	 * Packs the four values into one int: reader in bits 0-3, port in bits 4-7, mux1 in bits 8-15
	 * and mux2 from bit 16. For example, reader 3, port 1, mux1 2, mux2 4 gives 3 | 16 | 512 |
	 * 262144 = 262675.
	 */
	public static final int getAntennaKey(int reader, int port, int mux1, int mux2){
		return reader | (port<<4) | (mux1<<8) | (mux2<<16);
	}
	/**
	 * Antenna does not override equals or hashCode, so map lookups use identity; one instance per
	 * key is created in ANTENNAS and reused, so equal coordinates always share one map entry.
	 */
	private static final class Antenna{
		private int reader;
		int port, mux1, mux2;
		public Antenna(int reader, int port, int mux1, int mux2){
			this.reader = reader;
			this.port = port;
			this.mux1 = mux1;
			this.mux2 = mux2;
		}
		@Override
		public String toString() {
			return "["+reader+","+port+","+mux1+","+mux2+"]";
		}
		
	}
	/**
	 * Per-EPC read counts split by antenna, plus a running total; both methods lock the instance
	 * because the map is a plain HashMap.
	 */
	private static final class TagStats{
		private ReadMonitor rm;
		TagStats(ReadMonitor rm){
			this.rm = rm;
		}
		Map<Antenna,Long> reads = new HashMap<Antenna,Long>();
		int total = 0;
		/**
		 * Resolves the coordinates to the shared Antenna from ANTENNAS. A combination that was not
		 * generated in the static table gives a null key, and HashMap accepts it, so such reads
		 * are counted under null.
		 */
		synchronized void addRead(int readerNo, int port, int mux1, int mux2){
			Long l = reads.get(ANTENNAS.get(getAntennaKey(readerNo, port, mux1, mux2)));
			if(l==null){
				reads.put(ANTENNAS.get(getAntennaKey(readerNo, port, mux1, mux2)), 1L);
			}else{
				reads.put(ANTENNAS.get(getAntennaKey(readerNo, port, mux1, mux2)), l+1L);
			}
			total++;
		}
		
		@Override
		public synchronized String toString() {
			return "Total reads:"+total+","+reads;
		}
		
	}
	private ThroughputX throughput = ThroughputX.getThroughput(30000);
	private long totalReceived = 0;

	private List<TCPReader> readers = new ArrayList<TCPReader>();
	
	static{
		// Integer.parseInt throws on non-numeric property values, which makes class initialization
		// fail.
		String tmp = System.getProperty("com.welmevio.ReadMonitor.PortNumber", "1");
		PORT_NUMBER = Integer.parseInt(tmp);
		tmp = System.getProperty("com.welmevio.ReadMonitor.Mux1Number", "4");
		MUX1_NUMBER = Integer.parseInt(tmp);
		tmp = System.getProperty("com.welmevio.ReadMonitor.Mux2Number", "4");
		MUX2_NUMBER = Integer.parseInt(tmp);
		
		ANTENNAS = new HashMap<Integer, ReadMonitor.Antenna>();
		// Builds every antenna the table knows. Readers run 1 to 15 so they fit the 4 reader bits,
		// ports start at 1, and both mux loops include 0 through their limit. With the defaults
		// this makes 15 × 1 × 5 × 5 = 375 entries.
		for(int reader=1; reader<=15; reader++){
			for(int i=1; i<=PORT_NUMBER; i++){
				for(int j=0; j<=MUX1_NUMBER; j++){
					for(int k=0; k<=MUX2_NUMBER; k++){
						ANTENNAS.put(getAntennaKey(reader, i, j, k), new Antenna(reader, i, j, k));
					}
				}
			}
		}
	}

	/**
	 * Sole consumer of the shared queue. It blocks on the queue's monitor and is woken by
	 * producers' notify calls after each add.
	 */
	private class QueueReader extends Thread{
		Queue<Tuple<Integer,String>> queue;
		private ReadMonitor rm;
		public QueueReader(ReadMonitor rm,final Queue<Tuple<Integer,String>> queue){
			this.queue=queue;
			this.rm = rm;
		}
		long lastStats = 0;

		@Override
		public void run() {
			while(true){
				try{
					synchronized(queue){
						// Checking emptiness in a loop while holding the lock avoids missing a
						// notify sent between the check and the wait, and it also covers spurious
						// wakeups.
						while(queue.isEmpty()){
							queue.wait();
						}
					}
					Tuple<Integer,String> item = null;
					// Drains everything available without holding the lock, so producers can keep
					// adding while messages are parsed.
					while((item = queue.poll())!=null){
						String msg = item.getB();
						int readerNo = item.getA();
						
						// Prints throughput statistics at most once per 60 seconds, and only in
						// debug mode.
						if(debug && (System.currentTimeMillis()-lastStats)>60000){
							System.out.println(System.currentTimeMillis()+" received message["+totalReceived+"]: "+msg.length()+" bytes length. Throughput: "+MathUtil.roundTwoDecimals(throughput.getThroughput()) +" msg/s");
							lastStats = System.currentTimeMillis();
						}
						
						if(verbose){
							System.out.println(msg);
						}
						try{
							// Encodes the string back to UTF-8 bytes because
							// MessageUtil.parseMessage reads from a stream.
							BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(msg.getBytes("UTF-8")));
							Message m = MessageUtil.parseMessage(in, true, true);
							
							if(m instanceof InventoryMessage){
								invMessageSize.addMeasure(msg.length());
								InventoryMessage im = (InventoryMessage)m;
								final InventoryX inv = im.getInventoryX();
								// Each tag item updates two counters: uniqueEpcs (reads per EPC
								// hex string) and tags (a TagStats per EPC with per-antenna
								// counts). The item's antenna value is used as the port
								// coordinate.
								for(TagDataX re : inv.getItems()){
									Long l = uniqueEpcs.get(re.getEPC().toHexString());
									if(l==null){
										uniqueEpcs.put(re.getEPC().toHexString(), 1L);
									}else{
										uniqueEpcs.put(re.getEPC().toHexString(), l+1);
									}
									System.out.println("Read("+incrementTotalReads()+"): "+re.getEPC());
									TagStats stats = tags.get(re.getEPC().toHexString());
									if(stats==null){
										stats=new TagStats(rm);
										tags.put(re.getEPC().toHexString(), stats);
									}
									stats.addRead(readerNo, re.getAntenna(), re.getMux1(), re.getMux2());
								}
							}
						}catch(Exception e){
							e.printStackTrace();
							System.out.println("Error parsing message: "+msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	private QueueReader queueReader;
	private Queue<Tuple<Integer, String>> queue = new ConcurrentLinkedQueue<Tuple<Integer,String>>();
	private MeasureStats invMessageSize = MeasureStats.getStats();
	private volatile long totalReads;
	/**
	 * Synchronized on the ReadMonitor instance, the same lock that the Reset button takes when
	 * zeroing the counter.
	 */
	private synchronized long incrementTotalReads(){
		return ++totalReads;
	}
	private Map<String, Long> uniqueEpcs = new ConcurrentHashMap<String, Long>();
	private Map<String, TagStats> tags = new ConcurrentHashMap<String, TagStats>();
	
	/**
	 * One connection per configured address. The thread waits until startOp, opens or reopens the
	 * socket when needed, and then loops reading one framed message per iteration.
	 */
	private class TCPReader extends Thread{
		public static final char CHAR_TAB='\t';
		public static final char CHAR_NEW_LINE='\n';
		public static final char CHAR_CR='\r';
		public static final int BUFFER_LENGTH = 512;
		// Estado del reader. Puede estar o no activo
		private boolean shutdown=false,start=false,isInError=false,firstRun=true;
		private Socket socket;
		private BufferedInputStream in;
		String IPAddress;
		Queue<Tuple<Integer, String>> queue;
		private long lastDisconnect;
		private int readerNo;
		
		public TCPReader(final Queue<Tuple<Integer, String>> queue,int readerNo){
			this.queue=queue;
			this.readerNo = readerNo;
		}
		public void setAddress(String IPAddress) {
			this.IPAddress=IPAddress;			
		}
		/**
		 * Wakes run() if it is waiting for start to become true.
		 */
		public void startOp(){start=true;synchronized(this){notify();}}
		public void stopOp(){start=false;synchronized(this){notify();}}
		/**
		 * Only sets the flag. A thread parked in run() must also be woken through startOp, which
		 * is why the Start button calls startOp before shutdown on old readers.
		 */
		public void shutdown(){shutdown=true;synchronized(queue){queue.notify();}}
		
		/**
		 * Closes any previous socket before reconnecting. It uses a 2 s connect timeout, and a 30
		 * s read timeout makes a silent peer surface as an IOException, which leads to the error
		 * path and a reconnect.
		 */
		public void openSocket() throws IOException{
			if(socket!=null){
				try{socket.shutdownInput();}catch(Exception e){}
				try{socket.shutdownOutput();}catch(Exception e){}
				socket.close();
			}
			socket = new Socket();
			socket.setSoTimeout(30000);
			// The port is the one static value taken from the command line, so every address
			// shares it.
			socket.connect(new InetSocketAddress(IPAddress, ReadMonitor.port),2000);
			System.out.println("["+IPAddress+"] connection established.");
			log.append("["+IPAddress+"] connection established."+ReadMonitor.newline);
			in=new BufferedInputStream(socket.getInputStream());
		}
		
		public void run() {
			lastDisconnect = System.currentTimeMillis();
			while(!shutdown){
				try{
					synchronized(this){
						while(!start){
							wait();
						}
					}
					// Rechecked after waking, because shutdown() is delivered by setting the flag
					// and then calling startOp.
					if(shutdown) return;
					if(isInError || firstRun){
						openSocket();
						isInError=false;
						firstRun=false;
					}
					// Header
					String line = StreamUtil.readLine(in, "UTF-8", true, true);
					// Gives a null header read up to 20 more attempts, then one final read, before
					// treating the connection as broken.
					int counter = 20;
					while(line==null && counter-->0){
						line = StreamUtil.readLine(in, "UTF-8", true, true);
					}
					if(line==null){
						line = StreamUtil.readLine(in, "UTF-8", true, true);
						System.out.println("Header line is null. Is in error.");
						isInError = true;
					}
					int errorCounter = 0;
					boolean serveRequest = false;
					if(line==null){
						System.out.println("Line is null. Is in error.");
						isInError = true;
					}
					// Skips lines until one starting with "ADVANNET". After more than 10000
					// non-matching lines, or on end of stream, the connection is marked broken so
					// the next iteration reconnects.
					while(line!=null){
						if(line.startsWith("ADVANNET")){
							StringUtil.getLastPart(line, "/");
							serveRequest = true;
							break;
						}else if(errorCounter++>10000){
							System.out.println("["+IPAddress+"] Receiving garbage data["+line+"]. Resetting connection");
							isInError = true;
							break;
						}
						line = StreamUtil.readLine(in, "UTF-8", true, true);
						if(line==null){
							System.out.println("Line is null. Is in error.");
							isInError = true;
							break;
						}
					}
					if(!isInError && serveRequest){
						int length=-1;
						// Reads header lines up to the first empty line. Content-Length is matched
						// without regard to case, and an empty value means 0. If there is no such
						// header, length stays -1.
						while((line=StreamUtil.readLine(in, "UTF-8", true, true))!=null){
							if(line.length()==0){
								break;
							}
							String name=StringUtil.getFirstPart(line, ":");
							String content=StringUtil.getLastPart(line, ":");
							if(name.equalsIgnoreCase("content-length")){
								content=content.trim();
								length=ObjectHelper.isVoid(content)?0:Integer.parseInt(content);
							}
						}
						if(line==null){
							System.out.println("Line is null. Is in error.");
							isInError = true;
						}
						// Restarts the loop, which reconnects, instead of trying to read a body
						// after a truncated header.
						if(isInError) continue;
						// Content
						if(length>0){
							ByteArrayOutputStream body = new ByteArrayOutputStream(length>BUFFER_LENGTH?BUFFER_LENGTH:length);
							byte[] buf = new byte[BUFFER_LENGTH];
							// Leo de a 512 barras
							int remaining = length;
							// Reads exactly length bytes in reads of up to 512 bytes. For length
							// 1300, the requests are for 512, 512 and then the 276 that remain,
							// and shorter reads simply loop again. An early end of stream raises
							// EOFException, which leads to the reconnect path.
							while(remaining>0){
								int l=in.read(buf,0,remaining>BUFFER_LENGTH?BUFFER_LENGTH:remaining);
								if(l<0){
									throw new EOFException("Connection closed before end of message");
								}
								body.write(buf,0,l);
								remaining-=l;
							}
							String rspns=new String(body.toByteArray(),"UTF-8");
							System.out.println("Adding message: "+rspns);
							// Adds the message and then notifies under the queue lock, which is
							// what releases QueueReader's wait.
							queue.add(new Tuple<Integer, String>(readerNo, rspns));
							synchronized(queue){
								queue.notify();
							}
							if(!serveRequest) continue;
						}else if(length<0){
							// Without Content-length the body ends at the first empty line
							StringBuffer sb=new StringBuffer();
							// Lines are concatenated with no separator between them, and an empty
							// body is not queued. A Content-Length of 0 queues nothing.
							while((line=StreamUtil.readLine(in, "UTF-8", true, true))!=null && line.length()!=0){
								sb.append(line);
							}
							if(isInError) continue;
							if(sb.length()!=0){
								System.out.println("Adding message: "+sb.toString());
								queue.add(new Tuple<Integer, String>(readerNo, sb.toString()));
								synchronized(queue){
									queue.notify();
								}
							}
						}
						// Counts every served request, including ones with an empty body, toward
						// throughput and totalReceived.
						throughput.hit();
						totalReceived++;
					}
				}catch(IOException e){
					// A closed socket during requested shutdown is the normal exit. Any other
					// IOException marks the connection broken and waits 5 s before the loop
					// reconnects.
					if("Socket closed".equals(e.getMessage()) && shutdown){
						System.out.println("[" + IPAddress + "] connection closed");
						log.append("["+IPAddress+"] connection closed"+ReadMonitor.newline);
					}else{
						System.err.println("["+IPAddress+"] IOException receiving message: " +e.getMessage());
						log.append("["+IPAddress+"] IOException receiving message: " +e.getMessage()+ReadMonitor.newline);
						isInError = true;
						try {
							long l = 5000;
							System.out.println("["+IPAddress+"] Waiting "+l+" ms. to reconnect.");
							log.append("["+IPAddress+"] Waiting "+l+" ms. to reconnect."+ReadMonitor.newline);
							Thread.sleep(l);
						} catch (InterruptedException e1) {
							System.err.println("["+IPAddress+"] InterruptedException caught. Terminating thread.");
							log.append("["+IPAddress+"] InterruptedException caught. Terminating thread."+ReadMonitor.newline);
							// Interruption during the back-off ends the thread rather than
							// retrying.
							break;
						}
					}
				}catch(Exception e){
					System.err.println("["+IPAddress+"] Exception receiving message: " +e.getMessage());
					log.append("["+IPAddress+"] Exception receiving message: " +e.getMessage()+ReadMonitor.newline);
					isInError=true;
					try {
						long l = 5000;
						System.out.println("["+IPAddress+"] Waiting "+l+" ms. to reconnect.");
						log.append("["+IPAddress+"] Waiting "+l+" ms. to reconnect."+ReadMonitor.newline);
						Thread.sleep(l);
					} catch (InterruptedException e1) {
						System.err.println("["+IPAddress+"] InterruptedException caught. Terminating thread.");
						log.append("["+IPAddress+"] InterruptedException caught. Terminating thread."+ReadMonitor.newline);
						break;
					}
				}
			}
			System.out.println("End of TCPReader.");
			// Closes the socket that is still open when the loop ends, whether through shutdown or
			// interruption.
			if(socket!=null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	JButton decrypt,refresh,reset;
	JPanel center=new JPanel();
	JTextField addressTitle,challengeTitle,filterTitle,totalsLabel;
	JTextField address,filter;
	JTextArea challenge;
	JTextArea log;
	/**
	 * Set once from the command line in main before the GUI exists, and read by every TCPReader
	 * when it connects.
	 */
	private static int port;
	private static boolean debug;
	private static boolean verbose;
	
	/**
	 * Parses -p/--port (default 3177), -d/--debug and -v/--verbose. On an option error it prints
	 * usage and exits without opening a window.
	 */
	public static void main(String[] args){
		CLAParser parser=new CLAParser();
		parser.addIntegerOption("p","port","Host port", false,false);
		parser.addBooleanOption("d","debug","Debug",false);
		parser.addBooleanOption("v","verbose","Verbose",false);
		try{
			parser.parse(args);
			port=parser.getIntegerOptionValue("p",3177);
			debug=parser.getBooleanOptionValue("d",false);
			verbose=parser.getBooleanOptionValue("v",false);
		}catch(OptionException e){
			parser.printUsage(System.out,true);
			return;
		}
		//Schedule a job for the event dispatching thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				/**
				 * Turn off metal's use of bold fonts
				 */
				UIManager.put("swing.boldMetal",Boolean.FALSE);
				createAndShowGUI();
			}
		});
	}
	
	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event dispatching thread.
	 */
	private static void createAndShowGUI(){
		//Create and set up the window.
		JFrame frame = new JFrame("Tagworks Read Monitor Utility");
		// Closing the window ends the JVM, which also stops the non-daemon reader threads.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		//Add content to the window.
		frame.add(new ReadMonitor());
		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Builds the form, statistics area, buttons and log pane, then starts the queue consumer
	 * immediately so it is already waiting before any reader produces messages.
	 */
	public ReadMonitor(){
		super(new BorderLayout());
		center.setLayout(new BoxLayout(center,BoxLayout.Y_AXIS));
		/*
		 * Configuration
		 */
		// Address
		JPanel addressPanel=new JPanel(new BorderLayout());
		address=new JTextField();
		address.setPreferredSize(new Dimension(200, 24));
		addressTitle=new JTextField("IP address:");
		addressTitle.setEditable(false);
		addressPanel.add(addressTitle,BorderLayout.WEST);
		addressPanel.add(address,BorderLayout.CENTER);
		// Filter
		JPanel filterPanel=new JPanel(new BorderLayout());
		filter=new JTextField();
		filter.setPreferredSize(new Dimension(200, 24));
		filterTitle=new JTextField("EPC filter:");
		filterTitle.setEditable(false);
		filterPanel.add(filterTitle,BorderLayout.WEST);
		filterPanel.add(filter,BorderLayout.CENTER);

		totalsLabel=new JTextField("Totals: ");
		totalsLabel.setEditable(false);
		totalsLabel.setFont(FONT_LARGE);
		
		// Challenge
		challengeTitle=new JTextField("Statistics:");
		challengeTitle.setEditable(false);
		challengeTitle.setFont(FONT_LARGE);
		
		// Buttons
		JPanel buttonsPanel = new JPanel();
		decrypt=new JButton("Start");
		decrypt.setHorizontalAlignment(SwingConstants.LEFT);
		decrypt.addActionListener(this);
		refresh = new JButton("Refresh");
		refresh.setHorizontalAlignment(SwingConstants.LEFT);
		refresh.addActionListener(this);
		reset = new JButton("Reset reads");
		reset.setHorizontalAlignment(SwingConstants.LEFT);
		reset.addActionListener(this);
		buttonsPanel.add(decrypt);
		buttonsPanel.add(refresh);
		buttonsPanel.add(reset);
		
		// This editable text area is where Refresh writes the statistics report.
		challenge=new JTextArea(20,60);
		challenge.setMargin(new Insets(5,5,5,5));
		challenge.setEditable(true);
		challenge.setFont(FONT_MONOSPACED_LARGE);
		JScrollPane sp=new JScrollPane(challenge);

		// Packaging
		center.add(addressPanel);
		center.add(filterPanel);
		center.add(totalsLabel);
		center.add(challengeTitle);
		center.add(sp);
		center.add(buttonsPanel);
		
		// Log
		log=new JTextArea(5,20);
		log.setMargin(new Insets(5,5,5,5));
		log.setEditable(false);
		JScrollPane logScrollPane=new JScrollPane(log);
		
		// MAIN PANEL
		add(center,BorderLayout.CENTER);
		add(logScrollPane,BorderLayout.SOUTH);
		
		// Read messages thread
		queueReader = new QueueReader(this,queue);
		queueReader.start();
	}
	
	private static final String newline="\n";
	
	@Override
	public void actionPerformed(ActionEvent e){
		// Start validates every address first, so a single invalid entry aborts before the
		// existing readers are touched.
		if(e.getSource()==decrypt){
			if(ObjectHelper.isVoid(address.getText())){
				log.append("Define Address"+ReadMonitor.newline);
				return;
			}
			List<String> addresses = StringUtil.toList(address.getText(), ",");
			for(String address : addresses){
				if(!NetworkUtil.isValidAddress(address)){
					log.append("Invalid Address "+address+""+ReadMonitor.newline);
					return;
				}
			}
			// startOp before shutdown wakes readers parked in their wait, so they see the shutdown
			// flag and return.
			for(TCPReader r : readers){
				r.startOp();
				r.shutdown();
			}
			readers.clear();
			if(timer!=null){
				timer.cancel();
			}
			// Reader numbers are 1, 2, … in list order. The number goes into each queued message
			// and becomes the reader coordinate passed to addRead.
			int counter = 1;
			for(String address : addresses){
				TCPReader r = new TCPReader(queue,counter);
				r.setAddress(address);
				r.start();
				readers.add(r);
				log.append("Connecting to "+address+" (reader no. "+counter+") ..."+ReadMonitor.newline);
				r.startOp();
				counter++;
			}
			// A daemon timer updates the totals line every second after a 5 s delay. Any previous
			// timer was cancelled above so that only one keeps running.
			timer= new Timer(true);
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					totalsLabel.setText("Totals: UNIQUE TAGS: "+tags.size()+" TOTAL READS: "+totalReads);
				}
			}, 5000, 1000);
		}else if(e.getSource()==reset){
			challenge.setText("");
			tags.clear();
			synchronized(this){
				totalReads = 0;
			}
		}else if(e.getSource()==refresh){
			// An empty filter shows every EPC. An invalid regex is reported in the log and leaves
			// the report unchanged.
			Pattern p = null;
			if(ObjectHelper.isNotVoid(filter.getText())){
				try{
					p = Pattern.compile(filter.getText());
				}catch(PatternSyntaxException ex){
					log.append("Invalid filter: "+ex.getDescription()+ReadMonitor.newline);
					return;
				}
			}
			StringBuilder sb = new StringBuilder();
			int found = 0;
			// Each matched line is the EPC followed by its TagStats text, for example "EPC,Total
			// reads:3,{[1,1,0,0]=3}". The summary is repeated above and below the list.
			for(String epc : tags.keySet()){
				if(p!=null){
					if(!RegexpUtil.matches(epc, p)){
						continue;
					}
				}
				found++;
				sb.append(epc+",");
				sb.append(tags.get(epc)).append('\n'); 
			}
			StringBuilder header=new StringBuilder();
			header.append("UNIQUE TAGS: "+tags.size()+" TOTAL READS: "+totalReads+" MATCHED ENTRIES: "+found).append('\n');
			header.append("**************************************************************************************").append('\n');
			header.append('\n');
			header.append(sb);
			header.append("**************************************************************************************").append('\n');
			header.append("UNIQUE TAGS: "+tags.size()+" TOTAL READS: "+totalReads+" MATCHED ENTRIES: "+found).append('\n');
			challenge.setText(header.toString());
		}
	}
	
	private Timer timer;

	/** Returns an ImageIcon, or null if the path was invalid. */
	protected static ImageIcon createImageIcon(String path){
		URL imgURL=ReadMonitor.class.getResource(path);
		if(imgURL!=null){
			return new ImageIcon(imgURL);
		}else{
			System.err.println("Couldn't find file: "+path);
			return null;
		}
	}
	
}
