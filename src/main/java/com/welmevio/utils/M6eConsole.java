/*
 * Interactive console that sends hexadecimal command frames to a module over TCP port 10001 and
 * prints the raw reply. The constructor opens the socket and run loops forever, turning each typed
 * word into a Command through parseCommand. The "cmd" command reads a hexadecimal frame, and
 * sendCommand writes a 16-bit CRC into the frame's last two bytes before sending it. The frame
 * typed must therefore end with two placeholder bytes.
 */
package com.welmevio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class M6eConsole {
	
	private BufferedReader clReader;
	private PrintWriter clWriter;
	private InetSocketAddress address;
	private Socket socket;
	
	
	/**
	 * Only these two words are recognized by parseCommand, and any other input simply shows the
	 * menu again.
	 */
	enum CMD {quit, cmd};
	
	/**
	 * The connect happens here, so an unreachable host fails construction before any menu is
	 * shown.
	 */
	public M6eConsole(String ip) throws IOException {
		address = new InetSocketAddress(ip, 10001);
		socket = new Socket();
		socket.connect(address);
	}
	
	public void run() {
		try {
			
			clReader = new BufferedReader(new InputStreamReader(System.in));
			clWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
			while (true) {
				System.out.println("Choose an option:");
				System.out.println("status - See status");
				System.out.println("cmd - Send CMD request");
				System.out.println("quit - Exit");
				System.out.print("M6eConsole>");
				Command cmd = parseCommand();
				if (cmd == null) {
					continue;
				}
				try {
					Object obj = cmd.execute();
					System.out.print(obj);
				} catch (IOException e) {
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
		
		// Input is trimmed and then matched to a CMD constant. No match returns null, which run
		// treats as "prompt again".
		CMD cmd = EnumUtil.getEnumForString(CMD.class, line);
		if (cmd == null) {
			return null;
		}
		Command c = null;

		
		if (CMD.quit.equals(cmd)) {
			c = new Command(cmd, clReader, clWriter) {

				@Override
				Object execute() throws IOException {
					System.out.println("Exiting...");
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					System.exit(0);
					return null;
				}
			};
		} else if (CMD.cmd.equals(cmd)) {
			c = new Command(cmd, clReader, clWriter) {

				@Override
				Object execute() throws IOException {
					try {
						out.println("Type command (hex value):");
						out.flush();
						String cmd = in.readLine();
						out.println("Is asynch? (true/false):");
						out.flush();
						String line = in.readLine();
						// The asynch flag defaults to false when the answer cannot be read as a
						// boolean, which means a reply is awaited.
						boolean asynch= ObjectHelper.figureOutBoolean(line,false);
						byte[] command = HexStringX.getArrayFromHexString(cmd);
						sendCommand(command, asynch);
						
						return "" + System.getProperty("line.separator");
					} catch (Exception e) {
						// Any failure is rethrown as IOException, so run prints it and keeps
						// looping.
						throw new IOException(e);
					}

				}
			};
		}

		return c;
	}
	
	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();

		parser.addStringOption("h", "host", ("IP address"), true, false);
			
		String host;
		try {
			parser.parse(args);
			host = parser.getStringOptionValue("h", null);
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}
	

		try {
		
			M6eConsole app = new M6eConsole(host);
			app.run();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Overwrites the last two bytes of command with its CRC, then writes it once because counter
	 * starts at 1. Unless asynch, it waits about 100 ms and reads up to 256 bytes in a single
	 * read. A read timeout after 1000 ms is caught and printed.
	 */
	private void sendCommand (byte[] command, boolean asynch) throws IOException{
		
		crc(command);
		try {
				socket.setSoTimeout(1000);					
				
				OutputStream os = socket.getOutputStream();
				final InputStream is = new BufferedInputStream(socket.getInputStream());
								
					System.out.println("isConnected: " + socket.isConnected());
					
						int counter=1;
						while(counter-->0){
							printRequest(command, command.length);
							os.write(command);
							os.flush();
							Thread.sleep(50);
							if (!asynch){
								final byte[] response = new byte[256];
								Thread.sleep(50);
								int length = is.read(response);
								printResponse(response, length);
								Thread.sleep(20);
							}	
						}
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nibble lookup table whose entry 1 is the polynomial 0x1021. It is indexed by the top four
	 * bits of the running CRC.
	 */
	int [] crcTable = {
		    0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
		    0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
		};
	
	/**
	* Calculates the CRC of a command (skipping its first byte) and stores it in the last two bytes.
	*
	* @param command The array of bytes for which to calculate CRC
	*/

	private void crc(byte[] command) {
		// The CRC starts from 0xFFFF and covers bytes 1 through length-3. For a 5-byte frame it
		// covers bytes 1 and 2 and stores the result in bytes 3 and 4. A frame shorter than two
		// bytes makes the store index negative and throws ArrayIndexOutOfBoundsException.
		int crc = 0xFFFF;
		int i = 0;
		for (i = 1 ; i < (command.length - 2) ; i++)
		{
			// The high nibble is shifted in first. The table index uses the CRC from before the
			// shift, because the right operand is read before crc is reassigned. The & 0x0f undoes
			// sign extension of negative bytes.
			crc = (crc << 4 | (command[i] >> 4 & 0x0f)) ^ crcTable[crc >> 12];
			// This keeps the running value to 16 bits after the 4-bit left shift.
			crc &= 0xFFFF;
			crc = (crc << 4 | (command[i] >> 0 & 0x0f)) ^ crcTable[crc >> 12];
			crc &= 0xFFFF;
		}

		command[command.length - 2] = (byte)((crc >> 8) & 0xff); // MSB
		command[command.length - 1] = (byte)(crc & 0xff); // LSB

	}
	
	
	
	private static void printResponse(byte[] response, int length){
		System.out.println("Response["+length+"] " + HexStringX.printHex(response, 0, length) );
	}
	
	private static void printRequest(byte[] response, int length){
		System.out.println("Request["+length+"] "+HexStringX.printHex(response, 0, length) );
	}
	
	/**
	 * Base for the console commands, carrying the command word and the shared console reader and
	 * writer used by execute.
	 */
	private static abstract class Command {

		protected CMD command;
		protected Map ctx = new HashMap();
		protected BufferedReader in;
		protected PrintWriter out;

		public Command(CMD command, BufferedReader in, PrintWriter out) {
			super();
			this.command = command;
			this.in = in;
			this.out = out;
		}

		abstract Object execute() throws IOException;
	}
}
