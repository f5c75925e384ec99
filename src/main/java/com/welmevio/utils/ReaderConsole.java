/*
 * Runs an interactive text console over a device reader. The constructor creates and connects the
 * reader once. run() then loops forever, reading a command word from standard input, and
 * parseCommand turns that word into a one-shot Command whose execute() does the work. Commands
 * share the console's input, output and connected reader, so the constructor must finish before
 * run() is called. The io command asks for a GPO port and a boolean and drives that output pin,
 * and quit ends the process.
 */
package com.welmevio.utils;

import com.welmevio.thingmagic.TMSerialReader;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class ReaderConsole {

	enum CMD {
		quit, io, iodir
	}

	private BufferedReader clReader;
	private PrintWriter clWriter;
	private String uriString;
	private TMSerialReader reader;

	public ReaderConsole(String uriString, boolean compatMode)
			throws MalformedURLException, ReaderException {
		this.uriString = uriString;
		System.out.println("Connecting to reader: " + uriString + "...");
		// The cast requires Reader.create to return a TMSerialReader for this URI; any other
		// reader type fails here with ClassCastException before connect is reached.
		reader = (TMSerialReader) Reader.create(uriString);
		reader.enableCompatibilityMode(compatMode);
		reader.connect();

	}

	public void run() {
		try {
			clReader = new BufferedReader(new InputStreamReader(System.in));
			clWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					System.out)));

			while (true) {
				System.out.println("Choose an option:");
				System.out.println("status - See status");
				System.out.println("io - Send IO request");
				System.out.println("quit - Exit");
				System.out.print("HTTPConsole>");
				Command cmd = parseCommand();
				// When the lookup yields no command, for example for iodir, which has a constant
				// but no branch below, the menu is simply drawn again.
				if (cmd == null)
					continue;
				try {
					Object result = cmd.execute();
					if (result != null)
						System.out.print(result);
				} catch (IOException e) {
					// Only IOException is caught per command, so the console keeps running after a
					// failed io request; any other exception escapes to the outer catch and ends
					// the loop.
					e.printStackTrace();
					System.out.print("Error executing: " + cmd);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Command parseCommand() throws IOException {
		String line = clReader.readLine();
		line = StringUtil.btrim(line);
		CMD cmd = EnumUtil.getEnumForString(CMD.class, line);
		if (cmd == null)
			return null;
		Command c = null;
		if (CMD.quit.equals(cmd)) {
			c = new Command(cmd, clReader, clWriter) {
				Object execute() throws IOException {
					System.out.println("Exiting...");
					System.exit(0);
					return null;
				}
			};
		} else if (CMD.io.equals(cmd)) {
			c = new Command(cmd, clReader, clWriter) {
				Object execute() throws IOException {
					try {
						out.println("Type IO port:");
						out.flush();
						StringBuffer sb = new StringBuffer();
						String line;
						line = in.readLine();
						// -1 is the fallback for text that does not parse as an integer, so it
						// doubles as the rejection marker; typing "-1" itself is rejected too.
						int port = ObjectHelper.figureOutInteger(line, -1);
						if (port == -1) throw new IOException("Invalid port: " + line);
						out.println("Type value (true/false):");
						out.flush();
						line = in.readLine();
						// Anything not read as a boolean sets the pin to false.
						boolean value = ObjectHelper.figureOutBoolean(line, false);
                        reader.gpoSet(new Reader.GpioPin[]{new Reader.GpioPin(port, value)});
						return null;
					} catch (Exception e) {
						// Every failure, including reader errors, is rethrown as IOException so
						// run() reports it and keeps looping.
						throw new IOException(e);
					}
				}
			};
		}
		return c;
	}

	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();

		// The host value is the URI handed to Reader.create.
		parser.addStringOption("h", "host", "Connection string", true, false);
		parser.addBooleanOption("c", "compatMode", "Compat mode enabled", false);
		String host;
		boolean compatMode;
		try {
			parser.parse(args);
			host = parser.getStringOptionValue("h", null);
			compatMode = parser.getBooleanOptionValue("c", false);

		} catch (OptionException e) {
			// A bad command line prints usage and returns without touching the reader.
			parser.printUsage(System.out, true);
			return;
		}
		try {
			ReaderConsole app = new ReaderConsole(host, compatMode);
			app.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries the chosen CMD and the console's shared input and output so anonymous subclasses can
	 * prompt the user inside execute().
	 */
	private static abstract class Command {
		protected CMD command;
		protected Map ctx = new HashMap();
		protected BufferedReader in;
		protected PrintWriter out;

		public Command(CMD command, BufferedReader in, PrintWriter out) {
			this.command = command;
			this.in = in;
			this.out = out;
		}

		abstract Object execute() throws IOException;
	}
}
