/*
 * Base for trackers that turn RFID tag reads into direction events for a single device. setDevice
 * looks up the device and builds a map from an antenna key (reader port and two mux ports packed
 * into one int) to that antenna's direction orientation, which subclasses consult while handling
 * reads. onRead and update(TagDataX) pass each read on to update(TagData), which a subclass
 * overrides, and resolve runs resolveReal under a one-permit semaphore. start opens a calibration
 * window that a scheduled callback closes. notifyListeners hands events to registered listeners
 * and also queues one DirectionEvent per EPC through AdvanNetManager.
 */
package com.welmevio.impl.track;

import com.welmevio.mutil.HexStringX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DirectionEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent.Type;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

import org.agrona.collections.Int2IntHashMap;

public abstract class TagDirectionTrackerSupport extends InitializableBase implements TagDirectionTracker {
	
	protected final static ClassLog log = ClassLog.getClassLog( "[TAG_DIRECTION]" );
	
	/**
	 * Calibration length used when the configuration has no calibrationTimeSecs.
	 */
	private final static int DEF_CAL_TIME_SECS = 30;
	
	/**
	 * Holds an event's type, EPC set, device id and context; a null ctx keeps the empty HashMap,
	 * so getCtx never returns null, while the EPC set is stored as given.
	 */
	protected static class DummyEvent implements TagDirectionTrackerEvent {

		private final Type type;
		private final Set<String> value;
		private Map<String, Object> ctx = new HashMap<>();
		
		private final String devId;

		private TagDirectionTracker tracker;
		
		public DummyEvent( 
				TagDirectionTracker tracker, 
				String devId, 
				Type key, Set<String> value, Map<String, Object> ctx ) {
			
			this.devId = devId;
			this.type = key;
			this.value = value;
			this.tracker = tracker;
			
			if ( ctx != null )
				this.ctx = ctx;
		}

		public Type getType() {
			
			return type;
		}

		public Set<String> getEPCs() {
			
			return value;
		}

		public String getDeviceId() {
			
			return devId;
		}

		public Map<String, Object> getCtx() {
			
			return ctx;
		}

		public TagDirectionTracker getTracker() {
			
			return tracker;
		}
		
	}
	
	/**
	 * addListener keeps null and duplicate listeners out of this list.
	 */
	private Collection<TagDirectionTrackerListener> listeners = new ArrayList<TagDirectionTrackerListener>();

	protected boolean debug;
	protected boolean enabled;
	private String deviceId;
	protected boolean verbose;


	@Override
	public void onInit() {
		
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBooleanX( "debug" , "com.welmevio.tag.direction.Debug", false );
		verbose = ch.getBoolean("verbose", false);
		enabled = ch.getBoolean("enabled", false);
		// Default 1000, passed through MathUtil.limit with bounds 300 and 5000; in this class it
		// only appears in resolve's warning text.
		refreshTime = MathUtil.limit( ch.getInt( "refreshTime", 1000 ), 300, 5000 );
		calibrationTimeSecs = ch.getInt( "calibrationTimeSecs", DEF_CAL_TIME_SECS );
	}
	
	protected Device device;
	
	/**
	 * Antenna key to direction orientation; null until buildDevice finds the device, and volatile
	 * so the unlocked first check in buildDevice sees a fully built map.
	 */
	protected volatile Int2IntHashMap orientation = null;
	
	private Object lock = new Object();
	
	/**
	 * One permit, so at most one resolveReal pass runs at a time.
	 */
	protected Semaphore sem = new Semaphore( 1 );
	
	protected int refreshTime;
	
	/**
	 * Set by start from System.nanoTime, so it is only useful for measuring elapsed time.
	 */
	protected long startTime;
	
	private boolean started;
	
	@Override
	public void setDevice( String deviceId ) {
		
		this.deviceId = deviceId;
		
		// buildDevice does nothing once orientation is set, so a new device id only takes effect
		// after stopAndResetState has cleared the map.
		buildDevice();
	}
	

	private boolean isInCalibration = false;
	
	private int calibrationTimeSecs;

	private ScheduledFuture<?> task;
	
	
	@Override
	public void start() {
		
		// Cancels an earlier calibration timer so a restart gets a full fresh window.
		if ( task != null )
			task.cancel( true );
		
		startTime = System.nanoTime();
		
		started = true;
		
		isInCalibration = true;
		
		// If no Scheduler service exists, nothing sets isInCalibration back to false, so
		// calibration never ends.
		SchedulerService scheduler = (SchedulerService) ServiceManager.getGlobal().getService( "Scheduler" );
		
		if ( scheduler != null ) {
			
			task = scheduler.scheduleTask( new SchedulerServiceCallback() {

				public String getName() {
					
					return null;
				}

				public boolean callback() {
					
					// Runs once, calibrationTimeSecs after start, ending the calibration phase.
					isInCalibration = false;
					
					return false;
				}
			}, 
			this.calibrationTimeSecs, TimeUnit.SECONDS);
		}
	}
	
	protected boolean isCalibrationPhase() {
		
		return isInCalibration;
	}


	@Override
	public void stopAndResetState() {

		if ( task != null )
			task.cancel( true );
		
		// Clearing device and orientation lets the next setDevice rebuild them; with started false
		// every createEvent returns null.
		device = null;
		
		orientation = null;
		
		started = false;
	}

	public void callback( RFIDDeviceCallback.Event event ) {
		
		throw new RuntimeException( "NOT_IMPLEMENTED" );
	}

	@Override
	public void onRead( RFIDReader reader, TagDataX data ) {
		
		update( data );
	}

	/**
	 * Trackers written for TagData reads (they override update(TagData)) get each read as a
	 * one-read TagData; the others override this method.
	 */
	@Override
	public boolean update( TagDataX data ) {

		// Copies the read's EPC bytes, timestamp, count, RSSI, phase, frequency, antenna and mux
		// ports into a new TagData; the result is always false.
		update( WelmevioObjectFactory.getGlobal().createTagData( 
				data.getEPC().createByteArray(), data.getTimestamp(), data.getReadCount(), data.getRssi(), 
				data.getPhase(), data.getFreq(), data.getAntenna(), data.getMux1(), data.getMux2(), null, null ) );
		return false;
	}

	@Override
	public void update( Collection<TagData> events ) {

		// An empty collection does nothing.
		for ( TagData td : events )
			update( td );
	}

	@Override
	public void update( TagData data ) {

		// Reached when a subclass overrides neither this method nor update(TagDataX).
		AssertUtil.notImplemented();
	}

	protected void resolve() {
		
		long time = 0;
		
		if ( verbose )
			time = System.nanoTime();
		
		boolean acquired = false;
		
		try {

			// tryAcquire does not wait: a pass that arrives while another runs is dropped, with a
			// rate-limited warning keyed by class name.
			if ( sem.tryAcquire() ) {
				
				acquired = true;
				
				resolveReal();
			}
			else {
				
				LogUtil.logWithTimeFrequency( 
						getClass().getName() + "NOT", 30 * 1000, log, 
						"Update already in progress[" + getClass().getSimpleName() + "]. Perhaps the refresh time[" + refreshTime + "] is too high?", 2 );
			}
		}
		catch (Exception e) {

			// Exceptions from resolveReal are printed and not rethrown.
			e.printStackTrace();
		}
		finally {
			
			// Releasing without having acquired would add a second permit and let two passes
			// overlap.
			if ( acquired )
				sem.release();
		}
		
		if ( verbose ) {
		
			time = System.nanoTime() - time;
			// Nanoseconds to whole milliseconds; passes shorter than 1 ms truncate to 0 and are
			// not logged.
			time /= 1000000;
			
			if ( time > 0 )
				log.info( "Resolve time: " + time + " ms" );
		}
	}

	protected void buildDevice() {
		
		if ( orientation == null ) {
			
			synchronized ( lock ) {
				
				if ( orientation == null ) {
					
					device = DeviceUtil.getDeviceByID( deviceId );
					
					if ( device != null ) {
						
						List<Antenna> antennas = device.getAntennas();
						
						// Capacity 16, load factor 0.5 and missing value -100, so looking up an
						// antenna that is not configured yields -100.
						Int2IntHashMap map = new Int2IntHashMap( 16, 0.5f, -100 );
						
						for ( Antenna antenna : antennas ) {
							
							int port = antenna.getReaderPort();
							int direction = antenna.getDirectionOrientation();
							
							// Antennas that pack to the same key overwrite each other; the last
							// one in the device list wins.
							map.put( 
								getAntennaKey( port, antenna.getMuxPort(), antenna.getMuxPort2() ) , direction );
						}
						
						orientation = map;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the per-type set on first use, so callers can build the map that
	 * notifyListeners(Map) consumes; duplicate EPCs collapse in the set.
	 */
	protected void addEPC( String epc, Type type, Map<Type, Set<String>> events ) {
		
		Set<String> epcSet = events.get( type );
		
		if ( epcSet == null ) {
			
			epcSet = new HashSet<>();
			
			events.put( type, epcSet );
		}
		
		epcSet.add( epc );
	}
	
	/**
	 * Same as the String overload, with the EPC bytes turned into a hex string first.
	 */
	protected void addEPC( byte[] epc, Type type, Map<Type, Set<String>> events ) {
		
		Set<String> epcSet = events.get( type );
		
		if ( epcSet == null ) {
			
			epcSet = new HashSet<>();
			
			events.put( type, epcSet );
		}
		
		epcSet.add( HexStringX.printHex( epc ) );
	}
	
	/**
	 * Port takes bits 0-5, mux1 bits 6-11 and mux2 from bit 12; e.g. port 2, mux1 1, mux2 3 gives
	 * 2 + 64 + 12288 = 12354. Keys stay distinct only while port and mux1 are below 64.
	 */
	protected int getAntennaKey( int port, int mux1, int mux2 ) {
		
		return port + ( mux1 << 6 ) + ( mux2 << 12 );
	}

	/** The key of the antenna of one read (layer) of the tag. */
	protected int getAntennaKey( TagData td, int layer ) {

		// Reads port and mux values of the given layer, so the key matches those built from the
		// device's antennas in buildDevice.
		return getAntennaKey( 
				td.getIntDataForId( TagDataValueId.ANTENNA_PORT, layer ), 
				td.getIntDataForId( TagDataValueId.MUX1, layer ), 
				td.getIntDataForId( TagDataValueId.MUX2, layer ) );
	}
	
	/**
	 * Returns null before start, after stopAndResetState, or when no device was found; ctx gets
	 * SAMPLES and a VALUE of the EPC and value joined by a space.
	 */
	protected TagDirectionTrackerEvent createEvent( String epc, Type type, int samples, double value ) {
		
		if ( !started )
			return null;
		
		Map<String, Object> ctx = new HashMap<String, Object>();
		
		ctx.put( "SAMPLES", samples );
		ctx.put( "VALUE", epc + " " + value );
		
		// Uses the device's own id, whereas notifyListeners uses the configured deviceId string.
		return device == null ? null : new DummyEvent( this, device.getID(), type, Collections.singleton( epc ), ctx );
	}
	
	protected TagDirectionTrackerEvent createEvent( String epc, Type type ) {
		
		if ( !started )
			return null;
		
		
		return device == null ? null : new DummyEvent( this, device.getID(), type, Collections.singleton( epc ), null );
	}
	
	protected TagDirectionTrackerEvent createEvent( byte[] epc, Type type ) {
		
		if ( !started )
			return null;
		
		return device == null ? null : new DummyEvent( this, device.getID(), type, Collections.singleton( HexStringX.printHex( epc ) ), null );
	}
	
	/**
	 * The set is passed into the event as is.
	 */
	protected TagDirectionTrackerEvent createEvent( Set<String> epcs, Type type ) {
		
		if ( !started )
			return null;
		
		return device == null ? null : new DummyEvent( this, device.getID(), type, epcs, null );
	}
	
	public void addListener( TagDirectionTrackerListener listener ) {

		if ( listener != null && !listeners.contains( listener ) )
			listeners.add( listener );
	}

	public void removeListener( TagDirectionTrackerListener listener ) {
		
		listeners.remove( listener );
	}
	
	/**
	 * Listener-major order: each listener gets every event before the next listener gets any.
	 */
	protected void notifyListeners( Collection<TagDirectionTrackerEvent> events ) {

		for ( TagDirectionTrackerListener listener : listeners )
			for ( TagDirectionTrackerEvent e : events )
				listener.notify( e );
	}
	
	protected void notifyListeners( TagDirectionTrackerEvent e ) {

		for ( TagDirectionTrackerListener listener : listeners )
			listener.notify( e );
	}
	
	protected void notifyListeners( Map<Type, Set<String>> events ) {
		
		notifyListeners( events, null );
	}
	
	/**
	 * Null or empty sets are skipped; one event per type is shared by all listeners along with the
	 * same ctx, and no started check is made here.
	 */
	protected void notifyListeners( Map<Type, Set<String>> events, Map<String, Object> ctx ) {

		for ( Map.Entry<Type, Set<String>> entry : events.entrySet() ) {
		
			if ( entry.getValue() != null && entry.getValue().size() > 0 ) {
				
				if ( debug )
					log.info( "[" + getClass().getSimpleName() + "] Device[" + deviceId + "] Event[" + entry.getKey() + "] generated: " + entry.getValue() );
				
				TagDirectionTrackerEvent e = 
						new DummyEvent( this, deviceId, entry.getKey(), entry.getValue(), ctx );
				
				for ( TagDirectionTrackerListener listener : listeners )
					listener.notify( e );
				
				// Besides the listeners, each EPC gets its own TAG_DIRECTION event queued with the
				// direction type, device id and AdvanNet id.
				for ( String epc : entry.getValue() ) {
					
					DirectionEvent ev = (DirectionEvent) 
							AdvanNetManager
							.getGlobal()
							.getEventManagement()
							.createEvent( DirectionEvent.class, DeviceEvent.EventType.TAG_DIRECTION );
					
					ev.setDirectionType( entry.getKey() );
					ev.setEpc( epc );
					ev.setDeviceId( deviceId );
					ev.setAdvanNetId( AdvanNetManager.getGlobal().getAdvanNetStatus().getID() );
					
					AdvanNetManager.getGlobal().getEventManagement().queueEvent( ev, null );
				}
			}
		}
	}
	
	protected void notifyListeners( Type type, String epc ) {
		
		notifyListeners( type, epc, null );
	}
	
	/**
	 * Single-EPC form of the map version: listeners get one event, then one DirectionEvent is
	 * queued, again without a started check.
	 */
	protected void notifyListeners( Type type, String epc, Map<String, Object> ctx ) {

		if ( debug )
			log.info( "[" + getClass().getSimpleName() + "] Device[" + deviceId + "] Event[" + type + "] generated: " + epc );
		
		TagDirectionTrackerEvent e = 
				new DummyEvent( this, deviceId, type, Collections.singleton( epc ), ctx );
		
		for ( TagDirectionTrackerListener listener : listeners )
			listener.notify( e );
		
		DirectionEvent ev = (DirectionEvent) 
				AdvanNetManager
				.getGlobal()
				.getEventManagement()
				.createEvent( DirectionEvent.class, DeviceEvent.EventType.TAG_DIRECTION );
		
		ev.setDirectionType( type );
		ev.setEpc( epc );
		ev.setDeviceId( deviceId );
		ev.setAdvanNetId( AdvanNetManager.getGlobal().getAdvanNetStatus().getID() );
		
		AdvanNetManager.getGlobal().getEventManagement().queueEvent( ev, null );
	}
	
}
