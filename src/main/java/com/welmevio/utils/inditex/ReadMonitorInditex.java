/*
 * Runs a Swing monitor that connects over TCP to one or more tag readers, collects the EPC reads
 * they send and shows per-tag counts and fitting-room or track classifications. Each address typed
 * into the GUI gets a TCPReader thread that frames messages and pushes (readerNo, body) tuples
 * onto a shared ConcurrentLinkedQueue, notifying on the queue's monitor. A single QueueReader
 * thread, started by the constructor, waits on that monitor and parses each body. For inventory
 * messages it updates the shared tag statistics, the expiring EPC cache and the classifiers.
 * Refresh renders that state as text, Reset clears it and Config edits the static settings as
 * JSON. main sets port, debug and verbose before the GUI is built, and the static initializer
 * fills the antenna table before any instance exists.
 */
package com.welmevio.utils.inditex;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.Tuple;
import com.welmevio.util.collections.Z0ValueLessExpireCache;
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
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.ihg.framework.message.Message;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class ReadMonitorInditex extends JPanel implements ActionListener {

	private static final String VERSION = "1.3";

	/** The encoding used to read the reader messages */
	private static final String INTERNAL_ENCODING = "UTF-8";

	/** The default fitting room tags filter */ 
	private static final String DEF_FITTING_TAGS = "a";
	/** The default tracks tags filter */ 
	private static final String DEF_TRACK_TAGS = "b";

	/** The fitting room tags filter */ 
	static String FITTING_TAGS = DEF_FITTING_TAGS;
	/** The tracks tags filter */ 
	static String TRACK_TAGS = DEF_TRACK_TAGS;

    static Font FONT_REGULAR = new Font("Dialog.plain", Font.PLAIN, 12);
    static Font FONT_LARGE = new Font("Dialog.plain", Font.PLAIN, 16);
    static Font FONT_MONOSPACED_REGULAR = new Font("monospaced", Font.PLAIN, 12);
    static Font FONT_MONOSPACED_LARGE = new Font("monospaced", Font.PLAIN, 16);
	
	/** The reader port number. */
	static int PORT_NUMBER = 1;
	/** The mux1 port number. */
	static int MUX1_NUMBER = 4;
	/** The mux2 port number. */
	static int MUX2_NUMBER = 4;
	/** The EPC time to live. After that time in secs. read epcs will be discarded. */
	static int EPC_TTL_SECS = 60*3; // 3 min. by default
	/** Print the reads per antenna */
	static boolean PRINT_READS = false;
	/** Print the state given by all classifiers */
	static boolean PRINT_ALL_CLASSIFIERS = false;
	/** Should we generate statistics */ 
	static boolean DO_STATISTICS;

	/** The map of all the antennas */
	static final Map<Integer, Antenna>  ANTENNAS = new HashMap<Integer, Antenna>();
	static {
		//Generate all antennas for all possible readers
		String tmp = System.getProperty("com.welmevio.ReadMonitor.PortNumber", "1");
		// Each property is parsed with Integer.parseInt or Boolean.parseBoolean, so a non-numeric
		// integer property throws during class initialization and the class cannot load. A
		// non-"true" boolean value simply reads as false.
		PORT_NUMBER = Integer.parseInt(tmp);
		tmp = System.getProperty("com.welmevio.ReadMonitor.Mux1Number", "4");
		MUX1_NUMBER = Integer.parseInt(tmp);
		tmp = System.getProperty("com.welmevio.ReadMonitor.Mux2Number", "4");
		MUX2_NUMBER = Integer.parseInt(tmp);
		tmp = System.getProperty("com.welmevio.ReadMonitor.EPCTTLSecs", ""+EPC_TTL_SECS);
		EPC_TTL_SECS = Integer.parseInt(tmp);
		
		tmp = System.getProperty("com.welmevio.ReadMonitor.PrintReads", "false");
		PRINT_READS = Boolean.parseBoolean(tmp);

		tmp = System.getProperty("com.welmevio.ReadMonitor.PrintClassifiers", "false");
		PRINT_ALL_CLASSIFIERS = Boolean.parseBoolean(tmp);

		
		// Reader numbers stop at 15 because getAntennaKey packs the reader into the low 4 bits.
		// Ports start at 1, while both mux levels start at 0, the unmultiplexed port. With the
		// defaults (1 port, 4 and 4 mux) this creates 15*1*5*5 = 375 Antenna objects.
		for (int reader = 1; reader <= 15; reader++) {
			for (int i=1; i <= PORT_NUMBER; i++) {
				//Take into account the fixed port (no mux)
				for (int j=0; j <= MUX1_NUMBER; j++) {
					//Take into account the fixed port (no mux)
					for (int k=0; k <= MUX2_NUMBER; k++) {
						// The key built here is the only way these Antenna instances are found
						// again. TagStats relies on getting back the very same object, because
						// Antenna does not override equals or hashCode.
						ANTENNAS.put(getAntennaKey(reader,i,j,k), new Antenna(reader,i,j,k));
					}
				}
			}
		}
	}

	private final static String newline = "\n";
	private static int port;

	private static boolean debug;
	private static boolean verbose;

	private ThroughputX throughput = ThroughputX.getThroughput(30000);
	private long totalReceived = 0;
	/**
	 * Rebuilt on every Start. Its position plus one matches the readerNo each TCPReader was given,
	 * and TagStats.toString uses its size as the reader count.
	 */
	private List<TCPReader> readers = new ArrayList<TCPReader>();

	private QueueReader queueReader;
	/**
	 * Shared between all TCPReader producers and the single QueueReader consumer. Producers add
	 * first and then notify while holding the queue's monitor, and the consumer checks isEmpty
	 * under that same monitor, so a wake-up cannot be missed.
	 */
	private Queue<Tuple<Integer, String>> queue = new ConcurrentLinkedQueue<Tuple<Integer, String>>();
	private MeasureStats invMessageSize = MeasureStats.getStats();
	
	/**
	 * Written by the QueueReader through incrementTotalReads and zeroed by Reset, both under this
	 * object's monitor. It is volatile so the timer and Refresh can read it without locking.
	 */
	private volatile long totalReads;
	private synchronized long incrementTotalReads() {
		return ++totalReads;
	}
	
	/**
	 * Counts reads per EPC hex string across the whole run. Reset leaves this map untouched,
	 * unlike tags and epcCache.
	 */
	private Map<String, Long> uniqueEpcs = new ConcurrentHashMap<String, Long>();
	/**
	 * Keyed by EPC hex string. An entry is created on the first read of a tag and never removed
	 * except by Reset, so expired tags stay here and appear in the PRINT_READS report.
	 */
	private Map<String, TagStats> tags = new ConcurrentHashMap<String, TagStats>();
	/**
	 * The TTL is taken from EPC_TTL_SECS when the panel is built. A later change to EPC_TTL_SECS
	 * through the config dialog does not alter this cache's expiry.
	 */
	private Z0ValueLessExpireCache<String> epcCache = new Z0ValueLessExpireCache<String>(1024, TimeUnit.SECONDS.toNanos(EPC_TTL_SECS));
	private FittingMultiClassifier classifier = new FittingMultiClassifier();
	/**
	 * Its read and power weights are replaced through setWeights whenever a JSON configuration is
	 * applied.
	 */
	private LocationClassifier locationClassifier = new LocationClassifier(false,1,1);

	//Components
	JButton decrypt;
	JButton refresh;
	JButton reset;
	JButton config;
	JPanel center;
	JTextField addressTitle;
	JTextField challengeTitle;
	JTextField filterTitle;
	JTextField totalsLabel;
	JTextField address;
	JTextField filter;
	JTextArea challenge;
	JTextArea log;

	private String jsonConf;

	private Timer timer;
	
	
	/**
	 * Both weights are changed only by parseJSONConf, which clamps them into [0.01, 1.0] before
	 * passing them to locationClassifier.
	 */
	private double readWeight = 1.0;
	private double powerWeight = 1.0;


	/**
	 * Registers the classifiers in the order location, counter, counter-average, then lays out the
	 * panel. It starts the QueueReader last; that thread just blocks until the first reader
	 * delivers something.
	 */
	public ReadMonitorInditex() {
		super(new BorderLayout());

		//Add all our classifiers
		classifier.add(locationClassifier);
		classifier.add(new CounterClassifier(false));
		classifier.add(new CounterAverageClassifier(false));

		//Center panel with all our stuff
		center = new JPanel();
		center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

		JPanel addressPanel = new JPanel(new BorderLayout());
		address = new JTextField();
		address.setPreferredSize(new Dimension(200, 24));
		addressTitle = new JTextField("IP address:");
		addressTitle.setEditable(false);
		addressPanel.add(addressTitle, BorderLayout.WEST);
		addressPanel.add(address, BorderLayout.CENTER);

		JPanel filterPanel = new JPanel(new BorderLayout());
		filter = new JTextField();
		filter.setPreferredSize(new Dimension(200, 24));
		filterTitle = new JTextField("EPC filter:");
		filterTitle.setEditable(false);
		filterPanel.add(filterTitle, BorderLayout.WEST);
		filterPanel.add(filter, BorderLayout.CENTER);

		totalsLabel = new JTextField("Totals: ");
		totalsLabel.setEditable(false);
		totalsLabel.setFont(FONT_LARGE);
		
		challengeTitle = new JTextField("Statistics:");
		challengeTitle.setEditable(false);
		challengeTitle.setFont(FONT_LARGE);

		JPanel buttonsPanel = new JPanel();
		decrypt = new JButton("Start");
		decrypt.setHorizontalAlignment(SwingConstants.LEFT);
		decrypt.addActionListener(this);

		refresh = new JButton("Refresh");
		refresh.setHorizontalAlignment(SwingConstants.LEFT);
		refresh.addActionListener(this);

		reset = new JButton("Reset reads");
		reset.setHorizontalAlignment(SwingConstants.LEFT);
		reset.addActionListener(this);

		config = new JButton("Config...");
		config.setHorizontalAlignment(SwingConstants.LEFT);
		config.addActionListener(this);

		buttonsPanel.add(decrypt);
		buttonsPanel.add(refresh);
		buttonsPanel.add(reset);
		buttonsPanel.add(config);

		challenge = new JTextArea(20, 60);
		challenge.setMargin(new Insets(5,5,5,5));
		// Editable so the rendered report can be selected or annotated. Every Refresh overwrites
		// it completely, and printStats appends to it.
		challenge.setEditable(true);
		challenge.setFont(FONT_MONOSPACED_LARGE);
		JScrollPane sp = new JScrollPane(challenge);
		
		center.add(addressPanel);
		center.add(filterPanel);
		center.add(totalsLabel);
		center.add(challengeTitle);
		center.add(sp);
		center.add(buttonsPanel);

		log = new JTextArea(5, 20);
		log.setMargin(new Insets(5,5,5,5));
		log.setEditable(false);
		JScrollPane logScrollPane = new JScrollPane(log);
		
		//Add all panels to our main panel
		add(center, BorderLayout.CENTER);
		add(logScrollPane, BorderLayout.SOUTH);

		//Start the message reader
		queueReader = new QueueReader(this, queue);
		// The consumer thread is never stopped. It lives for the life of the panel and keeps
		// serving every later set of readers through the same queue.
		queueReader.start();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Start button. Every address is validated before any existing reader is touched, so a
		// mistyped list leaves the current connections running.
		if (e.getSource() == decrypt) {
			if (ObjectHelper.isVoid(address.getText())) {
				log.append("Define Address\n");
				return;
			}
			List<String> addresses = StringUtil.toList(address.getText(), ",");
			for (String address : addresses) {
				if (!NetworkUtil.isValidAddress(address)) {
					log.append("Invalid Address " + address + "" + newline);
					return;
				}
			}
			// startOp is called before shutdown so a reader blocked waiting for its start flag
			// wakes up and sees the shutdown flag. shutdown alone only notifies the queue monitor.
			for (TCPReader r : readers) {
				r.startOp();
				r.shutdown();
			}
			readers.clear();
			if (timer != null) {
				timer.cancel();
			}
			// The counter becomes the reader number used in antenna keys and the PRINT_READS
			// column headers. It therefore depends on the order of the addresses.
			int counter = 1;
			for (String address : addresses) {
				final TCPReader r = new TCPReader(queue,counter++);
				r.setAddress(address);
				r.start();
				readers.add(r);
				log.append("Connecting to " + address + "..." + newline);
				r.startOp();
			}
			// A daemon timer, so it never keeps the JVM alive. It refreshes the totals label every
			// second after a 5-second delay, and the previous timer is cancelled above before this
			// one is created.
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					totalsLabel.setText("Totals: UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads);
				}
			}, 5000,1000);
		}
		else if (e.getSource() == config) {
			//Show a modal dialog to change the settings
			try {
				JPanel p = new JPanel();
				p.setLayout(new BorderLayout());
				JTextField t = new JTextField("JSON conf");
				t.setEditable(false);
				JTextArea t2 = new JTextArea(5,80);
				t2.setLineWrap(true);
				t2.setText(getJSONConf());
				
				t2.setEditable(true);
				t2.setMargin(new Insets(5,5,5,5));
				t2.setEditable(true);
				t2.setFont(FONT_MONOSPACED_LARGE);
				
				JScrollPane scrollable = new JScrollPane(t2);
				p.add(t,BorderLayout.NORTH);
				p.add(scrollable,BorderLayout.SOUTH);

				new ImageIcon("com/welmevio/utils/inditex/json-logo.png");
				Object[] options = {"Apply", "Cancel"};
				// The dialog is shown again until the text parses or the user cancels. A parse
				// failure only changes the caption, and the settings already in force stay as they
				// were.
				while (true) {
					int value = JOptionPane.showOptionDialog(this,p,"Change setti"
							+ "ngs",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[1]);

					if (value == JOptionPane.OK_OPTION) {
						String conf = t2.getText();
						try {
							// Applying a configuration changes static fields, so the new values
							// affect every instance and every later Refresh.
							parseJSONConf(conf);
							break;
						}
						catch (Exception e2) {
							e2.printStackTrace();
							t.setText("JSON conf (invalid syntax)");
						}
					}
					else { //Cancel
						break;
					}
				}

			}
			catch (Exception e2) {
				log.append("Error loading PKCS8 key: " + e2.getMessage() + newline);
			}
		}
		else if (e.getSource() == reset) {
			// Clears the per-tag counts, the expiry cache, the classifier state and the read total
			// together, so the report and the classifiers start from the same empty point.
			challenge.setText("");
			tags.clear();
			epcCache.clear();
			classifier.clear();
			synchronized (this) {
				totalReads = 0;
			}
		}
		else if (e.getSource() == refresh) {
			//Filter on tags prefixes
			Pattern p = null;
			// An empty filter means no filtering. An invalid regular expression aborts the refresh
			// with a log line and leaves the previous report on screen.
			if (ObjectHelper.isNotVoid(filter.getText())) {
				try {
					p = Pattern.compile(filter.getText());
				}
				catch (PatternSyntaxException ex) {
					log.append("Invalid filter: " + ex.getDescription() + newline);
					return;
				}
			}
			
			// Only one report mode is used: PRINT_READS wins over PRINT_ALL_CLASSIFIERS, and the
			// grouped classification report is the fallback.
			if (PRINT_READS) {
				StringBuilder sb = new StringBuilder();
				int found = 0;
				sb.append("epc,total,");
				int i = 1;
				// The headers are fixed: 16 columns per reader, for reader 1 to reader 4 only. A
				// fifth reader still adds values to each row but gets no header columns.
				for (TCPReader reader : readers) {
					//Antennas headers
					if (i == 1) {
						sb.append("1111,1112,1113,1114,1121,1122,1123,1124,1131,1132,1133,1134,1141,1142,1143,1144");
					}
					else if (i == 2){
						sb.append(",2111,2112,2113,2114,2121,2122,2123,2124,2131,2132,2133,2134,2141,2142,2143,2144");
					}
					else if (i == 3){
						sb.append(",3111,3112,3113,3114,3121,3122,3123,3124,3131,3132,3133,3134,3141,3142,3143,3144");
					}
					else if (i == 4){
						sb.append(",4111,4112,4113,4114,4121,4122,4123,4124,4131,4132,4133,4134,4141,4142,4143,4144");
					}
					i++;
				}
				sb.append('\n');
				// Reads come from tags rather than epcCache, so this mode also lists tags whose
				// cache entry has expired. Each row is the EPC followed by TagStats.toString.
				for (String epc : tags.keySet()) {

					if ((p != null) && !RegexpUtil.matches(epc, p)) {
						continue;	
					}
					found++;
					
					sb.append(epc+",");
					sb.append(tags.get(epc)).append('\n');
				}
				StringBuilder header = new StringBuilder();
				header.append("UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads + " MATCHED ENTRIES: "+found).append('\n');
				header.append("**************************************************************************************").append('\n');
				header.append('\n');
				header.append(sb);
				header.append("**************************************************************************************").append('\n');
				header.append("UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads + " MATCHED ENTRIES: "+found).append('\n');
				challenge.setText(header.toString());
			}
			else if (PRINT_ALL_CLASSIFIERS) {
				StringBuilder sb = new StringBuilder();
				int found = 0;
				sb.append("EPC,");
				for (FittingClassifier fc : classifier.getClassifiers()) {
					sb.append(fc.getName()+",");
				}
				sb.append('\n');
				// The cache iterator may yield entries that contains no longer accepts. Such
				// entries are skipped here and are not counted as matched.
				for (Iterator<String> iterator = epcCache.iterator(); iterator.hasNext();) {
					String epc = iterator.next();
					if ((p != null) && !RegexpUtil.matches(epc, p)) {
						continue;	
					}
					if (epcCache.contains(epc)) {
						found++;
						
						sb.append(epc+",");
						for (FittingClassifier fc : classifier.getClassifiers()) {
							sb.append(fc.isInFittingRoom(epc)+",");
						}
						sb.append('\n');
					}
				}
				StringBuilder header = new StringBuilder();
				header.append("UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads + " MATCHED ENTRIES: "+found).append('\n');
				header.append("**************************************************************************************").append('\n');
				header.append('\n');
				header.append(sb);
				header.append("**************************************************************************************").append('\n');
				header.append("UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads + " MATCHED ENTRIES: "+found).append('\n');
				challenge.setText(header.toString());
			}
			else {
				StringBuilder sb = new StringBuilder();
				int found = 0;
				
				Set<String> fittings = new HashSet<>();
				Set<String> tracks = new HashSet<>();
				Set<String> others = new HashSet<>();
				// EPCs that pass the filter but have expired are dropped from every classifier, so
				// the classifiers drift back to only the tags seen within the TTL.
				for (Iterator<String> iterator = epcCache.iterator(); iterator.hasNext();) {
					String epc = iterator.next();
					if ((p != null) && !RegexpUtil.matches(epc, p)) {
						continue;	
					}
					//Expired from the cache, evict from the classifiers and 
					//continue
					if (!epcCache.contains(epc)) {
						classifier.clear(epc);
						continue;
					}

					// Only the first classifier returned by getClassifiers decides the grouping.
					// States other than IN_FITTING and IN_CORRIDOR end up in the unclassified
					// group.
					found++;

					//Organize by the state given by the first classifier
					FittingClassifier.State state = classifier.getClassifiers().iterator().next().isInFittingRoom(epc);
					if (state == FittingClassifier.State.IN_FITTING) {
						fittings.add(epc);
					}
					else if (state == FittingClassifier.State.IN_CORRIDOR) {
						tracks.add(epc);
					}
					else {
						others.add(epc);
					}
				}
				
				//Properly report it
				sb.append("Classifier: "+classifier.getClassifiers().iterator().next().getName()).append('\n').append('\n');
				sb.append("FITTING ROOMS").append('\n');
				for (String epc : fittings) {
					sb.append(epc).append('\n');
				}
				sb.append("TRACKS").append('\n');
				for (String epc : tracks) {
					sb.append(epc).append('\n');
				}
				// The UNCLASSIFIED heading appears only when something landed there, while the
				// FITTING ROOMS and TRACKS headings are always printed, even when empty.
				if (others.size() > 0) {
					sb.append("UNCLASSIFIED").append('\n');
					for (String epc : others) {
						sb.append(epc).append('\n');
					}
				}
					
				StringBuilder header = new StringBuilder();
				header.append("UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads + " MATCHED ENTRIES: "+found).append('\n');
				header.append("**************************************************************************************").append('\n');
				header.append('\n');
				header.append(sb);
				header.append("**************************************************************************************").append('\n');
				header.append("UNIQUE TAGS: " + tags.size() + " TOTAL READS: " + totalReads + " MATCHED ENTRIES: "+found).append('\n');
				challenge.setText(header.toString());
				
				//Generate some stats if required
				if (DO_STATISTICS) {
					// Statistics are produced only in the grouped mode, because they need its
					// split into tracks and fittings. Unclassified tags are not passed in.
					printStats(tracks,fittings);
				}
			}

		}
	}

	/** 
	 * Generates some basic statistics
	 */
	private void printStats(Collection<String> tracks, Collection<String> fittings) {

		//EPCs starting with FITTING_TAGS belong to fitting rooms, those starting with TRACK_TAGS to tracks
		int totalRacks = 0;
		// Tracks count as positives and fittings as negatives. Ground truth comes from the EPC
		// prefix, compared case-insensitively, and an EPC matching neither prefix is counted
		// nowhere.
		int totalFitts = 0;
		int tp = 0;
		int fp = 0;
		int tn = 0;
		int fn = 0;
		// A tag classified as a track is checked against TRACK_TAGS first. If the two prefixes
		// overlap, the track prefix wins in this loop and the fitting prefix wins in the next.
		for (String epc : tracks) {
			//We classified them as tracks, so if they are a rack its a TP, if belongs to a fitting its a FP.
			//in other case some impossible situation happened.
			if (epc.toUpperCase().startsWith(TRACK_TAGS.toUpperCase())) {
				tp++;
				totalRacks++;
			}
			else if (epc.toUpperCase().startsWith(FITTING_TAGS.toUpperCase())) {
				fp++;
				totalFitts++;
			}
		}
		for (String epc : fittings) {
			//We classified them as fittings, so if they are a rack its a FN, if belongs to a fitting its a TN.
			//in other case some impossible situation happened.
			if (epc.toUpperCase().startsWith(FITTING_TAGS.toUpperCase())) {
				tn++;
				totalFitts++;
			}
			else if (epc.toUpperCase().startsWith(TRACK_TAGS.toUpperCase())) {
				totalRacks++;
				fn++;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("TP (True Positives)  tags correctamente clasificados como positivos (racks OK):                       " + tp).append('\n');
		sb.append("FP (False Positives) tags incorrectamente clasificados como positivos (racks NOOK):                   " + fp).append('\n');
		sb.append("TN (True Negatives)  tags correctamente clasificados como negativos (fittings OK):                    " + tn).append('\n');
		sb.append("FN (False Negatives) tags incorrectamente clasificados como negativos (fittings NOOK):                " + fn).append('\n');
		sb.append('\n');
		// With the default prefixes, tracks {b1,b2,a1} and fittings {a2,b3} give tp=2, fp=1, tn=1
		// and fn=1. That makes precision 2/3 and recall 2/3, both printed as 66.67. Division is
		// done in double, so a zero denominator gives NaN instead of an exception.
		double precision = (double)tp/(double)(tp+fp);
		double recall = (double)tp/(double)(tp+fn);
		sb.append("Precision=TP/(TP+FP) porcentaje de los clasificados como positivo que es correcto:                    " + MathUtil.roundTwoDecimalsToString((precision*100))).append('\n');
		sb.append("Recall=TP/(TP+FN)    porcentaje de todos los positivos que ha sido correctamente detectado como tal:  " + MathUtil.roundTwoDecimalsToString((recall*100))).append('\n');
		sb.append('\n');
		// The factor 200 rather than 2 turns the F measure into a percentage. In the example
		// above, 200*(2/3)*(2/3)/(4/3) is printed as 66.67.
		sb.append("F=2*(Precision*Recall)/(Precision + Recall):                                                          " + MathUtil.roundTwoDecimalsToString(((200.0*precision*recall)/(precision+recall)))).append('\n');
		challenge.setText(challenge.getText() + '\n' + sb.toString());
	}

	/**
	 * Blank text resets every setting to its default. Text that JSONUtil parses to null leaves
	 * everything unchanged. Any other non-object value throws InvalidFormatException, which the
	 * config dialog catches to show the invalid-syntax caption.
	 */
	private void parseJSONConf(String jsonConf) {

		Map m = null;

		if (ObjectHelper.isNotVoid(jsonConf)) {
			Object o = JSONUtil.fromJSON(jsonConf);
			if (o == null) {
				return;
			}
			if (!(o instanceof Map)) {
				throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
			}
			m = (Map)o;
		}
		else {
			m = new HashMap();
		}

		//Extract all variables and use defaults if not found
		debug = ObjectHelper.getBoolean("debug", m, false);
		// These values change the loops in TagStats.toString but not the ANTENNAS table, which was
		// filled once from system properties when the class was loaded.
		PORT_NUMBER = ObjectHelper.getInt("PORT_NUMBER", m, 1);
		MUX1_NUMBER = ObjectHelper.getInt("MUX1_NUMBER", m, 4);
		MUX2_NUMBER = ObjectHelper.getInt("MUX2_NUMBER", m, 4);
		EPC_TTL_SECS = ObjectHelper.getInt("EPC_TTL_SECS", m, 60*3);
		PRINT_READS = ObjectHelper.getBoolean("PRINT_READS",m,false);
		PRINT_ALL_CLASSIFIERS = ObjectHelper.getBoolean("PRINT_ALL_CLASSIFIERS",m,false);
		DO_STATISTICS = ObjectHelper.getBoolean("DO_STATISTICS",m,false);
		FITTING_TAGS = ObjectHelper.getString("FITTING_TAGS", m, DEF_FITTING_TAGS);
		TRACK_TAGS = ObjectHelper.getString("TRACK_TAGS", m, DEF_TRACK_TAGS);
		
		readWeight = ObjectHelper.getDouble("readWeight", m, 1.0);
		powerWeight = ObjectHelper.getDouble("powerWeight", m, 1.0);
				
		//Secure bounds
		readWeight = MathUtil.limit(readWeight, 0.01, 1.0);
		powerWeight = MathUtil.limit(powerWeight, 0.01, 1.0);
		// Clamping happens before the classifier sees the values: a configured readWeight of 5
		// becomes 1.0 and 0 becomes 0.01.
		locationClassifier.setWeights(readWeight, powerWeight);
	}

	/**
	 * Produces the text the config dialog starts from. A LinkedHashMap keeps the keys in this
	 * order. At most one print flag is written, matching the precedence in Refresh, so applying
	 * the text unchanged turns the other flag off.
	 */
	private String getJSONConf() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("debug",debug);
		m.put("readWeight", readWeight);
		m.put("powerWeight", powerWeight);
		m.put("PORT_NUMBER", PORT_NUMBER);
		m.put("MUX1_NUMBER",MUX1_NUMBER);
		m.put("MUX2_NUMBER",MUX2_NUMBER);
		m.put("EPC_TTL_SECS",EPC_TTL_SECS);
		m.put("DO_STATISTICS",DO_STATISTICS);
		m.put("FITTING_TAGS",FITTING_TAGS);
		m.put("TRACK_TAGS",TRACK_TAGS);
		if (PRINT_READS) {
			m.put("PRINT_READS",true);
		}
		else if (PRINT_ALL_CLASSIFIERS) {
			m.put("PRINT_ALL_CLASSIFIERS",true);
		}
		return JSONUtil.toJSON(m);
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	protected static ImageIcon createImageIcon(String path) {
		// The path is resolved relative to this class's package unless it starts with a slash. A
		// missing resource prints a message and returns null instead of throwing.
		URL imgURL = ReadMonitorInditex.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/** The inner class that reads messages from the queue */
	private class QueueReader extends Thread {

		/**
		 * The same queue object the TCPReaders fill. Its monitor is used both for waiting here and
		 * for their notify calls.
		 */
		Queue<Tuple<Integer, String>> queue;
		private ReadMonitorInditex rm;

		//CTOR
		public QueueReader(ReadMonitorInditex rm, Queue<Tuple<Integer,String>> queue) {
			this.queue = queue;
			this.rm = rm;
		}

		/**
		 * Timestamp of the last debug throughput line, used to print at most one such line per
		 * 60000 ms.
		 */
		long lastStats = 0;
		private TagDataX data = new DefaultTagDataX();
		@Override
		public void run() {
			// The loop never ends. The outer catch keeps the thread alive after any exception,
			// including an interrupt while waiting.
			while (true) {
				try {
					// Waiting happens only while the queue is empty, and the check is repeated
					// after each wake-up. Polling then runs outside the monitor, since
					// ConcurrentLinkedQueue handles concurrent access itself.
					synchronized (queue) {
						while (queue.isEmpty()) {
							queue.wait();
						}
					}
					Tuple<Integer, String> item = null;
					// Drains everything available before waiting again, so several notifications
					// that arrive during processing do not pile up.
					while ((item = queue.poll()) != null) {
						//A message is ready
						String msg = item.getB();
						int readerNo = item.getA();
						if (debug) {
							if ((System.currentTimeMillis()-lastStats) > 60000) {
								System.out.println(System.currentTimeMillis() + " received message["+totalReceived+"]: "+msg.length()+" bytes length. " +
										"Throughput: " + MathUtil.roundTwoDecimals(throughput.getThroughput()) + " msg/s");
								lastStats = System.currentTimeMillis();
							}
						}
						//Yell it out!
						if (verbose) {
							System.out.println(msg);
						}
						//Parse it and spit it out
						try {
							// The body is re-encoded as UTF-8, the same encoding TCPReader used to
							// decode it, so MessageUtil parses the original bytes.
							BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(msg.getBytes("UTF-8")));
							Message m = MessageUtil.parseMessage(in, true, true);
							// Anything that is not an InventoryMessage is parsed and then ignored.
							// Only inventory messages feed the statistics and the message-size
							// measure.
							if (m instanceof InventoryMessage) {
								invMessageSize.addMeasure(msg.length());
								InventoryMessage im = (InventoryMessage)m;
								InventoryX inv = im.getInventoryX();
								for (TagDataX re : inv.getItems()) {
									// Counts reads per EPC. The first sighting stores 1 and each
									// later one stores the previous count plus one.
									Long l = uniqueEpcs.get(re.getEPC().toHexString());
									if (l == null) {
										uniqueEpcs.put(re.getEPC().toHexString(), 1L);
									}
									else {
										uniqueEpcs.put(re.getEPC().toHexString(), l+1);
									}
									System.out.println("Read(" + incrementTotalReads() + "): " + re.getEPC());
									// For each tag item the order is: count the read, find or
									// create its TagStats, record the read against its (reader,
									// antenna, mux1, mux2) combination, refresh its last-seen time
									// in epcCache, then feed the classifiers.
									TagStats stats = tags.get(re.getEPC().toHexString());
									if (stats == null) {
										stats = new TagStats(rm);
										tags.put(re.getEPC().toHexString(), stats);
									}
									//Count the read per reader and antenna
									stats.addRead(readerNo, re.getAntenna(), re.getMux1(), re.getMux2());
									//Update our cache with last seen
									epcCache.add(re.getEPC().toHexString());

									//Update our classifiers
									classifier.update(re);
								}
							}
						}
						catch (Exception e) {
							// A bad message is logged with its text and skipped. The rest of the
							// drained batch is still processed.
							e.printStackTrace();
							System.out.println("Error parsing message: " + msg);
						}
					} // end of while ((item = queue.poll())
				}
				catch (Exception e) {
					// Catches failures outside a single message, such as an interrupted wait, and
					// goes back to waiting.
					e.printStackTrace();
				}
			} // End of while
		}
	}

	/** The inner class that receives messages from the readers */
	private class TCPReader extends Thread {

		/** Constants */
		public static final char CHAR_TAB = '\t';
		public static final char CHAR_NEW_LINE = '\n';
		public static final char CHAR_CR = '\r';
		/**
		 * Upper bound in bytes for each socket read of a Content-length body.
		 */
		public static final int BUFFER_LENGTH = 512;

		/** Internal state of the reader */
		private boolean shutdown = false;
		/**
		 * Set by startOp and cleared by stopOp. run blocks on this object's monitor while it is
		 * false.
		 */
		private boolean start = false;
		/**
		 * Set after any read or framing failure, so the next pass through the main loop reopens
		 * the socket before reading.
		 */
		private boolean isInError;
		/**
		 * Makes the first pass open the connection even though no error has happened yet.
		 */
		private boolean firstRun = true;
		private Socket socket;
		private BufferedInputStream in;

		String IPAddress;
		Queue<Tuple<Integer,String>> queue;

		private long lastDisconnect;
		
		/** The reader number */ 
		private int readerNo;

		//CTOR
		public TCPReader(Queue<Tuple<Integer, String>> queue, int readerNo) {
			// readerNo is attached to every queued message so reads can be matched to this
			// reader's antennas.
			this.queue = queue;
			this.readerNo = readerNo;
		}

		public void setAddress(String IPAddress) {
			this.IPAddress = IPAddress;
		}

		/**
		 * The flag is set before notify, and run re-checks it under the same monitor, so a start
		 * that comes before the thread waits is not lost.
		 */
		public void startOp() {
			start = true;
			synchronized (this) {
				this.notify();
			}
		}

		public void stopOp() {
			start = false;
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Only sets the flag that run checks. A thread blocked in a socket read sees it once that
		 * read returns or times out.
		 */
		public void shutdown() {
			shutdown = true;
			synchronized (queue) {
				queue.notify();
			}
		}

		/**
		 * Any previous socket is half-closed in both directions, ignoring errors, and then closed
		 * before a new one is created, so a reconnect never leaks the old connection.
		 */
		public void openSocket() throws IOException {
			if (socket != null) {
				try {
					socket.shutdownInput();
				} catch (Exception e) {
				}
				try {
					socket.shutdownOutput();
				} catch (Exception e) {
				}
				socket.close();
			}
			//Set the address and port number
			socket = new Socket();
			// A read that waits 30 s with no data throws an IOException, which the handler in run
			// treats as an error: it waits 5 s and reconnects.
			socket.setSoTimeout(30000); // 30 secs. of inactivity
			// Every reader uses the same static port taken from the command line. The connection
			// attempt gives up after 2000 ms.
			socket.connect(new InetSocketAddress(IPAddress,port), 2000);

			System.out.println("["+IPAddress+"] connection established.");
			log.append("["+IPAddress+"] connection established." + newline);
			in = new BufferedInputStream(socket.getInputStream());
		}

		@Override
		public void run() {
			// lastDisconnect is set here and never read in this code.
			lastDisconnect = System.currentTimeMillis();
			while (!shutdown) {
				try {

					//Wait for someone to pull the rope
					synchronized (this) {
						// While stopped, the thread sleeps here and holds no connection work. A
						// stopped reader that is shut down exits through the else branch below
						// once woken.
						while (!start) {
							this.wait();
						}
					}

					//Main loop
					if (!shutdown) {
						// Reconnection happens only at the top of a cycle. Every error path below
						// just sets isInError and lets the next pass reopen the socket.
						if ((isInError || firstRun)) { //Reconnect!
							openSocket();
							isInError = false;
							firstRun = false;
						}
						// Up to 21 consecutive null results are tolerated, the first read plus 20
						// retries. After that one more line is read and the connection is marked
						// for reconnection whatever that read returns.
						String line = StreamUtil.readLine(in, INTERNAL_ENCODING, true, true);
						int counter = 20;
						while ((line == null) && (counter-- > 0)) {
							line = StreamUtil.readLine(in, INTERNAL_ENCODING, true, true);
						}
						if (line == null) {
							line = StreamUtil.readLine(in, INTERNAL_ENCODING, true, true);
							System.out.println("Header line is null. Is in error.");
							isInError = true;
						}
						int errorCounter = 0;
						boolean serveRequest = false;
						// Lines are skipped until one starts with the ADVANNET marker, which opens
						// a message. A null line ends the search with an error.
						while (true) {
							if (line == null) {
								System.out.println("Line is null. Is in error.");
								isInError = true;
								break;
							}
							if (line.startsWith("ADVANNET")) {
								//Process the request
								String str = StringUtil.getLastPart(line, "/");

								// We are processing this message for the first time
								serveRequest = true;
								break;
							}
							else {
								// Once more than 10000 non-matching lines have been skipped, the
								// stream is treated as garbage and the connection is reset.
								if (errorCounter++ > 10000) {
									System.out.println("["+IPAddress + "] Receiving garbage data["+line+"]. Resetting connection");
									isInError = true;
									break;
								}
								line = StreamUtil.readLine(in, INTERNAL_ENCODING, true, true);
								if (line == null) {
									System.out.println("Line is null. Is in error.");
									isInError = true;
									break;
								}
							}
						}
						//Read the message headers and body
						if ((!isInError) && serveRequest) {
							//Try to infer the type of input (-1: no Content-length)
							int length = -1;
							// Reads headers up to the first empty line. Only Content-length
							// matters; every other header is discarded.
							while (true) {
								line = StreamUtil.readLine(in, INTERNAL_ENCODING, true, true);
								if (line == null) {
									System.out.println("Line is null. Is in error.");
									isInError = true;
									break;
								}
								// An empty line ends the headers. Content-length is matched
								// case-insensitively, and an empty value counts as 0; a missing one
								// leaves length at -1.
								if (line.length() == 0) { // End of HTTP headers. This is a POST so there are no parameters. Just continue
									break;
								}
								else {

									String name = StringUtil.getFirstPart(line, ":");
									String content = StringUtil.getLastPart(line, ":");
									if (name.equalsIgnoreCase("Content-length")) {
										content = content.trim();
										// A header value that is not a number throws
										// NumberFormatException. The generic handler catches it,
										// waits 5 s and reconnects.
										length = ObjectHelper.isVoid(content) ? 0 : Integer.parseInt(content);
									}
								}
							}
							// Three cases follow: a positive length reads exactly that many bytes,
							// a missing length reads lines up to a blank one, and a length of 0
							// queues nothing but is still counted.
							if (!isInError) {
								if (length > 0) {
									//Create buffer
									int bufferLength = length > BUFFER_LENGTH ? BUFFER_LENGTH : length;
									ByteArrayOutputStream buf = new ByteArrayOutputStream(bufferLength);
									byte[] chunk = new byte[BUFFER_LENGTH];
									int l = -1;
									int offset = 0;
									while (true) { //Read loop
										// A read may return fewer bytes than requested. Reaching
										// the end of the stream before the full length arrives is
										// an IOException, which triggers a reconnect.
										l = in.read(chunk, 0, bufferLength);
										if (l < 0) {
											throw new IOException("End of stream before " + length + " bytes were received");
										}
										buf.write(chunk, 0, l);
										offset += l;
										// Only an exact match completes the message, because each
										// request is capped at the bytes still missing. The
										// finished body is decoded as UTF-8, queued with readerNo,
										// and the consumer is woken.
										if (offset == length) {
											String rspns = new String(buf.toByteArray(), INTERNAL_ENCODING);
											System.out.println("Adding message: " + rspns);
											queue.add(new Tuple<Integer, String>(readerNo,rspns));
											//Send event to responder thread
											synchronized(queue) {
												queue.notify();
											}
											if (serveRequest) {
												break;
											}
											else {
												continue;
											}
										}
										else if ((length - offset) > BUFFER_LENGTH) {
											// The next request is sized to what is left. For a
											// 1300-byte body with full reads the requests are 512,
											// 512 and then 276.
											bufferLength = BUFFER_LENGTH;
											continue;
										}
										else {
											bufferLength = length - offset;
											continue;
										}
									}
								}
								else if (length < 0) { //Read until's end of data
									// Without a Content-length, lines are joined with no separator
									// until an empty line or a null, and that joined text is the
									// message.
									StringBuffer sb = new StringBuffer();
									while (true) {
										line = StreamUtil.readLine(in, INTERNAL_ENCODING,true, true);
										if ((line == null) || line.length() == 0) {
											break;
										}
										else {
											sb.append(line);
										}
									}
									if (isInError) {
										continue; //Continue with main loop
									}
									// An empty body is not queued, but it still counts toward
									// throughput and totalReceived below.
									if (sb.length() > 0) {
										System.out.println("Adding message: " + sb.toString());
										queue.add(new Tuple<Integer, String>(readerNo,sb.toString()));
										//Send event to responder thread
										synchronized(queue) {
											queue.notify();
										}
									}
								}
								// Counted once per framed message, not per tag read. These feed
								// the debug throughput line printed by the QueueReader.
								throughput.hit();
								totalReceived++;
							}
						}
					}
					else {
						// Close and return
						return;
					}
				} /* end of try-block */
				catch (IOException e) {
					
					// A "Socket closed" error during shutdown is just logged, and the loop then
					// ends on the shutdown flag. Any other IOException, including the 30 s read
					// timeout, marks the reader for reconnection after a 5 s pause.
					if (("Socket closed".equals(e.getMessage())) && shutdown) {
						System.out.println("["+IPAddress + "] connection closed");
						log.append("["+IPAddress + "] connection closed" + newline);
					}
					else {
						System.err.println("["+IPAddress + "] IOException receiving message: "+e.getMessage());
						log.append("["+IPAddress + "] IOException receiving message: "+e.getMessage() + newline);
						// If the pause is interrupted, the thread ends for good instead of
						// reconnecting.
						isInError = true;
						try {
							long l = 5000;
							System.out.println("["+IPAddress + "] Waiting " + l + " ms. to reconnect.");
							log.append("["+IPAddress + "] Waiting " + l + " ms. to reconnect." + newline);
							Thread.sleep(l);
						}
						catch (InterruptedException e1) {
							System.err.println("["+IPAddress + "] InterruptedException caught. Terminating thread.");
							log.append("["+IPAddress + "] InterruptedException caught. Terminating thread." + newline);
							break;
						}
					}
				}
				catch (Exception e) {
					System.err.println("["+IPAddress + "] Exception receiving message: "+e.getMessage());
					log.append("["+IPAddress + "] Exception receiving message: "+e.getMessage() + newline);
					// Non-IO failures, such as a bad Content-length, get the same handling: mark
					// the reader for reconnection, wait 5 s, and end the thread if interrupted.
					isInError = true;
					try {
						long l = 5000;
						System.out.println("["+IPAddress + "] Waiting " + l + " ms. to reconnect.");
						log.append("["+IPAddress + "] Waiting " + l + " ms. to reconnect." + newline);
						Thread.sleep(l);
					}
					catch (InterruptedException e1) {
						System.err.println("["+IPAddress + "] InterruptedException caught. Terminating thread.");
						log.append("["+IPAddress + "] InterruptedException caught. Terminating thread." + newline);
						break;
					}
				}
			}
			// Reached on shutdown or interrupt. The socket is closed here so a stopped reader
			// releases its connection.
			System.out.println("End of TCPReader.");
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/** Returns an unique number that represents the antenna in the reader. */
	public static final int getAntennaKey(int reader, int port, int mux1, int mux2) {
		// Packs the numbers into separate bit fields: reader in bits 0-3, port in bits 4-7, mux1
		// in bits 8-15 and mux2 from bit 16. For example, reader 2, port 1, mux1 3, mux2 4 gives
		// 2+16+768+262144 = 262930. Values that overflow their field can collide with other
		// combinations.
		return reader | (port << 4) | (mux1 << 8) | (mux2 << 16) ;
	}


	/**
	 * Uses identity equality, so it works as a map key only because every lookup goes through the
	 * single instances stored in ANTENNAS.
	 */
	private static final class Antenna {
		private int reader;
		int port;
		int mux1;
		int mux2;
		
		public Antenna(int reader, int port, int mux1, int mux2) {
			this.reader = reader;
			this.port = port;
			this.mux1 = mux1;
			this.mux2 = mux2;
		}
		@Override
		public String toString() {
			return "[" + reader + "," + port + "," + mux1 + "," + mux2 + "]";
		}
	}
	
	/**
	 * Per-EPC counters, updated by the QueueReader and read by the Refresh handler. Both methods
	 * are synchronized so a report never sees a half-updated map.
	 */
	private static final class TagStats {

		private ReadMonitorInditex rm;
		TagStats(ReadMonitorInditex rm) {
			this.rm = rm;
		}

		/** The number reads per antenna, key is [reader,port,mux,mux] combinations */
		Map<Antenna, Long> reads = new HashMap<Antenna, Long>();
		int total = 0;

		/** Notifies we have read this EPC with the following antenna combination */
		synchronized void addRead(int readerNo, int port, int mux1, int mux2) {
			// A combination missing from ANTENNAS, such as a reader number above 15, looks up a
			// null Antenna. HashMap accepts null as one shared key, so such reads are pooled
			// together but still counted in total.
			Long l = reads.get(ANTENNAS.get(getAntennaKey(readerNo,port,mux1,mux2)));
			if (l == null) {
				reads.put(ANTENNAS.get(getAntennaKey(readerNo,port,mux1,mux2)), 1L);
			}
			else {
				reads.put(ANTENNAS.get(getAntennaKey(readerNo,port,mux1,mux2)), l+1L);
			}
			// total counts every read, including those under the null key, so it can exceed the
			// sum of the printed columns.
			total++;
		}

		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(total).append(',');
			// The mux loops start at 1, so unmultiplexed (mux 0) reads are left out. With the
			// defaults each reader gives 1*4*4 = 16 columns, matching the 16 PRINT_READS header
			// columns per reader.
			for (int reader = 1; reader <= rm.readers.size(); reader++) {
				for (int i=1; i <= PORT_NUMBER; i++) {
					for (int j=1; j <= MUX1_NUMBER; j++) {
						for (int k=1; k <= MUX2_NUMBER; k++) {
							// Prints each combination to stdout on every call, once per column per
							// tag on every Refresh.
							System.out.println("" + reader + "" + i + "" + j + "" + k);
							final Antenna antenna = ANTENNAS.get(getAntennaKey(reader,i,j,k));
							Long l = reads.get(antenna);
							sb.append(l == null ? 0 : l).append(',');
						}
					}
				}
			}
			return sb.toString();
		}
	}

	/** 
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event dispatch thread.
	 */
	private static void createAndShowGUI() {

		//Create and set up the window.
		JFrame frame = new JFrame("Acme Read Monitor Utility v." + VERSION);
		// Closing the window exits the JVM, which also ends the non-daemon reader threads.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		//Add content to the window.
		frame.add(new ReadMonitorInditex());

		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * The command line is parsed before any Swing work, so port, debug and verbose are set before
	 * a reader can connect or log.
	 */
	public static void main(String[] args) {

		//Use our command line args parser
		CLAParser parser = new CLAParser();
		parser.addIntegerOption("p","port","Host port",false,false);
		parser.addBooleanOption("d","debug","Debug",false);
		parser.addBooleanOption("v","verbose","Verbose",false);

		try {
			parser.parse(args);
			// Readers connect to port 3177 unless -p is given.
			port = parser.getIntegerOptionValue("p", 3177);
			debug = parser.getBooleanOptionValue("d", false);
			verbose = parser.getBooleanOptionValue("v", false);
		} catch (OptionException e) {
			// An unparsable command line prints usage and returns without creating the GUI.
			parser.printUsage(System.out, true);
			return;
		}

		//Schedule a job for the event dispatch thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Turn off metal's use of bold fonts
				UIManager.put("swing.boldMetal", Boolean.FALSE);
				// Called through invokeLater so the frame is built on the event dispatch thread.
				createAndShowGUI();
			}
		});
	}
}
