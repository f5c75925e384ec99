/*
 * Interactive console for manual I2C transfers, with one anonymous Command per menu word
 * registered through ConsoleSupport.addCommand. The handlers map holds one LinuxI2CHandler per bus
 * number, and every transfer command reaches it through getHandler. The "init" command must run
 * for a bus before any transfer on that bus. Each transfer prompts in turn for the bus, the device
 * address and any hexadecimal operands, and it stops quietly on goBack or on a bad number.
 */
package com.welmevio.utils;

import com.welmevio.os.linux.i2c.LinuxI2CHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.HexStringX;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

/** 
 * Interactive console to perform
 * I2C read/write operations.
 */
public class I2CConsole extends ConsoleSupport {
	
	/**
	 * Holds one handler per bus, created only by "init" and reused by every later command on that
	 * bus; nothing removes an entry.
	 */
	Map<Integer, LinuxI2CHandler> handlers=new HashMap<Integer, LinuxI2CHandler>();
	
	public I2CConsole() {
		CMD cmd = new CMD("quit");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				System.out.println("Exiting...");
				System.exit(0);
				return null;
			}
		});
		cmd = new CMD("exit");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				System.out.println("Exiting...");
				System.exit(0);
				return null;
			}
		});
		cmd = new CMD("init");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				// readI2CParam returns -1 both on goBack and on a bad number, so -1 means "abort".
				// Typing -1 as a bus therefore also aborts.
				int bus = readI2CParam(in, "bus");
				if (bus==-1){
					return null;
				}
				// A second "init" on the same bus keeps the existing handler instead of opening a
				// new one.
				LinuxI2CHandler handler= handlers.get(bus);
				if (handler == null) {
					handler = new LinuxI2CHandler(bus);
					handlers.put(bus, handler);
				}
				return null;
			}
		});
		cmd = new CMD("wb");
		addCommand(cmd, new Command(cmd, clReader, clWriter){

			@Override
			public Object execute() throws IOException {
				LinuxI2CHandler h= getHandler(in);
				if (h == null) {
					return null;
				}
				
				System.out.println("Enter command(byte) in hexadecimal: ");
				ReadLine l = readLine(in);
				if(l.goBack){
					return null;
				}
				String command=l.line;
				// Any parse or bus error is printed and swallowed, so the console keeps running
				// after a failed transfer.
				try {
					byte b = HexStringX.getByteFromHexString(command);
					h.writeByte(b);
					System.out.println("Done.");
				} catch(Exception e){
					e.printStackTrace();
					System.out.println("Invalid hexadecimal value: "+command);
				}
				return null;
				
			}
		});
		cmd = new CMD("ww");
		addCommand(cmd, new Command(cmd, clReader, clWriter){

			@Override
			public Object execute() throws IOException {
				LinuxI2CHandler h= getHandler(in);
				if (h == null) {
					return null;
				}
				
				System.out.println("Enter command(byte) in hexadecimal: ");
				ReadLine l1 = readLine(in);
				if(l1.goBack){
					return null;
				}
				String command=l1.line;
				System.out.println("Enter value(short) in hexadecimal: ");
				ReadLine l2 = readLine(in);
				if(l2.goBack){
					return null;
				}
				String value=l2.line;
				try {
					byte b = HexStringX.getByteFromHexString(command);
					// Only the low 16 bits of the parsed value are sent. For example, 0x12345 is
					// masked to 0x2345 before the short cast.
					long v= HexStringX.getLongFromHexChar(value);
					h.writeWordData((byte)(b&0x000000FF), (short)(v&0x0000FFFF));
					System.out.println("Done.");
				} catch(Exception e){
					e.printStackTrace();
					System.out.println("Invalid hexadecimal value: "+command+" or "+value);
				}
				return null;
				
			}
		});
		cmd = new CMD("rb");
		addCommand(cmd, new Command(cmd, clReader, clWriter){

			@Override
			public Object execute() throws IOException {
				LinuxI2CHandler h= getHandler(in);
				if (h == null) {
					return null;
				}
				try {
					int b = h.readByte();
					// Masking with 0xFF prints the byte as unsigned, so a result of -1 shows as
					// 0xFF rather than a sign-extended int.
					System.out.println(HexStringX.printFullHex(b&0x000000FF));
				} catch(Exception e){
					e.printStackTrace();
					System.out.println("Invalid hexadecimal value: "+command);
				}
				return null;
				
			}
		});
		cmd = new CMD("wrb");
		addCommand(cmd, new Command(cmd, clReader, clWriter){

			@Override
			public Object execute() throws IOException {
				LinuxI2CHandler h= getHandler(in);
				if (h == null) {
					return null;
				}
				
				System.out.println("Enter command(byte) in hexadecimal: ");
				ReadLine l = readLine(in);
				if(l.goBack){
					return null;
				}
				String command=l.line;
				try {
					byte b = HexStringX.getByteFromHexString(command);
					int r= h.readByte(b);
					System.out.println(HexStringX.printFullHex(r&0x000000FF));
				} catch(Exception e){
					e.printStackTrace();
					System.out.println("Invalid hexadecimal value: "+command);
				}
				return null;
				
			}
		});
		cmd = new CMD("wrw");
		addCommand(cmd, new Command(cmd, clReader, clWriter){

			@Override
			public Object execute() throws IOException {
				LinuxI2CHandler h= getHandler(in);
				if (h == null) {
					return null;
				}
				
				System.out.println("Enter command(byte) in hexadecimal: ");
				ReadLine l1 = readLine(in);
				if(l1.goBack){
					return null;
				}

				String command=l1.line;
				try {
					byte b = HexStringX.getByteFromHexString(command);
					int r= h.readWordData(b);
					// The 0xFFFF mask keeps only the 16-bit word, so a negative return value
					// prints as its unsigned form.
					System.out.println(HexStringX.printFullHex(r&0x0000FFFF));
				} catch(Exception e){
					e.printStackTrace();
					System.out.println("Invalid hexadecimal value: "+command);
				}
				return null;
				
			}
		});
	}
	
	/**
	 * Prompts for the bus and then the address, and points the shared bus handler at that address
	 * with init before returning it. An unknown bus raises IOException, which bypasses the
	 * command's own catch block. A -1 at either prompt returns null, and callers treat null as "do
	 * nothing".
	 */
	private LinuxI2CHandler getHandler(BufferedReader in) throws IOException {
		int bus = readI2CParam(in, "bus");
		if (bus==-1){
			return null;
		}
		if(handlers.get(bus)==null){
			System.out.println("handler for bus not "+bus+" defined");
			throw new IOException("I2C bus " + bus + " not initialized");
		}
		LinuxI2CHandler h= handlers.get(bus);
		int address = readI2CParam(in, "address");
		if (address==-1){
			return null;
		}
		// The address is re-applied on every command because one handler serves all devices on a
		// bus, so the last address given wins.
		h.init(address);
		return h;
	}

	/**
	 * Prints the prompt, reads one line and parses it as a decimal int. It returns -1 on goBack or
	 * on any parse failure, after printing the bad input.
	 */
	private int readI2CParam (BufferedReader in, String label) throws IOException{
		System.out.println("Enter I2C "+label+": ");
		ReadLine l = readLine(in);
		if(l.goBack){
			return -1;
		}
		try {
			return Integer.parseInt(l.line);
		} catch(Exception  e){
			System.out.println("Invalid I2C "+label+": "+l.line);
			return -1;
		}
	}
	

	@Override
	protected void printConsole() {
		System.out.println("init- Init bus");
		System.out.println("wb- Write byte");
		System.out.println("ww- Write word");
		System.out.println("rb- Read byte");
		System.out.println("wrb- Write read byte");
		System.out.println("wrw- Write read word");
		System.out.println("rw- Read word");
		System.out.println("quit - Exit");
		System.out.print("I2C_Console>");
	}

	@Override
	public void executeAsTest() {
		try {
			I2CConsole app = new I2CConsole();
			app.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// No options are declared, so any argument makes parse throw and prints the usage text.
		CLAParser parser = new CLAParser();
		try {
			parser.parse(args);
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}
		try {
			final I2CConsole start = new I2CConsole();
			// The shutdown hook calls stop() on the console even when the JVM ends through
			// System.exit in quit or exit.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					start.stop();
				}
			});
			start.start(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
