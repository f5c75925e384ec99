/*
 * Drives a 16-port I2C expander through an I2CHandler, sending ports 0 to 7 and 8 to 15 as two
 * bytes per write, and splitting a read 16-bit word into one boolean per port. The handler comes
 * either from the constructor or from init(), which looks it up by bus number; every port call
 * first checks this through validate. configureAsInputs should come before setPorts or setPort,
 * because each later write forces input-flagged ports to 1 and so keeps them readable.
 */
package com.welmevio.impl.hw.i2c;

import com.welmevio.os.OSManager;
import com.welmevio.os.io.IOHandler;
import com.welmevio.os.io.i2c.I2CHandler;
import com.welmevio.os.linux.i2c.LinuxI2CHandler;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Driver for the PCF8575C I2C expander with 16 input/outputs.
 */
public class I2C_PCF8575C_Driver extends InitializableBase{
	private static final int OUTPUT_SIZE=16;
	private static ClassLog log = ClassLogFactory.getLog("[OS_MANAGER.GPIO]");
	private I2CHandler handler;
	private int bus;
	private int address;
	/**
	 * All false by default, so before configureAsInputs, setPorts holds no port high on its own.
	 */
	private boolean[] inputs = new boolean[OUTPUT_SIZE];
	private boolean inited = false;
	
	public I2C_PCF8575C_Driver(){
		
	}
	/**
	 * Ready at once; the later init() is a no-op because inited is already true.
	 */
	public I2C_PCF8575C_Driver(I2CHandler handler, int address){
		if (handler==null) throw new IllegalArgumentException();
		this.handler = handler;
		this.bus = handler.getBusNumber();
		this.address = address;
		if (handler!=null){
			inited = true;
		}
	}
	/**
	 * Leaves inited false, so init() must find the handler for this bus before any port call.
	 */
	public I2C_PCF8575C_Driver(int busNumber, int address){
		bus = busNumber;
		this.address = address;
	}
	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Both settings default to 1 when absent from the configuration.
		bus = ch.getInt("bus",1);
		address = ch.getInt("address",1);
	}
	/**
	 * Handlers are keyed by the bus number as a decimal string; if the map or the bus is missing,
	 * it logs and returns without throwing, leaving inited false so later port calls fail in
	 * validate.
	 */
	public synchronized void init() throws IOException {
		if (!inited) {
			Map<String,IOHandler> i2cs = OSManager.getGlobal().getGPIOManagement().getHandlers(I2CHandler.class);
			if (i2cs==null){
				log.warn("I2C handlers not definied.");
				return;
			}
			handler = (I2CHandler)i2cs.get(""+bus);
			if (handler==null){
				log.warn("I2C handlers in bus "+bus+" not defined. Available channels: "+i2cs.keySet());
				return;
			}
			inited = true;
		}
	}
	/**
	 * sets what i2c ports are set as input ports
	 * @param ins boolean array to configure each i2c port as high impedance input
	 * @throws IOException 
	 */
	public void configureAsInputs(boolean[] ins) throws IOException{
		if (ins==null||ins.length!=OUTPUT_SIZE){
			String msg = "Input configuration has an invalid size["+(ins==null?"not defined":""+ins.length)+"]. It must be "+OUTPUT_SIZE;
			LogUtil.logWithFrequency(this.getClass().getName()+"IN_OUT_OF_RANGE",200,log,msg,2);
			throw new RuntimeException(msg);
		}
		validate();
		handler.init(address);
		byte lowPorts = 0x0;
		// Bit i of the first byte is port i, and bit i of the second is port i+8; e.g. inputs 8
		// and 9 give 0x00 and 0x03.
		for (int i=0;i<8;i++){
			if (ins[i]) {
				lowPorts |= 1<<i;
			}
		}
		byte highPorts = 0x0;
		for (int i=0;i<8;i++){
			if (ins[i+8]) {
				highPorts |= 1<<i;
			}
		}
		handler.writeByteData(lowPorts, highPorts);
		// Kept by reference, not copied, so later changes by the caller affect setPorts. setPorts
		// before this call treats no port as an input.
		inputs = ins;
	}
	
	public boolean readPort(int port) throws IOException{
		if (port<0||port>15){
			String msg = "Port out of range[0..16]: "+port;
			LogUtil.logWithFrequency(this.getClass().getName()+"PORT_OUT_OF_RANGE",200,log,msg,2);
			throw new RuntimeException(msg);
		}		
		boolean[] res = readPorts();
		return res[port];
	}
	public boolean[] readPorts() throws IOException{
		validate();
		handler.init(address);
		// Bit i of the word becomes port i, e.g. 0x0300 reads ports 8 and 9 as high; the cast
		// keeps only 16 bits.
		short ret = (short)handler.readWordData((byte) 0x41);
		boolean[] bb = new boolean[OUTPUT_SIZE];
		for (int i=0;i<OUTPUT_SIZE;i++){
			bb[i] = ((ret>>i)&1) == 1;
		}	
		return bb;
	}
	public void setPorts(boolean[] high)throws IOException{
		if (high==null||high.length!=OUTPUT_SIZE){
			String msg = "Output configuration has an invalid size["+(high==null?"not defined":""+high.length)+"]. It must be "+OUTPUT_SIZE;
			LogUtil.logWithFrequency(this.getClass().getName()+"IN_OUT_OF_RANGE",200,log,msg,2);
			throw new RuntimeException(msg);
		}
		validate();
		handler.init(address);
		byte lowPorts = 0x0;
		for (int i=0;i<8;i++){
			// Input ports are written as 1 whatever the requested value.
			if (high[i]||inputs[i]) {
				lowPorts |= 1<<i;
			}
		}
		byte highPorts = 0x0;
		for (int i=0;i<8;i++){
			if (high[i+8]||inputs[i+8]) {
				highPorts |= 1<<i;
			}
		}
		handler.writeByteData(lowPorts, highPorts);
	}
	public void setPort(int port, boolean high)throws IOException{
		if (port<0||port>15){
			String msg = "Port out of range[0..16]: "+port;
			LogUtil.logWithFrequency(this.getClass().getName()+"PORT_OUT_OF_RANGE",200,log,msg,2);
			throw new RuntimeException(msg);
		}	
		validate();
		handler.init(address);
		// Every other port is written low except input ports, which setPorts keeps at 1; e.g.
		// setPort(3,true) with inputs 8 and 9 sends 0x08 and 0x03.
		boolean[] bb = new boolean[OUTPUT_SIZE];
		bb[port] = high;
		setPorts(bb);
	}
	private void validate() {
		// Logs through the rate-limited LogUtil path, then throws, so any port call before a
		// successful init fails here.
		if (!inited){
			String msg = "I2C handler in bus "+bus+" is not inited";
			LogUtil.logWithFrequency(this.getClass().getName()+"NOT_INITED",200,log,msg,2);
			throw new RuntimeException(msg);
			
		}
	}
    /**
     * Prints only the ports flagged in inputs; both arrays must be at least as long as outs.
     */
    private static void printPorts(boolean[] outs, boolean inputs[]){
    	for (int i=0;i<outs.length;i++){
    		if (inputs[i]) System.out.println("port-"+i+": "+outs[i]);
    	}
    }
    
	public static void main(String args[]){
		try{
			LinuxI2CHandler handler = new LinuxI2CHandler(1);
			handler.init(0x20);
			I2C_PCF8575C_Driver driver = new I2C_PCF8575C_Driver(handler,0x20);
			driver.init();
			boolean[] ins = new boolean[OUTPUT_SIZE];
			ins[8] = true;
			ins[9] = true;
			boolean[] outOn = new boolean[OUTPUT_SIZE];
			outOn[0] = true;
			outOn[1] = true;
			boolean[] outOff = new boolean[OUTPUT_SIZE];
			outOff[0] = false;
			outOff[1] = false;
			driver.configureAsInputs(ins);
			int counter = 10;
			// Inside the loop counter runs from 9 down to 0, so it starts with outOff and ends
			// with outOn at 200 ms steps; the second loop then reads and prints ports 8 and 9 ten
			// times, a second apart.
			while (counter-->0){
				if (counter%2==0)driver.setPorts(outOn);
				else driver.setPorts(outOff);
				Thread.sleep(200);
				
			}
			counter = 10;
		    while (counter-->0){
			    boolean[] bb = driver.readPorts();
			    printPorts(bb, ins);
			    Thread.sleep(1000);
		    }
		}
		catch(Exception t){
			t.printStackTrace();
		}
	}
}
