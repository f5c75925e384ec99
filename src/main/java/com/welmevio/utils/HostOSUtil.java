/*
 * Runs shell commands taken from the command line and a config file, and prints their output as a
 * status and error report. Named variable commands each contribute one trimmed value to a row that
 * is appended to a CSV history. Every CSV column is then drawn as a line series in a PNG chart.
 * main fills the static MACHINE_ID and variables from the options and builds the instance, whose
 * constructor loads any existing CSV. execute then runs the steps in a fixed order: config file,
 * plain commands, variable commands, CSV export, chart, report. Each step depends on state left by
 * the one before it.
 */
package com.welmevio.utils;

import com.welmevio.os.OSUtil;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.DateUtil;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class HostOSUtil {
	
	/**
	 * One named measurement: command is run by executeVarCommands, and its trimmed stdout becomes
	 * result. result stays null if no stdout reader came back, and getRowFromVars then writes that
	 * null into the CSV row.
	 */
	public static class Var {
		String name;
		String command;
		String result;
		Var(String name, String command) {
			this.name = name;
			this.command = command;
		}
		void setResult(String result) {
			System.out.println("setResult() setting to " + result);
			this.result = result;
		}
	}
	
	/**
	 * Header type handed back by the exporter when it loads a CSV file, so loaded and newly added
	 * headers both print as the plain column name that createDataset uses as a series key.
	 */
	public static class CustomCSVHeader implements CSVExporter.CSVHeader {
		
		private String header;
		
		CustomCSVHeader(String header) {
			this.header = header;
		}
		
		@Override
		public String toString() {
			return header;
		}
		
	}
	
	public static final ClassLog log = ClassLog.getClassLog("[T]");
	
	private static final String DEFAULT_CONF_FILE = "/etc/default/hostosutil";
	
	/**
	 * Set once in main from option "i" and read as a static by the chart title and the email
	 * subject, so it must be assigned before execute runs.
	 */
	private static String MACHINE_ID;
	
	private String email;
	
	private String configFile;
	
	/**
	 * Command-line commands come first, and parseConfigFile appends the config file's lines after
	 * them, so config commands run last.
	 */
	private List<String> commands = new ArrayList<>();
	
	/**
	 * Static and filled by main before the instance exists. Its order fixes the column order of
	 * both the CSV header and every CSV row.
	 */
	private static List<Var> variables = new ArrayList<>();
	
	/**
	 * The anonymous subclass only changes how header strings are turned into header objects, using
	 * CustomCSVHeader; loading, rows and export are inherited.
	 */
	private InMemoryCSVExporter csv = new InMemoryCSVExporter(){
		@Override
		public CSVExporter.CSVHeader fromString(String s) {
			return new CustomCSVHeader(s);
		}
	};
	
	private File csvFile;
	
	public HostOSUtil(String email, List<String> commands, String configFile, String csvFilename) throws IOException {
		this.email = email;
		this.configFile = configFile;
		if (csvFilename != null) {
			csvFile = new File(csvFilename);
		}
		if (commands != null) {
			this.commands.addAll(commands);
		}
		// Loading an existing file means the row added by exportCSV extends the history instead of
		// replacing it, and the chart covers every past run.
		if (csvFile != null && csvFile.exists()) {
			csv.load(csvFile, true);
		}
	}
	
	/**
	 * The order matters: variable commands must run before exportCSV so each Var has its result,
	 * and exportCSV must run before buildPlots so the chart includes this run's row. An
	 * IOException from parseConfigFile stops everything before any command runs.
	 */
	public void execute() throws IOException {
		parseConfigFile();
		StringBuffer[] sb = executeCommands();
		StringBuffer[] sb2 = executeVarCommands();
		exportCSV();
		buildPlots();
		String msg = "================== STATUS ================="  + StringUtil.NEW_LINE;
		// Index 0 of each buffer pair holds stdout and index 1 holds stderr, giving the STATUS and
		// ERRORS sections.
		msg += sb[0].toString();
		msg += sb2[0].toString();
		msg += StringUtil.NEW_LINE;
		msg += "================== ERRORS =================" + StringUtil.NEW_LINE;
		msg += sb[1].toString();
		msg += sb2[1].toString();
		System.out.println(msg);
		// The report is also logged and the log flushed only for a valid address. The two system
		// properties give the logger's email subject (the machine ID) and recipient, and are set
		// before the flush.
		if (!ObjectHelper.isVoid(email)) {
			if (!StringUtil.isEmailValid(email)) {
				System.out.println("Invalid email addres: " + email);
			}
			else {
				log.info(msg);
				System.setProperty("net.ihg.util.log.DummyLogger.emailSubject", MACHINE_ID);
				System.setProperty("net.ihg.util.log.DummyLogger.emailTo", email);
				if (csvFile != null) {
					log.info(csvFile);
				}
				log.flush();
			}
		}
	}
	
	/**
	 * Copies one series into rows of [x, y] strings. The x value is the sample number, so series
	 * values 4.0 and 7.5 give {{"1.0","4.0"},{"2.0","7.5"}}.
	 */
	private static String[][] createStringTableData(XYDataset set, int seriesIndex){
		String[][] data = new String[set.getItemCount(seriesIndex)][2];
		for (int count=0; count<set.getItemCount(seriesIndex); count++) {
			data[count][0] = String.valueOf(set.getXValue(seriesIndex, count));
			data[count][1] = String.valueOf(set.getYValue(seriesIndex, count));
		}
		
		return data;
	}

	private void buildPlots() {
		if (csv != null) {
			XYDataset dataset = createDataset();
			JFreeChart chart = ChartFactory.createXYLineChart(MACHINE_ID + " " + "-" + OSUtil.printOS() + "-",
												              "samples", "values", dataset, PlotOrientation.VERTICAL, true, false, false);
			boolean addSeries = true;
			try {
				// Subtitles are on by default. If reading the property throws, the error is
				// printed and the default of true is kept.
				addSeries = ObjectHelper.figureOutBoolean(System.getProperty("com.welmevio.utils.HostOSUtil.AddSeries"), true);
			} catch (Exception e) {
				System.err.println(e);
			}
			if (addSeries) {
				// For each series, a right-hand subtitle is added with two columns, "Samples" and
				// the series name, listing every point. With many runs these tables grow with the
				// CSV history.
				for (int i=0; i<dataset.getSeriesCount(); i++) {
					String[][] stringtable = createStringTableData(dataset, i);
					BlockContainer xValues = new BlockContainer(new ColumnArrangement());
					BlockContainer yValues = new BlockContainer(new ColumnArrangement());
					xValues.add(new LabelBlock("Samples"));
					yValues.add(new LabelBlock(dataset.getSeriesKey(i).toString()));
					for (int j=0; j<stringtable.length; j++) {
						xValues.add(new LabelBlock(stringtable[j][0]));
						yValues.add(new LabelBlock(stringtable[j][1]));
					}
					BlockContainer mainBlock = new BlockContainer(new FlowArrangement());
					mainBlock.add(xValues);
					mainBlock.add(yValues);
					CompositeTitle cTitle = new CompositeTitle(mainBlock);
					cTitle.setPosition(RectangleEdge.RIGHT);
					chart.addSubtitle(cTitle);
				}
			}			
			try {
				// The image name starts with a yyMMdd date stamp, so charts from the same day
				// share a name. Its path is logged so it reaches the log output.
				File imageFile = FileUtil.createTempFilePreserveName(DateUtil.toNiceDateString("yyMMdd") + "_" + "OSChart.png");
				// Width and height fall back to 1600 by 640 pixels when their system properties
				// are not given. Any failure while saving is printed and does not stop execute.
				int width = ObjectHelper.figureOutInteger(System.getProperty("com.welmevio.utils.HostOSUtil.PlotWidth"), 1600);
				int height = ObjectHelper.figureOutInteger(System.getProperty("com.welmevio.utils.HostOSUtil.PlotHeight"), 640);
				ChartUtilities.saveChartAsPNG(imageFile, chart, width, height);
				log.info(imageFile);
			} catch (Exception ex) {
				System.err.println(ex);
			}
		}
	}
	
	/**
	 * Builds one series per CSV header, in header order, and gives column i of every row to series
	 * i. The x value is the row's position starting at 1, and the y value is the parsed number.
	 */
	private XYDataset createDataset() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		List<XYSeries> series = new ArrayList<>();
		for (CSVExporter.CSVHeader header : csv.getHeader()) {
			XYSeries s = new XYSeries(header.toString());
			series.add(s);
		}
		// Keyed by index after its increment, so column 0 is stored and looked up under key 1. The
		// same key is used in the catch because the increment happens before the array access can
		// fail.
		Map<Integer, Double> lastValues = new HashMap<>();
		int yindex = 1;
		int index = 0;
		for (Object[] row : csv.getRows()) {
			index = 0;
			for (XYSeries serie : series) {
				try {
					String s = (String)row[index++];
					double d = Double.parseDouble(s);
					serie.add(yindex, d);
					lastValues.put(index, d);
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException | NullPointerException e) {
					e.printStackTrace();
					serie.add(yindex, lastValues.get(index) != null ? lastValues.get(index) : 0);
				}
			}
			yindex++;
		}
		for (XYSeries serie : series) {
			dataset.addSeries(serie);
		}
		return dataset;
	}

	/**
	 * The header comes from the variable names only when the CSV has none yet. Later runs match
	 * columns by position, so adding, removing or reordering variables shifts values under old
	 * names.
	 */
	private void exportCSV() throws IOException {
		if (csv != null) {
			if (!csv.hasHeader()) {
				csv.addHeader(getHeaderFromVars());
			}
			csv.addRow(getRowFromVars());
			// The whole table, old rows plus this run's row, is written back to csvFile.
			csv.export(csvFile, false, true);
		}
	}
	
	private String[] getRowFromVars() {
		String[] ss = new String[variables.size()];
		int index = 0;
		for (Var v : variables) {
			ss[index++] = v.result;
		}
		return ss;
	}
	
	private String[] getHeaderFromVars() {
		String[] ss = new String[variables.size()];
		int index = 0;
		for (Var v : variables) {
			ss[index++] = v.name;
		}
		return ss;
	}

	/**
	 * Each command is echoed with a ">" prefix into the status buffer, followed by its stdout. Its
	 * stderr goes to the error buffer.
	 */
	private StringBuffer[] executeCommands() {
		StringBuffer[] sb = {new StringBuffer(), new StringBuffer()};
		for (String command : commands) {
			try {
				sb[0].append(">" + command).append(StringUtil.NEW_LINE);
				BufferedReader[] ret = null;
				// On Linux the command goes through /bin/sh -c, so pipes, redirects and quoting
				// work. Elsewhere the raw string is passed as-is.
				if (OSUtil.IS_LINUX) {
					ret = OSUtil.runOSCommandX(new String[]{"/bin/sh", "-c", command});
				}
				else {
					ret = OSUtil.runOSCommandX(command);
				}
				String out = null;
				String error = null;
				if (ret[0] != null) {
					out = FileUtil.readerToString(ret[0]);
					sb[0].append(out).append(StringUtil.NEW_LINE);
				}
				if (ret[1] != null) {
					error = FileUtil.readerToString(ret[1]);
					sb[1].append(error).append(StringUtil.NEW_LINE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb;
	}
	
	/**
	 * Works like executeCommands, but each Var's stdout is trimmed and stored as its result for
	 * the CSV row. The echo line also shows the variable name in parentheses.
	 */
	private StringBuffer[] executeVarCommands() {
		StringBuffer[] sb = {new StringBuffer(), new StringBuffer()};
		for (Var var : variables) {
			try {
				sb[0].append(">" + var.command + "(" + var.name + ")").append(StringUtil.NEW_LINE);
				BufferedReader[] ret = null;
				System.out.println("Executing command: " + var.command);
				if (OSUtil.IS_LINUX) {
					ret = OSUtil.runOSCommandX(new String[]{"/bin/sh", "-c", var.command});
				}
				else {
					ret = OSUtil.runOSCommandX(var.command);
				}
				String out = null;
				String error = null;
				if (ret[0] != null) {
					out = FileUtil.readerToString(ret[0]);
					out = out.trim();
					System.out.println("Command result: " + out);
					sb[0].append(out).append(StringUtil.NEW_LINE);
					var.setResult(out);
				}
				if (ret[1] != null) {
					error = FileUtil.readerToString(ret[1]);
					error = error != null ? error.trim() : null;
					sb[1].append(error).append(StringUtil.NEW_LINE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb;
	}
	
	/**
	 * Resolution order: the given path if it exists, otherwise the default path. An unusable
	 * default stops the run with an IOException, and a missing default just returns, so only
	 * command-line commands run.
	 */
	private void parseConfigFile() throws IOException {
		File f = null;
		if (configFile != null) {
			f = new File(configFile);
		}
		else {
			f = new File(DEFAULT_CONF_FILE);
		}
		if (f == null || !f.exists()) {
			System.out.println("No configuration file passed to the application. Trying to use default file...");
			f = new File(DEFAULT_CONF_FILE);
		}
		if (f.exists()) {
			// A directory or unreadable file at the resolved path is rejected here, before
			// reading, so fileToList never sees it.
			if (f.isDirectory() || !f.canRead()) {
				System.out.println("Default configuration file is invalid.");
				throw new IOException("INVALID_CONF_FILE");
			}
		}
		else {
			System.out.println("No default configuration file found.");
			return;
		}
		// Each line of the file becomes a separate command appended after the command-line ones.
		commands.addAll(FileUtil.fileToList(f));
	}

	/**
	 * Exit paths: a parse or variable-pairing error prints usage and returns normally, while any
	 * exception during the run prints its trace and exits with status 2.
	 */
	public static void main(String[] args) throws Exception {
		
		CLAParser parser = new CLAParser();
		parser.addStringOption("a", "address", "Email address", false, false);
		parser.addStringOption("b", "cvs-file", "CSV file", false, false);
		parser.addStringOption("i", "ID", "Machine ID", true, false);
		parser.addStringOption("f", "config", "Config file other than /etc/defaults/", false, false);
		// The last argument marks the option that may be given several times. Every value is
		// collected by getStringOptionValues below.
		parser.addStringOption("c", "command", "Command that will be executed", true, true); //multi-args
		//names of variables 1-10
		parser.addStringOption("e", "n1", "Variable name 1", false, false);
		parser.addStringOption("g", "n2", "Variable name 2", false, false);
		parser.addStringOption("h", "n3", "Variable name 3", false, false);
		parser.addStringOption("j", "n4", "Variable name 4", false, false);
		parser.addStringOption("k", "n5", "Variable name 5", false, false);
		parser.addStringOption("l", "n6", "Variable name 6", false, false);
		parser.addStringOption("m", "n7", "Variable name 7", false, false);
		parser.addStringOption("n", "n8", "Variable name 8", false, false);
		parser.addStringOption("o", "n9", "Variable name 9", false, false);
		parser.addStringOption("p", "n10", "Variable name 10", false, false);
		//acceptable options for variables contents - commands
		parser.addStringOption("q", "x1", "Variable 1", false, false);
		parser.addStringOption("r", "x2", "Variable 2", false, false);
		parser.addStringOption("s", "x3", "Variable 3", false, false);
		parser.addStringOption("t", "x4", "Variable 4", false, false);
		parser.addStringOption("u", "x5", "Variable 5", false, false);
		parser.addStringOption("v", "x6", "Variable 6", false, false);
		parser.addStringOption("w", "x7", "Variable 7", false, false);
		parser.addStringOption("x", "x8", "Variable 8", false, false);
		parser.addStringOption("y", "x9", "Variable 9", false, false);
		parser.addStringOption("z", "x10", "Variable 10", false, false);
		//others
		parser.addStringOption("A", "n11", "Variable name 11", false, false);
		parser.addStringOption("B", "n12", "Variable name 12", false, false);
		parser.addStringOption("C", "n13", "Variable name 13", false, false);
		parser.addStringOption("D", "n14", "Variable name 14", false, false);
		parser.addStringOption("E", "n15", "Variable name 15", false, false);
		parser.addStringOption("F", "n16", "Variable name 16", false, false);
		parser.addStringOption("G", "n17", "Variable name 17", false, false);
		parser.addStringOption("H", "n18", "Variable name 18", false, false);
		parser.addStringOption("I", "n19", "Variable name 19", false, false);
		parser.addStringOption("J", "n20", "Variable name 20", false, false);
		
		parser.addStringOption("Q", "x11", "Variable 11", false, false);
		parser.addStringOption("L", "x12", "Variable 12", false, false);
		parser.addStringOption("M", "x13", "Variable 13", false, false);
		parser.addStringOption("N", "x14", "Variable 4", false, false);
		parser.addStringOption("R", "x15", "Variable 15", false, false);
		parser.addStringOption("S", "x16", "Variable 16", false, false);
		parser.addStringOption("T", "x17", "Variable 17", false, false);
		parser.addStringOption("U", "x18", "Variable 18", false, false);
		parser.addStringOption("W", "x19", "Variable 19", false, false);
		parser.addStringOption("X", "x20", "Variable 20", false, false);

		String email;
		String configFile;
		String csvFile;
		List<String> commands;
		
		try {
			parser.parse(args);
			
			//mappings
			email = parser.getStringOptionValue("a", null);
			MACHINE_ID = parser.getStringOptionValue("i", null);
			configFile = parser.getStringOptionValue("f", null);
			csvFile = parser.getStringOptionValue("b", null);
			commands = parser.getStringOptionValues("c");
			
			//vars
			String command;
			String name;
			
			// Each of the twenty blocks checks a command option and requires its matching name. A
			// command without a name throws an OptionException, which prints usage and exits. A
			// name without a command is ignored. Since blocks run x1 through x20, that is the
			// variable order and CSV column order.
			command = parser.getStringOptionValue("q", null);
			if (command != null) {
				name = parser.getStringOptionValue("e", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("r", null);
			if (command != null) {
				name = parser.getStringOptionValue("g", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("s", null);
			if (command != null) {
				name = parser.getStringOptionValue("h", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("t", null);
			if (command != null) {
				name = parser.getStringOptionValue("j", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("u", null);
			if (command != null) {
				name = parser.getStringOptionValue("k", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("v", null);
			if (command != null) {
				name = parser.getStringOptionValue("l", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("w", null);
			if (command != null) {
				name = parser.getStringOptionValue("m", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("x", null);
			if (command != null) {
				name = parser.getStringOptionValue("n", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("y", null);
			if (command != null) {
				name = parser.getStringOptionValue("o", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("z", null);
			if (command != null) {
				name = parser.getStringOptionValue("p", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("Q", null);
			if (command != null) {
				name = parser.getStringOptionValue("A", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("L", null);
			if (command != null) {
				name = parser.getStringOptionValue("B", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("M", null);
			if (command != null) {
				name = parser.getStringOptionValue("C", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("N", null);
			if (command != null) {
				name = parser.getStringOptionValue("D", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("R", null);
			if (command != null) {
				name = parser.getStringOptionValue("E", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("S", null);
			if (command != null) {
				name = parser.getStringOptionValue("F", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("T", null);
			if (command != null) {
				name = parser.getStringOptionValue("G", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("U", null);
			if (command != null) {
				name = parser.getStringOptionValue("H", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("W", null);
			if (command != null) {
				name = parser.getStringOptionValue("I", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
			command = parser.getStringOptionValue("X", null);
			if (command != null) {
				name = parser.getStringOptionValue("J", null);
				if (name == null) {
					throw new OptionException(OptionException.Type.UNKNOWN_OPTION, "Defined variable without name.");
				}
				variables.add(new Var(name, command));
			}
		}
		catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}
		
		try {
			// The instance takes the parsed values. variables and MACHINE_ID are already in static
			// fields, set above.
			HostOSUtil app = new HostOSUtil(email, commands, configFile, csvFile);
			app.execute();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
	}

}
