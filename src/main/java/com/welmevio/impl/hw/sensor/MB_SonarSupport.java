/*
 * Polls a sonar sensor over a serial port from a scheduler task. Each frame is an 'R', three digit
 * bytes and a carriage return, which it parses into a number. The number goes through the
 * subclass's convert and the optional filter, then to the listeners. onInit reads the settings,
 * init schedules polling and opens the port, and stop cancels the task and closes the port.
 * Polling and stop lock the same instance. On failures, the port is reopened after an external
 * reconnect script chosen by reconnectMethod.
 */
package com.welmevio.impl.hw.sensor;

import com.welmevio.os.OSUtil;
import com.welmevio.os.io.AnalogSensorHandler;
import com.welmevio.util.LoaderUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.math.DiscreetTimeDigitalFilter;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.mutil.ObjectHelper;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.URLUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class MB_SonarSupport extends SensorSupport implements AnalogSensorHandler {
	/**
	 * Last decoded three-digit value, taken before convert and filter; getMeasure returns it, and
	 * it is 0 until the first complete frame.
	 */
	private float lastMeasure;
	
	private String port;
	private CommPortIdentifier portIdentifier;
	private SerialPort serialPort;
	
	/**
	 * Supply voltage for subclasses' convert, 3.3 unless configured.
	 */
	protected float vcc;
	/**
	 * Polling interval in milliseconds, 40 unless configured.
	 */
	private int period;
	private String threadName;
	/**
	 * Set by start and by a successful restart in readMesure. While it is true, init only marks
	 * the instance inited and neither schedules polling nor opens the port.
	 */
	private boolean started;
	private boolean inited;
	
	private CommPort commPort;

	/**
	 * Temporary copy of the reconnect script. It is created on first use and then reused; for
	 * kermit the port name is substituted only at creation.
	 */
	private File reconnectScript;
	/**
	 * Seconds between forced port restarts in readMesure; zero or less disables them. The default
	 * of 300 means one restart every 300000 ms.
	 */
	private int reconnectTime;
	/**
	 * Starts at 0, so with reconnectTime above zero the first poll already forces a restart.
	 */
	private long lastReconnectTime;
	
	private boolean enableReconnect;
	private String reconnectMethod;
	/**
	 * Milliseconds to sleep after running the reconnect script; zero or less skips the sleep.
	 */
	private int reconnectSleeptime;
	
	/**
	 * Non-null while polling is scheduled. stop clears it, and the callback then returns false.
	 */
	private SchedulerService service;
	
	private DiscreetTimeDigitalFilter filter;
	
	/**
	 * When true, each poll writes 'A' before reading a frame.
	 */
	private boolean needRequest;
	
	private ScheduledFuture<?> task;
	
	protected abstract float convert(float measure);
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.port = ch.getString("port");
		this.vcc = (float)ch.getDouble("vcc", 3.3f);
		this.period = ch.getInt("period", 40);
		this.needRequest = ch.getBoolean("needRequest", false);
		this.enableReconnect = ch.getBoolean("enableReconnect", true);
		
		this.reconnectMethod = ch.getString("reconnectMethod", "kermit");
		this.reconnectTime = ch.getInt("reconnectTime", 300);
		this.reconnectSleeptime = ch.getInt("reconnectSleeptime", 200);
		
		// May be null, in which case readings are passed on unfiltered.
		this.filter = (DiscreetTimeDigitalFilter) ch.getObject("filter"); 
		
		// Class.toString adds a "class " prefix, so the name reads "class
		// com.welmevio...MB_SonarSupport-<port>".
		this.threadName = MB_SonarSupport.class + "-" + this.port;
	}
	
	public float getMeasure() {
		return lastMeasure;
	}
	
	@Override
	public synchronized void init() throws IOException {
		// A repeated init neither reschedules polling nor reopens the port: a started instance is
		// only marked inited, and an inited one returns at once.
		if(started){
			inited = true;
			return;
		}
		else if(inited){
			return;
		}
		
		// Polling is scheduled only when no service is held, which is the case at first init or
		// after stop. If opening the port below fails, the task stays scheduled and its polls keep
		// running readMesure.
		if(this.service == null){
			
			this.service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			
			if (this.task != null) {
				this.task.cancel(true);
			}
			// The first poll runs 2000 ms after scheduling, then every period ms. The callback
			// returns true, keeping the task alive, until stop().
			this.task = this.service.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
				@Override
				public String getName() {
					return threadName;
				}
				@Override
				public boolean callback() {
					// stop() closes the port under the same lock, never during a read.
					synchronized (MB_SonarSupport.this) {
						if (service == null) {
							return false;
						}
						readMesure();
					}
					return true;
				}

			}, 2000, period, TimeUnit.MILLISECONDS);
		}
		
		// A failed open reports an error code (8 for no port, 16 for in use, 4 for unsupported),
		// leaves inited false so a later init retries, and rethrows as an IOException that wraps
		// the cause.
		try{
			initSerialPort();
			notifyStateChange(SensorState.INITED);
			inited = true;
		}
		catch(NoSuchPortException nspe){
			notifyError(8);
			log.warn(getId() + " port " + port + " cannot be found. The sensor may be disconnected or another process may be using it?");
			throw new IOException("NoSuchPortException", nspe);
		}
		catch(PortInUseException piue){
			notifyError(16);
			log.warn(getId() + " port " + port + " is in use. Are there other instances using the sensor?");
			throw new IOException("NoSuchPortException", piue);
		}
		catch(UnsupportedCommOperationException e){
			notifyError(4);
			log.warn(getId() + " port " + port + " is not supported. Is the right sensor connected?");
			throw new IOException("UnsupportedCommOperationException", e);
		}
	}
	

	private void initSerialPort() throws PortInUseException, UnsupportedCommOperationException, NoSuchPortException, IOException {
		// The reconnect script always runs and sleeps before the port is searched, on the first
		// open and on every restart alike.
		fixReconnect();
		@SuppressWarnings("rawtypes")
		Enumeration ports = CommPortIdentifier.getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier cpi = (CommPortIdentifier) ports.nextElement();
			if (cpi.getName().equals(this.port)) {
				portIdentifier = cpi;
				break;
			}
		}
		// Still null when no identifier's name equals the configured port, because restartPort
		// clears the previous identifier before calling here.
		if (portIdentifier == null) {
			LogUtil.logWithFrequency(this.getClass().getName()+"PORTNOTFOUND_"+this.port, 200, log, "Port " + this.port + " cannot be found.", 4);
			throw new NoSuchPortException();
		}
		if (portIdentifier.isCurrentlyOwned()) {
			LogUtil.logWithFrequency(this.getClass().getName()+"PORTUSED_"+this.port, 200, log, "Port " + this.port + " is currently in use by the OS.", 4);
			throw new PortInUseException();
		}
		commPort = portIdentifier.open(this.getClass().getName(), 1000); // open port (application name, timeout in ms)
		if (commPort instanceof SerialPort) {
			serialPort = (SerialPort) commPort;
			// Fixed line settings: 9600 baud, 8 data bits, 1 stop bit, no parity.
			serialPort.setSerialPortParams(9600, // baud rate
					SerialPort.DATABITS_8, // data bits
					SerialPort.STOPBITS_1, // stop bit
					SerialPort.PARITY_NONE); // parity
			serialPort.disableReceiveThreshold();
			// Each read waits at most 200 ms for incoming data.
			serialPort.enableReceiveTimeout(200);
			if (debug) {
				log.info("Connected to port: " + port);
			}
		}
		else {
			throw new UnsupportedCommOperationException("Port " + port + " is of a wrong type: " + commPort.getClass().getName());
		}
	}
	
	private void readMesure() {
		// Before start, a sensor in error only tries a restart on this poll; success sets started.
		if(!started && isInError()){
			if(restartPort()){
				started = true;
			}
			return;
		}
		
		long now = System.currentTimeMillis();
		// lastReconnectTime advances even when the restart fails, so this branch waits a full
		// interval before forcing another restart.
		if(reconnectTime > 0 && now-lastReconnectTime > 1000*reconnectTime){
			restartPort();
			lastReconnectTime = now;
		}
		
		byte[] bb = new byte[3];
        try{
        	if( SensorState.IN_ERROR.equals(getInternalState()) || 
        		SensorState.IN_PERSISTENT_ERROR.equals(getInternalState()) ){
        		// If the sensor is in error and the port cannot be reopened, this poll is skipped.
        		if(!restartPort()){
        			return;
        		}
        	}
        	
            InputStream is = serialPort.getInputStream();
            OutputStream os = serialPort.getOutputStream();

            if (needRequest) {
                os.write('A');
            }
            
            int i;
            int counter = 0;
            boolean restart = false;
            
            // Skips bytes until an 'R' arrives. End of stream, or an 11th non-'R' byte, restarts
            // the port and reports error 32.
            while( (i=is.read()) != 'R' ) {
            	if(i==-1){
            		restart = true;
            		break;
            	}
            	counter++;
		    	if(counter > 10){
		    		restart = true;
		    		break;
		    	}
            }
            
            if(restart){
            	restartPort();
            	notifyError(32);
        		return;
            }
            
            // The three bytes after 'R' are taken as digits; only end of stream is checked.
            int a = is.read();
            int b = is.read();
            int c = is.read();
            if(a==-1 || b==-1 || c==-1){
            	restartPort();
            	notifyError(32);
        		return;
            }
            
            // counter continues from the 'R' scan, so bytes skipped before 'R' and before the
            // carriage return share the limit of 10. An end-of-stream value here only counts
            // toward that limit.
            while( (i=is.read()) != 13 ) {
		    	counter++;
		    	if(counter > 10){
		    		restart = true;
		    		break;
		    	}
            }

            if(restart){
            	restartPort();
            	notifyError(32);
        		return;
            }
            
            // Decodes the ASCII digits; for example, '3','4','5' give 3*100+4*10+5 = 345.
            lastMeasure = (a-48)*100 + (b-48)*10 + (c-48);

            float realMeasure = convert(lastMeasure);
            // Negative converted values are dropped with a rate-limited log, and no state change
            // or listener call follows.
            if(realMeasure < 0){
            	LogUtil.logWithFrequency(this.getClass().getName()+"INVALID", 
            			2000, log, "Invalid measure. Less than 0", 2);
                return;
            }
            
            if(this.filter != null){
            	realMeasure = (float) this.filter.realTimeFilter(realMeasure);
                if(Double.isNaN(realMeasure)){
                	LogUtil.logWithFrequency(this.getClass().getName()+"INVALID", 
                			2000, log, "Invalid measure", 2);
                    return;
                }
            }
            
            // Only a reading that passed every check marks the sensor working and reaches
            // listeners.
            notifyStateChange(SensorState.WORKING);
        	notifyListeners(realMeasure);
        	
        	if(verbose ){
        		log.info("Measure["+realMeasure+",raw:"+lastMeasure+"]: " + new String(bb));
        	}
        	else if(debug){
        		log.info("Measure: " + realMeasure);
        	}
        	
        }catch(IOException e){
        	// IO failures are logged at most once per 200 ms key window and reported as error 4;
        	// the next poll retries.
        	LogUtil.logWithFrequency(this.getClass().getName()+"IOERROR", 200, log, "IO error " + e.getMessage(), 4);
        	notifyError(4);
        }
	}

	
	/**
	 * Closes the port, clears the identifier so initSerialPort searches again, and returns true
	 * only when the port reopens. A failed reopen reports 4, 16 or 8 like init, and an IOException
	 * reports 4 and logs at most once per 600000 ms.
	 */
	private boolean restartPort(){
		if(this.serialPort != null){
    		this.serialPort.close();
		}
		if(this.commPort != null){
    		this.commPort.close();
		}
		this.portIdentifier = null;
		try {
        	fixReconnect();
			initSerialPort();
			return true;
		}
		catch(UnsupportedCommOperationException e){
			notifyError(4);
			LogUtil.logWithFrequency(this.getClass().getName()+"UnsupportedCommOperationException", 
					200, log, "UnsupportedCommOperationException error " + e.getMessage(), 4);
		}
		catch(PortInUseException piue){
			notifyError(16);
			LogUtil.logWithFrequency(this.getClass().getName()+"PortInUseException", 
					200, log, "PortInUseException error " + piue.getMessage(), 4);
		}
        catch (NoSuchPortException e1) {
			notifyError(8);
			LogUtil.logWithFrequency(this.getClass().getName()+"NoSuchPortException", 200, log, "NoSuchPortException error " + e1.getMessage(), 4);
		}
        catch (IOException e2) {
        	notifyError(4);
        	if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName()+"IOException", 600000)){
        		log.error("IOException error " + e2.getMessage());
        	}
		}
		return false;
	}
	
	private void fixReconnect() throws IOException{
		// The method name is matched ignoring case; an unknown name is only logged, and the sleep
		// still follows.
		if("kermit".equalsIgnoreCase(this.reconnectMethod)){
			fixReconnectKermit();
		}
		else if("minicom".equalsIgnoreCase(this.reconnectMethod)){
			fixReconnectMinicom();
		}
		else{
			LogUtil.logWithFrequency(this.getClass().getName()+"REC_METHOD", 10000,  
					log, "Unknown reconnect method: " + this.reconnectMethod, 2);
		}
        if(reconnectSleeptime > 0 ){
    		try {
				Thread.sleep(reconnectSleeptime);
			} 
    		catch (InterruptedException e) {
				log.info("InterruptedException. Aborting sensor reconnect.");
				// An interrupted sleep becomes an IOException, which stops the open or restart in
				// progress.
				throw new IOException(e);
			}
        }
	}
	
	
	private void fixReconnectMinicom() throws IOException{
        URL url = LoaderUtil.loadURL("com/welmevio/impl/hw/sensor/MB100_FixReconnect.script", this);
        // Without the bundled script resource, nothing runs.
        if(url!= null){

        	if(reconnectScript == null){
    	        reconnectScript = FileUtil.createTempFilePreserveName("MB100_FixReconnect.script");
    	        FileUtil.copyInputStreamToFile(url.openStream(), reconnectScript);
        	}
        	
        	BufferedReader br = OSUtil.runOSCommand(new String[]{"minicom", "-D "+port+" -b 9600" }, null, reconnectScript.getParentFile(), true );
        	String output = FileUtil.readerToString(br);
        	// Empty output, or output beginning with the cursor-capability message, is not treated
        	// as a failure.
        	if(!ObjectHelper.isVoid(output) && !output.startsWith("No cursor motion capability (cm)") ){
        		LogUtil.logWithFrequency( this.getClass().getName()+"Error re-connecting to sensor: " + output, 
        				1000, log, "Error reconnecting sensor port? " + output, 2 );
        	}
        }
	}
	
	private void fixReconnectKermit() throws IOException{
        URL url = LoaderUtil.loadURL("com/welmevio/impl/hw/sensor/MB100_FixReconnect.kerm", this);
        if(url!= null){
        	// On first use, the script is written with ${port} replaced by the port name and made
        	// executable in its own directory.
        	if(reconnectScript == null){
        		reconnectScript = FileUtil.createTempFilePreserveName("MB100_FixReconnect.kerm");
        		String content = URLUtil.readURL(url);
        		content = content.replace("${port}", port);
        		FileUtil.stringToFile(reconnectScript, content);
        		
        		BufferedReader br = OSUtil.runOSCommand(new String[]{"chmod", "755", "MB100_FixReconnect.kerm" }, null, 
            			reconnectScript.getParentFile(), false );
            	String output = FileUtil.readerToString(br);
            	if(!ObjectHelper.isVoid(output)){
            		LogUtil.logWithFrequency( this.getClass().getName()+"Error re-connecting to sensor: " + output, 
            				1000, log, "Error reconnecting sensor port? " + output, 2 );
            	}

        	}
        	
        	// Runs the prepared script each time from its directory; br[0] holds its standard
        	// output and br[1] its error output.
        	BufferedReader[] br = OSUtil.runOSCommandX("./MB100_FixReconnect.kerm", null, reconnectScript.getParentFile() );
        	String output = FileUtil.readerToString(br[0]);
        	if(!ObjectHelper.isVoid(output) && !output.startsWith("No cursor motion capability (cm)") ){
        		LogUtil.logWithFrequency( this.getClass().getName()+"Error re-connecting to sensor: " + output, 
        				1000, log, "Error reconnecting sensor port? " + output, 2 );
        	}
        	else{
        		String err = FileUtil.readerToString(br[1]);
        		if(!ObjectHelper.isVoid(err)){
        			log.error("Error re-connecting to sensor: " + err);
        		}
        	}
        }
	}
	
	@Override
	public void start() throws IOException {
		// Only sets the flag; it neither opens the port nor schedules polling.
		started = true;
	}
	
	@Override
	public synchronized void stop() throws IOException {
		// Cancels with interruption, and clearing service makes a callback already waiting on the
		// lock return without reading. Resetting both flags lets the next init reschedule and
		// reopen.
		if (this.task != null) {
			this.task.cancel(true);
		}
		this.service = null;
		if (serialPort != null) {
			serialPort.close();
		}
		inited = false;
		started = false;
	}
	
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "port", port);
		XMLMarshallableUtil.setDouble(m, "vcc", vcc);
		XMLMarshallableUtil.setInt(m, "period", period);
		if(filter instanceof XMLMarshallable){
			XMLMarshallableUtil.setObject(m, "filter", (XMLMarshallable)filter);
		}
		return m;
	}
	
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		if(m.containsKey("port")){
			this.port = XMLMarshallableUtil.getString(m, "port");
		}
		if(m.containsKey("vcc")){
			this.vcc = (float)XMLMarshallableUtil.getDouble(m, "vcc");
		}
		if(m.containsKey("period")){
			this.period = XMLMarshallableUtil.getInt(m, "period");
		}
		if(m.containsKey("filter")){
			this.filter = (DiscreetTimeDigitalFilter)XMLMarshallableUtil.getObject(m, "filter");
		}
	}
}
