/*
 * Runs the service's monitoring loop. onInit reads the timing settings and one DeviceConf per
 * configured device id, start launches a MonitorThread, and stop only raises that thread's
 * shutdown flag. On each pass the thread fetches all devices, writes the GPO start values once,
 * then executes each MCU feature and compares the result with the conf's expected GPI levels or
 * SensorMargin ranges. The gpiErrors and sensorErrors sets are shared by both checks, so
 * DEVICE_ERROR is invalidated only when both sets are empty.
 */
package com.welmevio.impl.service;

import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.util.AlarmUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MinMaxNumber;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.impl.services.AbstractService;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMapUtil;

/**
 * Polls the MCU features of every device on a background thread and checks GPI values and sensor
 * readings against the configuration for that device id. A mismatch fires a DEVICE_ERROR alarm,
 * and it is cleared once no watched line (sensor) is still wrong. Devices with no configuration
 * are skipped.
 */
public class GPIOMonitor extends AbstractService{
	
	protected static final ClassLog log = ClassLogFactory.getLog("[GPIO_MONITOR]");

	/**
	 * Created anew on every start; stop signals only the most recent instance.
	 */
	private MonitorThread monitor;

	/**
	 * Keyed by the id attribute of each device entry; if an id is repeated, the last conf wins.
	 */
	private Map<String,DeviceConf> confs;

	/**
	 * Milliseconds slept between passes and after a failed pass; the default is 20.
	 */
	private int sleepTime;

	/**
	 * Milliseconds the thread waits before its first pass; zero or less skips the wait.
	 */
	private int startTimeout;

	/**
	 * Entries are the device id, a colon and the GPI number, e.g. dev1:3. They are added only when
	 * not silent.
	 */
	private Set<String> gpiErrors = new HashSet<String>();

	/**
	 * Same key form as gpiErrors, using the sensor feature number.
	 */
	private Set<String> sensorErrors = new HashSet<String>();
	
	public GPIOMonitor(){
		confs = new HashMap<String,DeviceConf>();
	}
	
	public void onInit(){
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		sleepTime = ch.getInt("sleepTime", 20);
		startTimeout = ch.getInt("startTimeout", 20);
		silent = ch.getBoolean("silent", false);
		
		List<Map> l = ch.getList("devices", "device");
		
		
		if( l != null )
		{
			for(Map m : l){
				String id = (String)m.get("id");
				// The entry map itself is given to the class factory; if the returned object is
				// not a DeviceConf, the cast throws and onInit stops.
				confs.put( id, (DeviceConf)ClassFactoryManager.getGlobal().getInstance( m ) );
			}
		}
	}
	
	public void start(){
		super.start();
		monitor = new MonitorThread();
		monitor.start();
	}
	
	public void stop(){
		super.stop();
		log.info("Stopping GPIO Monitor...");
		// The thread is not interrupted, so it stops at its next shutdown check, which can come
		// after a running sleep or feature execution.
		this.monitor.shutdown = true;
	}
	
	
	/**
	 * Per-device expectations built in onInit from the gpi, gpo and sensor sections of its
	 * configuration. The package-visible fields are read directly by MonitorThread.
	 */
	public static class DeviceConf extends InitializableBase {
		Map<Integer,Boolean> expectedGpis;
		Map<Integer,Boolean> gpoInitValues;
		Map<Integer,SensorMargin> expectedSensor;
		
		private int gpiResetLine;
		private boolean gpiResetLineActiveHigh;
		
		private int sensorCalibrationDelay;
		ActuatorAction gpiOnError;
		ActuatorAction sensorOnError;

		public DeviceConf()
		{
			expectedGpis = new HashMap<Integer, Boolean>();
			gpoInitValues = new HashMap<Integer, Boolean>();
			expectedSensor = new HashMap<Integer,SensorMargin>();
			gpiOnError = null;
			sensorOnError = null;
		}
		
		@SuppressWarnings("rawtypes")
		public void onInit() {
			
			super.onInit();
		
			ConfigurationHelper ch = getConfigurationHelper();
			// Milliseconds, counted from the start of the thread's loop, during which sensor
			// features are skipped; the default is 100.
			sensorCalibrationDelay = ch.getInt("sensorCalibrationDelay", 100);
			// The default of -1 disables the reset check, since the thread acts only on line
			// numbers above zero.
			gpiResetLine = ch.getInt("gpiResetLine", -1);
			gpiResetLineActiveHigh = ch.getBoolean("gpiResetLineActiveHigh", false);
			Map m = ch.getMap("gpi");
			
			if( m != null ){
				List<Map> expected = XMapUtil.getMultipleChild( m, "lines", "line" );
				for(Map line : expected){
					try{
						// Number and value default to 0 and false as passed here. A repeated
						// number keeps its last value, and a bad entry is printed and skipped.
						expectedGpis.put( ObjectHelper.figureOutInteger(line.get("number"),0),
										  ObjectHelper.figureOutBoolean(line.get("value"),false) );
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				Map error = (Map)m.get("onError");
				if( error != null ){
					gpiOnError = (ActuatorAction)ClassFactoryManager.getGlobal().getInstance( (Map)error.get("action") );
				}
			}

			m = ch.getMap("gpo");
			if( m != null ){
				List<Map> expected = XMapUtil.getMultipleChild( m, "lines", "line" );
				for(Map line : expected){
					try{
						gpoInitValues.put( ObjectHelper.figureOutInteger(line.get("number"),0),
										  ObjectHelper.figureOutBoolean(line.get("value"),false) );
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			

			m = ch.getMap("sensor");
			if( m != null ){
				List<Map> expected = XMapUtil.getMultipleChild( m, "sensors", "sensor" );
				for(Map line : expected){
					try{
						int n = ObjectHelper.figureOutInteger(line.get("number"),0);
						
						boolean selfCal = ObjectHelper.figureOutBoolean(line.get("selfCal"),false);
						double variation = ObjectHelper.figureOutDouble(line.get("variation"), 10.0);
						
						double upMargin = ObjectHelper.figureOutDouble(line.get("upMargin"), Double.NaN);
						double downMargin = ObjectHelper.figureOutDouble(line.get("downMargin"), Double.NaN);
						// Self-calibrating sensors take their range from their first reading:
						// fixed down and up margins when both are given, otherwise the percentage
						// variation, which defaults to 10. All other sensors get a fixed
						// min-to-max range, with both bounds defaulting to 0.0.
						if( selfCal ){
							if( Double.isNaN( upMargin ) || Double.isNaN(downMargin) ){
								expectedSensor.put( n, new SensorMargin( (variation) ) );
							}else{
								expectedSensor.put( n, new SensorMargin( downMargin, upMargin ) );
							}
						}else{
							expectedSensor.put( n, new SensorMargin(new MinMaxNumber(ObjectHelper.figureOutDouble(line.get("min"), 0.0),
																					ObjectHelper.figureOutDouble(line.get("max"), 0.0))) );
						}
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				Map error = (Map)m.get("onError");
				if( error != null ){
					sensorOnError = (ActuatorAction)ClassFactoryManager.getGlobal().getInstance( (Map)error.get("action") );
				}
			}
			
		}
		
		/**
		 * A line with no expected value never counts as valid, although the thread skips such
		 * lines before calling this.
		 */
		public boolean isValidGPI(int number,boolean value){
			Boolean b = this.expectedGpis.get( number );
			return b != null ? b.booleanValue() == value : false;
		}
	}
	
	/**
	 * Holds the range a sensor reading must fall in. The range constructor fixes it at once. The
	 * margin and variation constructors leave it null until setInitialMeasure derives it from a
	 * reading, and until then isInRange reports false.
	 */
	static class SensorMargin{
		private MinMaxNumber confRange;
		private MinMaxNumber effectiveRange;
		/**
		 * Percentage applied on both sides of the first reading.
		 */
		private double variation = 0;
		/**
		 * Set once a range is derived, and cleared by the reset line so that the next reading
		 * recalibrates.
		 */
		private boolean isSet = false;
		
		private double upMargin = Double.NaN;
		private double downMargin = Double.NaN;
		
		
		SensorMargin( MinMaxNumber range ){
			confRange = range;
			effectiveRange = range;
			
			log.info("SensorMargin() Sensor inited to: "+range);
		}
		
		SensorMargin( double downMargin, double upMargin ){
			this.upMargin = upMargin;
			this.downMargin = downMargin;
			
			log.info("SensorMargin() Sensor inited to +/- margins: "+upMargin+","+downMargin);
		}
		
		SensorMargin( double variation ){
			this.variation = variation;
		}
		
		boolean isInRange(float value){
			if( effectiveRange != null ){
				return effectiveRange.isInRange( value );
			}else{
				return false;
			}
		}
		
		/**
		 * Derives effectiveRange from a reading and returns true only when it does so. With
		 * margins, a measure of 50 with down 2 and up 3 gives 48..53. With variation 10, 50 gives
		 * 45..55, and -50 gives -55..-45 because min and max are taken over both products.
		 */
		boolean setInitialMeasure(float measure){
			if( !isSet ){
				if( !Double.isNaN(upMargin) && !Double.isNaN( this.downMargin ) ){
					effectiveRange = new MinMaxNumber(measure-downMargin,measure+upMargin);
					isSet = true;
					log.info("setInitialmeasure() Sensor inited with measure("+measure+") and relative margin: "+effectiveRange);
					return true;
				}else if( confRange == null ){
					float min = (float)Math.min(measure*(1-(variation/100)), measure*(1+(variation/100)));
					float max = (float)Math.max(measure*(1-(variation/100)), measure*(1+(variation/100)));
					
					// A zero reading would yield the single-point range 0..0, so a band of plus or
					// minus 0.5 is used instead.
					if( min == 0 && max == 0 ){
						min = -0.5f;
						max = +0.5f;
					}

					effectiveRange = new MinMaxNumber(min, max);
					isSet = true;
					log.info("setInitialmeasure() Sensor inited with measure("+measure+") and % margin: "+effectiveRange);
					return true;
				}
			}
			return false;
		}
	}
	
	private class MonitorThread extends Thread{
		
		/**
		 * Shared across devices: GPO start values are written only for the first configured device
		 * seen on the first pass, and the flag then stays set.
		 */
		private boolean initedGpios=false;
		/**
		 * Volatile so that the write made by stop on another thread is seen by this loop.
		 */
		private volatile boolean shutdown=false;
		
		public void run () {
			
			if( startTimeout > 0 ){
				try {
					Thread.sleep( startTimeout );
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return;
				}
			}
			
			// Reference point for sensorCalibrationDelay, taken after the start wait.
			long initalTs = System.currentTimeMillis();
			
			for(;;){
				
				if( shutdown ){
					break;
				}
				
				try{
					long ts;
					Collection<? extends Device> devices = DeviceUtil.getAllDevices();
					ts = System.currentTimeMillis();
					
					for( Device d : devices ){

						DeviceConf conf = confs.get( d.getID() );
						if( conf == null ){
							// Rate-limited, since a missing conf recurs on every pass.
							LogUtil.logWithFrequency(this.getClass().getName()+"CONF_NOT_FOUND", 200, log, "Conf not found for device id "+d.getID(), 3);
							continue;
						}
						
						if( !initedGpios ){
							for(Integer gpoNo : conf.gpoInitValues.keySet()){
								try{
									log.info("GPO line: "+gpoNo+" inited to: "+conf.gpoInitValues.get( gpoNo ));
									d.getMCU().getGPIOManagement().setGPO( gpoNo, conf.gpoInitValues.get( gpoNo ) );
									// Each GPO write is followed by a 100 ms pause; a failing line
									// is printed and the next one is still set.
									Thread.sleep( 100 );
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
							initedGpios = true;
						}

						Map<String, MCUFeature> features = d.getMCU().getFeatures();
						
						for( String key : features.keySet() ){
							// Checked per feature, so a stop during a long pass returns without
							// finishing the remaining devices.
							if( shutdown ){
								return;
							}
							
							
							try{
								MCUFeature feature = features.get( key );
								Map<String,Object> m = new HashMap<String, Object>();
								// Each feature executes with the device's reader under the
								// PARAM_READER key.
								m.put("PARAM_READER", d.getReader());
								if( feature instanceof GPIFeature ){
									long t2 = System.currentTimeMillis();
									GPIFeature gpi = (GPIFeature)feature;
									
									// Lines absent from the conf are not read at all.
									if( !conf.expectedGpis.containsKey( gpi.getFeatureNumber()) )
										continue;
									
									Object value = gpi.execute(m);
							
									if( !conf.isValidGPI( gpi.getFeatureNumber(), ObjectHelper.figureOutBoolean(value,false))){
										String msg = "GPI["+gpi.getFeatureNumber()+"] has a different value["+value+"] than the expected.";
										
										if( LogUtil.shouldLogWithTimeFrequency("GPI"+gpi.getFeatureNumber(), 10000) ){
											log.warn(msg);
										}
										
										// In silent mode a mismatch is only logged: no alarm is
										// fired and the line is not marked wrong.
										if( !silent ){
											AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.DEVICE_ERROR,null, AlarmUtil.getMsgFromDeviceErrorCode( 38 ) );
											gpiErrors.add( d.getID()+":"+gpi.getFeatureNumber() );
										}
									}else if( gpiErrors.remove( d.getID()+":"+gpi.getFeatureNumber() ) && gpiErrors.isEmpty() && sensorErrors.isEmpty() ){
										AlarmUtil.invalidateAlarm( AlarmManagement.AlarmCode.DEVICE_ERROR );
									}
									if( verbose ) log.info("Time taken to GPIFeature["+gpi.getFeatureNumber()+"]: "+(System.currentTimeMillis()-t2)+" ms");
									
								}else if( feature instanceof SensorFeature ){
									long t2 = System.currentTimeMillis();
									
									// During the calibration delay the sensor is not executed, so
									// it neither calibrates nor alarms.
									if( (t2-initalTs) < conf.sensorCalibrationDelay )
										continue;
									
									SensorFeature sensor = (SensorFeature)feature;

									if( verbose ) log.info("pre-execute["+sensor.getId()+"]: "+(System.currentTimeMillis()-t2)+" ms");
									Object value = sensor.execute(m);
									if( verbose ) log.info("post-execute["+sensor.getId()+"]: "+(System.currentTimeMillis()-t2)+" ms");
									
									SensorMargin sm = conf.expectedSensor.get( sensor.getFeatureNumber() );
									
									if( sm == null ){
										if( LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"XXX"+sensor.getFeatureNumber(), 60000) ){
											log.warn("Sensor["+sensor.getFeatureNumber()+","+sensor.getFeatureNumber()+"] has no margin defined.");
										}
										continue;
									}
									
									// The reading is expected to be a Float. The first reading
									// after start or after a reset sets the range and is then
									// checked against that same range.
									if( sm.setInitialMeasure( (Float)value )){
										log.info("Calibrated sensor["+sensor.getSensor().getId()+","+sensor.getFeatureNumber()+"] to measure: "+value);
									}
									
									if( verbose ) log.info("pre-check["+sensor.getId()+"]: "+(System.currentTimeMillis()-t2)+" ms");

									if( LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"XXXM"+sensor.getFeatureNumber(), 30000) ){
										log.warn("Sensor["+sensor.getSensor().getId()+","+sensor.getFeatureNumber()+"] measure: "+value);
									}
									
									if( sm != null && !sm.isInRange( (Float)value ) ){
										String msg = "Sensor["+sensor.getSensor().getId()+"::"+sensor.getId()+"] has a value["+value+"] not in range "+sm.effectiveRange;
										if( LogUtil.shouldLogWithTimeFrequency("GPIO"+sensor.getSensor().getId(), 10000) ){
											log.warn(msg);
										}
										
										if( !silent ){
											AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.DEVICE_ERROR,null, AlarmUtil.getMsgFromDeviceErrorCode( 39 ) );
											sensorErrors.add( d.getID()+":"+sensor.getFeatureNumber() );
										}
									}else if( sensorErrors.remove( d.getID()+":"+sensor.getFeatureNumber() ) && sensorErrors.isEmpty() && gpiErrors.isEmpty() ){
										AlarmUtil.invalidateAlarm( AlarmManagement.AlarmCode.DEVICE_ERROR );
									}
			
									if( verbose ) log.info("Time taken to process SensorFeature["+sensor.getId()+"]: "+(System.currentTimeMillis()-t2)+" ms");
									
								}
							}catch(MCUException e){
								e.printStackTrace();
							}	
						}
						
						
						// Read after all features of the device. When the line is at its active
						// level, every margin of this conf is cleared, and margin- or
						// variation-based ones recalibrate on their next reading.
						if( conf.gpiResetLine > 0 ){
							boolean val = d.getMCU().getGPIOManagement().getGPI( conf.gpiResetLine );
							
							if( (conf.gpiResetLineActiveHigh && val) || 
								(!conf.gpiResetLineActiveHigh && !val ) )
							{
								System.out.println("Resetting sensor values...");
								for(SensorMargin sm : conf.expectedSensor.values()){
									sm.isSet = false;
								}
							}
						}
					}
					
					if( devices.size() > 0){
						if( debug )
							log.info("Total time: "+(System.currentTimeMillis()-ts)+" ms");
					}
					
					// Sleep after each full pass; an interrupt here or during the start wait ends
					// the thread.
					Thread.sleep( sleepTime );
					
				}catch (InterruptedException e) {
					return;
				}catch (Exception e) {
					e.printStackTrace();
					try {
						Thread.sleep( sleepTime );
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
			
		}
	}
}
