/*
 * Opens a serial port and either bridges it to the terminal or runs a scripted exchange. The
 * constructor loads the native serial library, refuses an owned port and calls openPort. openPort
 * applies the RS232 settings and starts a SerialWriter thread that copies standard-input lines to
 * the port, plus, with -i, a SerialReader thread that collects and echoes incoming bytes. main can
 * then send a comma-separated list of hex commands, compare the collected input with an expected
 * hex string and set the exit code from the result. In hex mode the writer can fill in a CRC
 * computed by addCRC over the bytes after the header.
 */
package com.welmevio.utils;

import com.welmevio.os.OSUtil;
import com.welmevio.util.net.RS232Config;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class SerialConsole {
	private SerialPort serialPort;
	private CommPortIdentifier portIdentifier;
	private RS232Config config;
	private boolean hex;
	private InputStream in;
	private OutputStream out;
	private boolean viewInput;
	private SerialWriter serialWriter;
	private SerialReader serialReader;
	private boolean silent;
	private boolean crc;
	private boolean extendedHeader;

	public SerialConsole(String port, RS232Config config, boolean hexMode,
			boolean showInput, boolean silent, boolean crc, boolean extendedHeader)
			throws NoSuchPortException, UnsupportedCommOperationException, IOException,
			PortInUseException {
		try {
			OSUtil.loadNative("rxtxSerial", "rxtxSerial");
			// On success the property is set to "0" and on UnsatisfiedLinkError to "1", matching
			// the messages that say whether the library was loaded here or left to the driver.
			System.setProperty("gnu.io.native.load", "0");
			System.out.println("Loaded native library: rxtxSerial");
		} catch (UnsatisfiedLinkError e) {
			System.setProperty("gnu.io.native.load", "1");
			System.out
					.println("OSUtil cannot load native library[rxtxSerial], leaving task to RXTXDriver.");
		}
		portIdentifier = CommPortIdentifier.getPortIdentifier(port);
		// An owned port ends the process at once with status -1 instead of throwing.
		if (portIdentifier.isCurrentlyOwned()) {
			System.out.println("Error: Port is currently in use");
			System.exit(-1);
		}
		this.config = config;
		hex = hexMode;
		viewInput = showInput;
		this.silent = silent;
		this.crc = crc;
		this.extendedHeader = extendedHeader;
		// openPort runs last, so every mode flag that it and the threads it starts read is already
		// set.
		openPort();
	}

	/**
	 * This method is empty. After main calls it, main returns, but the writer thread, and the
	 * reader thread if started, are ordinary non-daemon threads, so the process keeps running and
	 * serving standard input.
	 */
	public void execute() throws UnsupportedCommOperationException,
			IOException, PortInUseException {
	}
	/**
	 * Commands sent this way are parsed as hex but never get a CRC added; only lines typed into
	 * the writer thread do.
	 */
	private void sendCommand(String sendCommandHex) throws NumberFormatException, IOException {
		if (serialWriter != null)
			serialWriter.write(HexStringX.getArrayFromHexString(sendCommandHex));
	}
	/**
	 * Both helpers depend on the reader thread, which exists only with -i; without it,
	 * getLastReceivedCommand returns null.
	 */
	private void clearReceivedCommands() {
		if (serialReader != null)
			serialReader.cleanBuffer();
	}
	private String getLastReceivedCommand() {
		if (serialReader != null)
			return serialReader.getBuffer();
		else return null;
	}

	private void openPort() throws UnsupportedCommOperationException,
			IOException, PortInUseException {
		// The owner name is this class name, and 1000 ms is how long open waits for the port.
		CommPort commPort = portIdentifier.open(this.getClass().getName(), 1000);
		if (commPort instanceof SerialPort) {
			serialPort = (SerialPort) commPort;
			// Values outside the checked constants fall back to defaults: anything but BITS_7
			// gives 8 data bits, anything but BITS_2 gives 1 stop bit, and parity other than EVEN
			// or ODD gives none. Flow control is not set here, only printed below.
			serialPort.setSerialPortParams(
					config.speed,
					config.data.equals(RS232Config.DATA.BITS_7) ? SerialPort.DATABITS_7
							: SerialPort.DATABITS_8,
					config.stop.equals(RS232Config.STOP.BITS_2) ? SerialPort.STOPBITS_2
							: SerialPort.STOPBITS_1,
					config.parity.equals(RS232Config.PARITY.EVEN) ? SerialPort.PARITY_EVEN
							: config.parity.equals(RS232Config.PARITY.ODD) ? SerialPort.PARITY_ODD
									: SerialPort.PARITY_NONE);

			serialPort.disableReceiveThreshold();
			if (!silent) {
				System.out.println("SerialPort. Baudrate: "
					+ serialPort.getBaudRate());
				System.out.println("SerialPort. Data bits: "
					+ serialPort.getDataBits());
				System.out.println("SerialPort. Stop bits: "
					+ serialPort.getStopBits());
				System.out.println("SerialPort. Parity: "
					+ serialPort.getParity());
				System.out.println("SerialPort. Flow: "
					+ serialPort.getFlowControlMode());
			}
			in = serialPort.getInputStream();
			out = serialPort.getOutputStream();

			if (viewInput) {
				serialReader = new SerialReader(in);
				new Thread(serialReader).start();
			}
			serialWriter = new SerialWriter(out);
			// The writer thread always starts, even in scripted mode, and reads standard input for
			// the life of the process.
			new Thread(serialWriter).start();
			if (!silent)
				System.out.println("Connected. Connection parameters: " + config);
		} else {
			System.out.println("Error: Only serial ports are handled by this example.");
		}
	}

	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();

		parser.addStringOption("x", "device", "Serial port", true, false);
		parser.addIntegerOption("b", "baudrate", "Baudrate (115200)", false, false);
		parser.addIntegerOption("d", "databits", "Data bits (8)", false, false);
		parser.addIntegerOption("s", "stopbits", "Stop bits (1)", false, false);
		parser.addStringOption("p", "parity", "Parity (NONE)", false, false);
		parser.addBooleanOption("h", "hex", "Hex", false);
		parser.addBooleanOption("i", "input", "See input stream", false);
		parser.addBooleanOption("z", "silent", "Disables output", false);
		parser.addBooleanOption("e", "crc", "Add CRC into the two last chars", false);
		parser.addBooleanOption("f", "extended_header", "Uses extended header", false);
		parser.addStringOption("c", "start command", "Start command to send (hex)", false, false);
		parser.addBooleanOption("y", "return", "Returns after sending -c command", false);
		parser.addStringOption("r", "start command response", "Start command expected response (hex)", false, false);

		String port;
		RS232Config config;
		boolean hex;
		boolean crc;
		boolean extendedHeader;
		boolean viewInput;
		Boolean immediateReturn;
		boolean silent;
		String sendCommand;
		String receiveCommand;
		try {
			parser.parse(args);
			
			port = parser.getStringOptionValue("x", null);
			config = parseConfig(parser);
			hex = parser.getBooleanOptionValue("h", false);
			crc = parser.getBooleanOptionValue("e", false);
			extendedHeader = parser.getBooleanOptionValue("f", false);
			viewInput = parser.getBooleanOptionValue("i", false);
			immediateReturn = parser.getBooleanOptionValue("y", false);
			silent = parser.getBooleanOptionValue("z", false);
			sendCommand = parser.getStringOptionValue("c", null);
			receiveCommand = parser.getStringOptionValue("r", null);
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}
		try {
			System.out.println("Connecting to " + port);
			SerialConsole app = new SerialConsole(port, config, hex, viewInput, silent, crc, extendedHeader);
			if (sendCommand != null) {
				// Each command clears the collected input before it is sent and is followed by a
				// 150 ms pause, so after the loop the buffer holds only what arrived since the
				// last command was sent.
				List<String> cmds = StringUtil.toList(sendCommand, ",");
				for (String cmd : cmds) {
					app.clearReceivedCommands();
					if (!silent) System.out.println("Sending command: " + cmd);
					app.sendCommand(cmd);
					Thread.sleep(150);
				}
			}
			if (receiveCommand != null) {
				// Waits one second for the reply; with -r but no -i there is no reader, s is null
				// and the run always exits with status 1.
				Thread.sleep(1000);
				String s = app.getLastReceivedCommand();
				if (receiveCommand.equals(s)) {
					if (!silent) System.out.println("Received expected response!! Exit successfully");
					System.exit(0);
				} else {
					if (!silent) System.out.println("Received wrong response: " + s + " Expected: " + receiveCommand + ". Exit with error");
					System.exit(1);
				}
			}
			// Exit codes: 0 for a matching reply or -y, 1 for a wrong reply, 2 for any exception
			// during setup or sending.
			if (immediateReturn) System.exit(0);
			app.execute();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
	}

	private static RS232Config parseConfig(CLAParser parser) throws OptionException {
		int baudrate = parser.getIntegerOptionValue("b", 115200);
		int data = parser.getIntegerOptionValue("d", 8);
		int stop = parser.getIntegerOptionValue("s", 1);
		String parity = parser.getStringOptionValue("p", "NONE");
		// Flow control is always NONE; the other settings default to 115200 baud, 8 data bits, 1
		// stop bit and no parity.
		return RS232Config.fromParams(baudrate, data, stop, parity, RS232Config.FLOW.NONE.toString());
	}

	/**
	 * Runs on its own thread; sb is a StringBuffer, whose methods are synchronized, because main
	 * clears and reads it while this thread appends.
	 */
	public class SerialReader implements Runnable {
		InputStream in;
		StringBuffer sb = new StringBuffer();

		public SerialReader(InputStream in) {
			if (!silent)System.out.println("SerialReader created.");
			this.in = in;
		}
		public String getBuffer() {
			// Spaces are removed so main can compare the text verbatim with the -r argument.
			return StringUtil.replaceString(sb.toString(), " ", "");
		}
		public void cleanBuffer() {
			sb.setLength(0);
		}
		public void run() {
			if (!silent) System.out.println("SerialReader started.");
			// Reads at most 6 bytes per call; unless silent, each chunk is echoed followed by a
			// line break, so a long reply prints as several lines.
			int bufferSize = 6;
			byte[] buffer = new byte[bufferSize];

			int len = -1;
			int totalLen = 0;
			try {
				// Loops until read returns -1 at end of stream; an IOException ends the thread
				// after printing it.
				while ((len = this.in.read(buffer)) > -1) {
					totalLen+=len;
					if (hex) {
						String tmp = HexStringX.printHex(buffer, 0, len, true);
						sb.append(tmp);
						if (!silent) System.out.print(tmp);
					} else {
						String tmp = new String(buffer, 0, len); 
						sb.append(tmp);
						if (!silent)System.out.print(tmp);
					}
					if (!silent) System.out.println();
				}
				if (!silent)System.out.println("SerialReader ended.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public class SerialWriter implements Runnable {
		OutputStream out;

		public SerialWriter(OutputStream out) {
			this.out = out;
		}

		public void write(byte[] content) throws IOException {
			this.out.write(content);
			this.out.flush();
		}

		public void run() {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(System.in));
			try {
				String line = null;
				String lastLine = "";
				while ((line = br.readLine()) != null) {
					if (hex) {
						line = StringUtil.deleteChars(line, " ");
						line = StringUtil.btrim(line);
						// In hex mode an empty line resends the last non-empty one.
						if (ObjectHelper.isVoid(line)) line = lastLine;
						else lastLine = line;
						try {
							byte[] bb = HexStringX.getArrayFromHexString(line);
							// A CRC is filled in only with -e and when the line ends in two zero
							// bytes, which act as placeholders; for example "FF 01 03 00 00"
							// parses to five bytes whose last two are zero, so addCRC overwrites
							// them.
							if (crc  && bb.length > 2 && bb[bb.length - 2 ] == 0 && bb[bb.length - 1 ] == 0) {
								addCRC(bb);
							} 
							if (!silent) System.out.println("Writing[" + bb.length + "] " + HexStringX.printHex(bb));
							write(bb);
						} catch (Exception e) {
							// A malformed hex line is reported and skipped, and the loop keeps
							// reading.
							e.printStackTrace();
							line = "";
						}
					} else {
						// Text lines are sent in the platform default charset with no line
						// terminator, since readLine strips it.
						this.write(line.getBytes());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	// Nibble lookup table for the CRC-16 (polynomial 0x1021)
	static int[] crcTable = new int[] {
	   0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
	   0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
	};
	// Computes the CRC over the bytes after the header and stores it in the last two bytes
	private void addCRC(byte[] command) {
		int crc = 0xFFFF;
		// The header is skipped: 1 byte normally, 4 with the extended header. For a 5-byte command
		// with a 1-byte header, i covers indexes 1 and 2, and the CRC goes into indexes 3 and 4.
		byte offset = (byte) (this.extendedHeader ? 4 : 1);
		int i =0;
		for (i=offset; i < command.length-2; i++) {
			// Each byte is fed as two nibbles, high then low. The index crc >> 12 uses the value
			// before the shift, because crc is only reassigned after the whole expression. Masking
			// to 16 bits keeps that index within 0 to 15, and & 0xF strips the sign bits that >>
			// spreads from a negative byte.
			crc = (((crc<<4) | ((command[i]>>4)&0xF)) ^ (crcTable[(crc >> 12)]));
			crc &= 0xFFFF;
			crc = (((crc<<4) | ((command[i]>>0)&0xF)) ^ (crcTable[(crc >> 12)]));
			crc &= 0xFFFF;
		}		
		// The result is stored big-endian, high byte first.
		command[command.length - 2] = (byte) ((crc >> 8) & 0xFF);
		command[command.length-1] = (byte) (crc & 0xFF);
	}
}
