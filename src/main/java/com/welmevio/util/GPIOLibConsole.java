/*
 * Runs an interactive text console that drives the native GPIO library through typed commands, so
 * GPI and GPO lines, GPI actions and listeners can be exercised by hand. The GPIO type chosen on
 * the command line selects a GPIOManagement from the global OSManager, and that object is handed
 * to the library's singleton before any command runs. Each command is an anonymous Command
 * registered under its name in the constructor. Its prompts read one line at a time, and a goBack
 * answer abandons the command without calling the library. Two listener objects print the native
 * callbacks, decoding the arrays that arrive as JNA pointers.
 */
package com.welmevio.util;

import com.welmevio.gpio.LinuxGPIONativeLib;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.utils.ConsoleSupport;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.ihg.mutil.ObjectHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class GPIOLibConsole extends ConsoleSupport  {
	
	/**
	 * Singleton native library shared by every command closure; it is assigned once in the
	 * constructor.
	 */
	private LinuxGPIONativeLib gpioLib = null;
	/**
	 * Static so that main can store the parsed option before any instance exists, and so that
	 * executeAsTest and MUXChangeListener reuse the same type to look up the GPIOManagement.
	 */
	private static String type;
	
	/**
	 * One listener instance per console, so running gpil more than once hands the same object to
	 * the library each time.
	 */
	private GPIChangeListener gpiListener = new GPIChangeListener();
	private MUXChangeListener muxListener = new MUXChangeListener();
	
	/**
	 * Wires the management object into the library first, because every command below calls
	 * gpioLib. The command names added here are the ones the console dispatches on.
	 */
	public GPIOLibConsole(String type){
		gpioLib = LinuxGPIONativeLib.getInstance();
		gpioLib.setGPIOManagement(OSManager.getGlobal().getGPIOManagement(type));
		
		CMD cmd = new CMD("quit");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				System.out.println("Exiting...");
				// System.exit runs the JVM shutdown hooks, so when the console was launched from
				// main, the hook that calls stop() still runs; the return is never reached.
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
		
		cmd = new CMD("start");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				System.out.println( "Enable debug messages? ");
				ReadLine line = readLine(in);
				if(line.goBack){
					return null;
				}
				boolean debug = false;
				String command = line.line;
				try{
					// The answer is interpreted by ObjectHelper with false as the fallback
					// argument. Any exception leaves debug false, so an unreadable answer starts
					// the library with debug off rather than prompting again.
					debug = ObjectHelper.figureOutBoolean(command, false);
				}
				catch(Exception e){
					//ignore
				}
				gpioLib.start(debug);
				System.out.println("GPIOLib started. Debug messages are "+(debug? "enabled": "disabled"));
				return null;
			}
		});
		
		cmd = new CMD("stop");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				gpioLib.stop();
				System.out.println("GPIOLib stopped.");
				return null;
			}
		});
		
		cmd = new CMD("debug");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				// -1 marks that no valid number has been entered yet. A non-numeric answer leaves
				// it unchanged and prompts again, and typing -1 itself also prompts again. Any
				// other value, for example 7, goes to gpioLib.debug without a range check.
				int level = -1;
				do{
					System.out.println( "Enter debug level (0-disabled,1,2,3): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						level = Integer.parseInt(command);
					}
					catch(NumberFormatException e){
						System.out.println("Invalid debug level line: "+command);
					}
				}while(level==-1);
				gpioLib.debug(level);
				System.out.println("GPIOLib debug set to: "+level);
				return null;
			}
		});
		
		cmd = new CMD("gpi");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				int gpiLine = -1;
				do{
					System.out.println( "Enter gpi line to monitor (GPI lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						gpiLine = Integer.parseInt(command);
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPI line: "+command);
					}
				}while(gpiLine == -1);
				// Copies the lines already monitored into a new set and adds the entered one, so
				// addGPIs receives the full set. Entering a line that is already there, for
				// example 3 while {3,5} is active, passes {3,5} unchanged.
				Collection<Integer> activeGPIs = gpioLib.getGPIs();
				Collection<Integer> newGPIs = new HashSet<Integer>(activeGPIs);
				newGPIs.add(gpiLine);
				gpioLib.addGPIs(newGPIs); 
				System.out.println("GPIOLib GPI line: "+gpiLine+" registered to be monitored");
				return null;
			}
		});
		cmd = new CMD("gpoget");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				int gpoLine = -1;
				do{
					System.out.println( "Enter gpo line to monitor (GPO lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						gpoLine = Integer.parseInt(command);
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPI line: "+command);
					}
				}while(gpoLine == -1);
				// The number is passed exactly as typed; the prompt says lines are 1-based, but no
				// range check is done here.
				boolean b = gpioLib.getGPO(gpoLine);
				System.out.println("GPIOLib GPO line: "+gpoLine+" value is: "+b);
				return null;
			}
		});
		cmd = new CMD("gposet");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				int gpoLine = -1;
				do{
					System.out.println( "Enter gpo line (GPO lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						gpoLine = Integer.parseInt(command);
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPI line: "+command);
					}
				}while(gpoLine == -1);
				// Boxed so that null can mean no value yet. The loop ends as soon as ObjectHelper
				// returns any Boolean, and only an exception from it causes another prompt.
				Boolean val = null;
				do{
					System.out.println( "Enter gpo status: ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						val = ObjectHelper.figureOutBoolean(command, false);
					}
					catch(Exception e){
						System.out.println("Invalid GPO value: "+command);
					}
				}while(val == null);
				// val is unboxed here and is non-null once the loop above has exited.
				gpioLib.setGPO(gpoLine, val);
				System.out.println("GPIOLib GPO line: "+gpoLine+" set to: "+val);
				return null;
			}
		});
		cmd = new CMD("gpiget");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				int gpiLine = -1;
				do{
					System.out.println( "Enter gpi line to monitor (GPI lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						gpiLine = Integer.parseInt(command);
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPI line: "+command);
					}
				}while(gpiLine == -1);
				boolean b = gpioLib.getGPI(gpiLine);
				System.out.println("GPIOLib GPI line: "+gpiLine+" value is: "+b);
				return null;
			}
		});
		cmd = new CMD("listgpis");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				System.out.println("List of GPIs: "+gpioLib.listGPIs());
				return null;
			}
		});
		cmd = new CMD("delgpis");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				gpioLib.deleteGPIs(); 
				System.out.println("Deleted list of GPI");
				return null;
			}
		});
		
		cmd = new CMD("gpil");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				// After registration, change callbacks arrive in GPIChangeListener.callback, which
				// prints each reported line.
				gpioLib.registerGPIChange(gpiListener);
				System.out.println("GPIOLib GPI listener registered.");
				return null;
			}
		});
		
		cmd = new CMD("gpiaction");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				// Three prompts follow in order: trigger GPI lines, then GPO lines, then the GPO
				// sequence, and goBack at any of them discards everything entered so far. GPI and
				// GPO lines go into HashSets, so repeats collapse and order is lost. The sequence
				// is an ArrayList that keeps both order and duplicates, so "0,1,0" stays [0,1,0].
				Collection<Integer> gpis = new HashSet<Integer>();
				do{
					System.out.println( "Enter comma-separated list of GPI lines (GPI lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						// The answer is trimmed and split on commas, and each piece is parsed as
						// an int. A piece that fails to parse prints the error, and the loop
						// repeats while the set is still empty.
						List<String> l = StringUtil.toList(StringUtil.btrim(command), ",");
						for(String s : l){
							gpis.add(Integer.parseInt(s));
						}
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPI lines: "+command);
					}
				}while(gpis.size()==0);
				Collection<Integer> gpos = new HashSet<Integer>();
				do{
					System.out.println( "Enter comma-separated list of GPO lines (GPO lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						List<String> l = StringUtil.toList(StringUtil.btrim(command), ",");
						for(String s : l){
							gpos.add(Integer.parseInt(s));
						}
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPO lines: "+command);
					}
				}while(gpos.size()==0);
				List<Integer> seq = new ArrayList<Integer>();
				do{
					System.out.println( "Enter comma-separated list of GPO sequence (sequences start at 0): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						List<String> l = StringUtil.toList(StringUtil.btrim(command), ",");
						for(String s : l){
							seq.add(Integer.parseInt(s));
						}
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPO seq: "+command);
					}
				}while(seq.size()==0);
				// The GPI and GPO sets and the ordered sequence are passed together as one action
				// definition.
				gpioLib.addGPIAction(gpis, gpos, seq);
				System.out.println("GPIOLib GPIAction with gpis: "+gpis+", gpos: "+gpos+" and sequence: "+seq+" registered to be monitored");
				return null;
			}
		});
		cmd = new CMD("gpimirror");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				// Uses the same GPI and GPO prompting as gpiaction, but with no sequence step;
				// both sets go to addGPIMirrorAction.
				Collection<Integer> gpis = new HashSet<Integer>();
				do{
					System.out.println( "Enter comma-separated list of GPI lines (GPI lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						List<String> l = StringUtil.toList(StringUtil.btrim(command), ",");
						for(String s : l){
							gpis.add(Integer.parseInt(s));
						}
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPI lines: "+command);
					}
				}while(gpis.size()==0);
				Collection<Integer> gpos = new HashSet<Integer>();
				do{
					System.out.println( "Enter comma-separated list of GPO lines (GPO lines start at 1): ");
					ReadLine line = readLine(in);
					if(line.goBack){
						return null;
					}
					String command = line.line;
					try{
						List<String> l = StringUtil.toList(StringUtil.btrim(command), ",");
						for(String s : l){
							gpos.add(Integer.parseInt(s));
						}
					}
					catch(NumberFormatException e){
						System.out.println("Invalid GPO lines: "+command);
					}
				}while(gpos.size()==0);
				gpioLib.addGPIMirrorAction(gpis, gpos); 
				System.out.println("GPIOLib GPIMirrorAction with gpis: "+gpis+", gpos: "+gpos);
				return null;
			}
		});
		
		cmd = new CMD("gpil2");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				// Registers muxListener, so GPI action callbacks are printed by
				// MUXChangeListener.callback.
				gpioLib.registerGPIAction(muxListener);
				System.out.println("GPIAction listener registered.");
				return null;
			}
		});
		
		cmd = new CMD("listgpiactions");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				System.out.println("List of GPI Actions: "+gpioLib.listGPIActions());
				return null;
			}
		});
		cmd = new CMD("delgpiactions");
		addCommand(cmd, new Command(cmd, clReader, clWriter) {
			@Override
			public Object execute() throws IOException {
				gpioLib.deleteGPIActions(); 
				System.out.println("Deleted list of GPI Actions");
				return null;
			}
		});
		
		
	}
	@Override
	protected void printConsole() {
		System.out.println();
		System.out.println("*****************************************");
		System.out.println("*    GPIO Native Lib Console Menu       *");
		System.out.println("*****************************************");
		System.out.println("start- Start Native GPIO operation");
		System.out.println("stop- Stop Native GPIO operation");
		System.out.println("debug- Enable/Disable debug messages");
		System.out.println("gpi- Add GPI line to listen to");
		System.out.println("listgpis- Lists active GPI lines list");
		System.out.println("delgpis- Clear GPI lines list");
		System.out.println("gpiaction- Add GPI action");
		System.out.println("listgpiactions- Lists active GPI actions lines list");
		System.out.println("delgpiactions- Clear GPI actions list");
		System.out.println("gpil- Add GPI listener");
		System.out.println("gpil2- Add GPI action listener");
		
		System.out.println("gposet- Set GPO value");
		System.out.println("gpoget- Get GPO value");
		System.out.println("gpiget- Get GPI value");
		System.out.println("quit - Exit");
		System.out.print("GPIOLib_Console>");
	}
	@Override
	public void executeAsTest() {
		try{
			GPIOLibConsole app = new GPIOLibConsole(type);
			app.run();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void main(String[] args) {
		CLAParser parser = new CLAParser();
		parser.addStringOption("t", "type", "GPIO type "+
				"(PRPB_ADRD_M_60_03_GPIO ADRD_M_150_03_GPIO)", true, false);
		
		try{
			// A parse failure prints the usage text and returns before any console is built.
			parser.parse(args);
			// With null as the default, an absent option leaves type null, and that null is what
			// the constructor passes to getGPIOManagement.
			type = parser.getStringOptionValue("t", null);
		}
		catch(OptionException e){
			parser.printUsage(System.out, true);
			return;
		}
		
		try{
			final GPIOLibConsole start = new GPIOLibConsole(type);
			// The hook calls this console's stop() when the JVM shuts down, including the shutdown
			// caused by System.exit in quit and exit.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					start.stop();
				}
			});
			start.start(false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private class GPIChangeListener implements LinuxGPIONativeLib.GpiChangeInterruption{
		/**
		 * Receives two parallel native arrays of length entries, names as C strings and values as
		 * ints, so index i pairs names[i] with values[i]. A length of 0 prints nothing.
		 */
		public void callback(Pointer gpi_names, Pointer gpi_values,int length) {
			// getIntArray reads length ints from offset 0; getStringArray reads length string
			// pointers and copies each one into a Java String.
			int[] values = gpi_values.getIntArray(0, length);
			String[] names = gpi_names.getStringArray(0, length);
			for(int i=0;i<length;i++){
				System.out.println(DateUtil.toNiceDateString()+" GPI["+names[i]+"] "+values[i]);
			}
		}	
	}
	private class MUXChangeListener implements LinuxGPIONativeLib.GpoStateInterruption{
		/**
		 * Receives the controlling GPI name, the GPO values and names (array_length entries each),
		 * and the GPI names and values (gpis_length entries each). Each pair of arrays is matched
		 * by index.
		 */
		public void callback(String gpi, Pointer gpos_value, Pointer gpos_name, int array_length,
				Pointer gpis, Pointer gpis_val,int gpis_length) {
			// Looked up on every callback from the static type, so it comes from the same type
			// that was used to configure the library in the constructor.
			GPIOManagement gpio = OSManager.getGlobal().getGPIOManagement(type);
			Date date= new Date();
		      
			System.out.print("MUXChangeListener[" + new Timestamp(date.getTime()) + "] ");
			System.out.println("MUXChangeListener[INFO] [control GPI: " + gpi + "]:");
			//GPIs info
			int[] gpis_values = gpis_val.getIntArray(0, gpis_length);
			String[] gpis_name = gpis.getStringArray(0, gpis_length);
			for(int i=0;i<gpis_length;i++){
				// GPI names are translated to pin numbers through GPIOManagement with false as the
				// second argument. The GPO entries below are printed under their raw native names
				// instead.
				System.out.println("MUXChangeListener GPI[" + gpio.getGPIOPinNumber(gpis_name[i], false) + "] "+gpis_values[i]);
			}
			
			//GPOs info
			int[] agpos_value = gpos_value.getIntArray(0, array_length);
			String[] agpos_name = gpos_name.getStringArray(0, array_length);
			for(int i=0;i<array_length;i++){
				System.out.println("\t GPO[" + agpos_name[i] + "] = " + agpos_value[i]);
			}
		}	
	}
}
