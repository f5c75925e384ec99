/*
 * Opens a serial port, then loops reading menu words from standard input and turning them into
 * Command objects. The cmd command prompts for a hex string and a synchronous flag; sendCommand
 * writes a two-byte check value into the last two bytes, sends the frame and, when synchronous,
 * reads back a length-prefixed reply. The port streams in and out are set by open, which the
 * constructor calls, so sending works only after a successful open; quit closes the port and
 * exits.
 */
package com.welmevio.utils;

import com.thingmagic.ReaderException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class M6eSerialConsole {

    /**
     * Set by main from -b, default 115200, before the constructor is called.
     */
    private static Integer baudrate;

    private BufferedReader clReader;
    private PrintWriter clWriter;

    private CommPortIdentifier portIdentifier;

    private int defaultBaudrate;

    private SerialPort serialPort;

    private InputStream in;

    private OutputStream out;

    private boolean opened;

    static enum CMD {quit, cmd};

    /**
     * Hex string of the last command sent; it is shown in the prompt and reused when the next
     * reply is void.
     */
    private String lastCommand = null;
	
	public M6eSerialConsole(String deviceName, int baudrate) throws IOException {
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(
					sanitizeComPortName(deviceName));
			if (portIdentifier.isCurrentlyOwned())
			{
				System.out.println("Error: Port is currently in use");
				throw new RuntimeException(
						"Error: Port " + sanitizeComPortName(deviceName) + " is currently in use");
			}
			this.defaultBaudrate = baudrate;
			// open must run after defaultBaudrate is set because it configures the port with that
			// rate; its ReaderException becomes an IOException below.
			open();
		} catch (NoSuchPortException e) {
			throw new IOException("Error: Port " + sanitizeComPortName(deviceName) + " not found");
		} catch (ReaderException e) {
			throw new IOException("Error openning port " + sanitizeComPortName(deviceName) + ". Error msg: "
					+ e.getMessage());
		}
	}

	public void open() throws ReaderException{
	    if (portIdentifier != null && !portIdentifier.isCurrentlyOwned()) {
	        try {
	        	// Waits up to 1000 ms for ownership and records this class's name as the owner.
	        	CommPort commPort = portIdentifier.open(this.getClass().getName(), 1000);
	        	if (commPort instanceof SerialPort) {
		            serialPort = (SerialPort) commPort;
		            serialPort.setSerialPortParams(defaultBaudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
		                    SerialPort.PARITY_NONE);
		            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		            serialPort.enableReceiveThreshold(2);
		            serialPort.disableReceiveThreshold();
		            // With the receive threshold disabled, a read on the port stream returns once
		            // data arrives or 500 ms pass.
		            serialPort.enableReceiveTimeout(500);
		            in = serialPort.getInputStream();
		            out = serialPort.getOutputStream();
		            opened = true;
	        	} else {
	        		System.out.println("Error: Only serial ports are handled by this example.");
	        	}
	        } catch (PortInUseException e) {
	            throw new ReaderException("Port " + portIdentifier + " is in use.");
	        } catch (UnsupportedCommOperationException e) {
	            e.printStackTrace();
	            throw new ReaderException("UnsupportedCommOperationException: " + e.getMessage());
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw new ReaderException("open IOException: " + e.getMessage());
	        }
	    } else {
	        throw new ReaderException("Port " + portIdentifier + " is not a valid port.");
	    }
	}
	
	private String sanitizeComPortName(String portName) {
		return portName;
	}

	public void run() {
		try {
			clReader = new BufferedReader(new InputStreamReader(System.in));
			clWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));

			while(true) {
				System.out.println("Choose an option:");
				System.out.println("status - See status");
				System.out.println("cmd - Send CMD request");
				System.out.println("quit - Exit");
				System.out.print("M6eConsole>");
				// A null result, meaning no CMD word matched, simply redraws the menu.
				Command cmd = parseCommand();
				if(cmd == null) {
					continue;
				}
				try {
					// For cmd this prints only a line separator, because sendCommand prints the
					// request and response itself.
					System.out.print(cmd.execute());
				} catch(IOException e) {
					e.printStackTrace();
					System.out.print("Error executing: " + cmd);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private Command parseCommand() throws IOException {
        String line = clReader.readLine();
        line = StringUtil.btrim(line);
        CMD cmd = EnumUtil.getEnumForString(CMD.class, line);
        if (cmd == null) {
            return null;
        }

        Command c = null;

		if (CMD.quit.equals(cmd)) {
			c = new Command(cmd, clReader, clWriter) {
				Object execute() throws IOException {
					System.out.println("Exiting...");
					if(serialPort != null) {
						try {
							serialPort.close();
						} catch(Exception e) {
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
						// Inside the Command subclass, in and out are the inherited console reader
						// and writer, not the serial streams; only sendCommand uses the serial
						// streams.
						out.println("Type command (hex value):" + (lastCommand == null ? "": lastCommand));
						out.flush();
						String cmd = in.readLine();
  					    // A reply that ObjectHelper.isVoid rejects falls back to the previous
  					    // command when one exists.
  					    if(ObjectHelper.isVoid(cmd) && lastCommand != null) {
                            cmd = lastCommand;
                        }
						out.println("Is asynch? (true/false): false");
						out.flush();
						String line = in.readLine();
                        boolean asynch = ObjectHelper.figureOutBoolean(line, false);
						sendCommand(HexStringX.getArrayFromHexString(cmd), asynch);
                        lastCommand = cmd;
					} catch(Exception e) {
						// Any failure, including a bad hex string, is wrapped in an IOException,
						// which run catches to print an error and show the menu again.
						throw new IOException(e);
					}
					return "" + System.getProperty("line.separator");
				}
			};
        }

		return c;
    }
	
	public static void main(String[] args) throws Exception {
		// Setup parser.
		CLAParser parser = new CLAParser();
		parser.addStringOption("p", "port", "Port", true, false);
        parser.addIntegerOption("b", "baudrate", "Baudrate", false, false);

		String host;

		try {
			// Parse program arguments.
			parser.parse(args);
			// Extract parameters.
			host = parser.getStringOptionValue("p", null);
			baudrate = parser.getIntegerOptionValue("b", 115200);
		} catch (OptionException e) {
			// Failed to parse arguments. Print usage instructions.
			parser.printUsage(System.out, true);
			return;
		}
		
		try {
			M6eSerialConsole app = new M6eSerialConsole(host, baudrate);
			app.run();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private void sendCommand(byte[] command, boolean asynch) throws IOException {
        // crc overwrites the last two bytes of the array in place, so the typed hex must include
        // two placeholder bytes.
        crc(command);
        int counter = 1;
        try {
            while(counter-- > 0) {
                printRequest(command, command.length);
                out.write(command);
                out.flush();
                if(!asynch) {
                    // Sized for the largest reply: two header bytes, up to 0xFF data bytes counted
                    // by the length byte, and five trailing bytes, 262 in total.
                    byte[] response = new byte[2 + 0xFF + 5];
                    Thread.sleep(100);
                    int length = in.read(response, 0, 2);
                    if(length != 2) {
                        throw new IOException("Error reading response.");
                    }
                    // response[1] is read as an unsigned count of data bytes and five more bytes
                    // are requested; for example 0x03 asks for 8 bytes, so a full reply totals 10.
                    length += in.read(response, 2, (response[1] & 0xFF)+5);
                    printResponse(response, length);
                }
            }
        } catch(Exception e1) {
            // Errors, including the short-header IOException above, are printed here and are not
            // passed to the caller.
            e1.printStackTrace();
        }
    }

	int[] crcTable = {0x0000, 0x1021, 0x2042, 0x3063,
				0x4084, 0x50a5, 0x60c6, 0x70e7,
				0x8108, 0x9129, 0xa14a, 0xb16b,
				0xc18c, 0xd1ad, 0xe1ce, 0xf1ef}; 
    
	/**
	 * Needs at least two bytes. Starting from 0xFFFF, each byte from index 1 up to the
	 * third-to-last is fed through the 16-entry table high nibble first, indexed by the register's
	 * top four bits; the result is stored high byte first. For a 6-byte frame, bytes 1 to 3 are
	 * covered and bytes 4 and 5 receive the value.
	 */
	private void crc(byte[] command) {
		int crc = 0xFFFF;

		int i = 0;
		for(i = 1; i < command.length-2; i++)
		{
			// The & 0x0F drops the sign bits that >> copies in from a negative byte.
			crc = (crc << 4 |(command[i] >> 4) & 0x0F)^crcTable[crc>>12];
			// Masking back to 16 bits keeps crc>>12 within the table's 0 to 15 range on the next
			// step.
			crc = crc & 0xFFFF;
			crc = (crc << 4 | (command[i] >> 0) & 0x0F)^crcTable[crc>>12];
			crc = crc & 0xFFFF;			
		}
		command[command.length-2] = (byte)((crc >> 8) & 0xFF);
		command[command.length-1] = (byte) (crc & 0xFF);
	}

    private static void printResponse(byte[] response, int length) {
        System.out.println("Response[" + length + "] " + HexStringX.printHex(response, 0, length));
    }

    private static void printRequest(byte[] response, int length) {
        System.out.println("Request[" + length + "] " + HexStringX.printHex(response, 0, length));
    }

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
