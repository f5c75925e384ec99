/*
 * Builds the agent's event, message, sensor, tag data, read, inventory, antenna and located-tag
 * objects, mostly by calling the default implementation constructors directly. Events go through a
 * map from event interface to implementation, filled in the constructor and read by getEventClass
 * and createEvent. One eagerly built instance is shared through getGlobal. Tag data and read
 * events are activated before they are returned. The checked InventoryException and
 * InvalidFormatException raised while building inventories and located tags are rethrown as
 * IllegalArgumentException.
 */
package com.welmevio.spec.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welmevio.framework.impl.event.EventBaseSupport;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.impl.advannet.DefaultStateDeviceMessage;
import com.welmevio.impl.advannet.DefaultStateMessage;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.impl.model.DefaultAntenna;
import com.welmevio.impl.model.DefaultLocatedTagData;
import com.welmevio.impl.model.DefaultReadEvent;
import com.welmevio.impl.model.DefaultReadTriggerConf;
import com.welmevio.impl.model.DefaultSingleDeviceInventory;
import com.welmevio.impl.model.DefaultSingleDeviceInventoryX;
import com.welmevio.impl.model.DefaultTagData;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.advannet.StateDeviceMessage;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.event.AdvanNetEvent;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageFactory;
import net.ihg.serializable.InvalidFormatException;

/**
 * Creates the model, event and message objects of the agent with their default implementations.
 */
public class WelmevioObjectFactory {

	/**
	 * Built eagerly when the class loads, so the event map is already filled by the constructor
	 * before getGlobal can return it.
	 */
	private static final WelmevioObjectFactory global = new WelmevioObjectFactory();

	/** Event implementations by the event interface a caller asks for. */
	private final Map<Class<?>, Class<?>> eventClasses = new HashMap<>();

	/**
	 * Registers one implementation per event interface; AdvanNetEvent and AdvanNetMsgEvent both
	 * map to DefaultAdvanNetEvent. A subclass constructor runs after this one, so it can call
	 * registerEvent to add entries or replace these.
	 */
	protected WelmevioObjectFactory() {
		registerEvent(AdvanNetEvent.class, com.welmevio.advannet.impl.event.DefaultAdvanNetEvent.class);
		registerEvent(com.welmevio.spec.event.AdvanNetMsgEvent.class, com.welmevio.advannet.impl.event.DefaultAdvanNetEvent.class);
		registerEvent(com.welmevio.spec.event.DeviceEvent.class, com.welmevio.device.impl.DefaultDeviceEvent.class);
		registerEvent(com.welmevio.spec.event.DeviceMultiEvent.class, com.welmevio.device.impl.DefaultDeviceMultiEvent.class);
		registerEvent(com.welmevio.spec.event.DeviceInfoEvent.class, com.welmevio.device.impl.DefaultDeviceInfoEvent.class);
		registerEvent(com.welmevio.spec.event.DeviceErrorEvent.class, com.welmevio.device.impl.DefaultDeviceErrorEvent.class);
		registerEvent(com.welmevio.spec.event.DiagnosticsEvent.class, com.welmevio.device.impl.DefaultDiagnosticsEvent.class);
		registerEvent(com.welmevio.spec.event.DirectionEvent.class, com.welmevio.device.impl.DefaultDirectionDeviceEvent.class);
		registerEvent(com.welmevio.spec.event.DisabledTagsChangedEvent.class, com.welmevio.device.impl.DefaultDisabledTagsEvent.class);
		registerEvent(com.welmevio.spec.event.GPIEvent.class, com.welmevio.device.impl.DefaultGPIDeviceEvent.class);
		registerEvent(com.welmevio.spec.event.HysteresisEvent.class, com.welmevio.device.impl.DefaultHysteresisEvent.class);
		registerEvent(com.welmevio.spec.event.InventoryEvent.class, com.welmevio.device.impl.DefaultInventoryEvent.class);
		registerEvent(com.welmevio.spec.event.MultiSensorEvent.class, com.welmevio.device.impl.DefaultMultiSensorEvent.class);
		registerEvent(com.welmevio.spec.event.SensorEvent.class, com.welmevio.device.impl.DefaultSensorEvent.class);
		registerEvent(com.welmevio.spec.event.TagAlarmEvent.class, com.welmevio.device.impl.DefaultTagAlarmEvent.class);
		registerEvent(com.welmevio.spec.event.TagEvent.class, com.welmevio.device.impl.DefaultTagEvent.class);
		registerEvent(com.welmevio.spec.event.TagEventX.class, com.welmevio.device.impl.DefaultTagEventX.class);
		registerEvent(com.welmevio.spec.event.TagWriteEvent.class, com.welmevio.device.impl.DefaultTagWriteEventX.class);
		registerEvent(com.welmevio.spec.event.USBSentEvent.class, com.welmevio.device.impl.DefaultUSBSentEvent.class);
	}

	public static WelmevioObjectFactory getGlobal() {
		return global;
	}

	/**
	 * A second registration for the same spec replaces the first, since the map keeps one
	 * implementation per key.
	 */
	protected void registerEvent(Class<?> spec, Class<?> impl) {
		eventClasses.put(spec, impl);
	}

	/**
	 * A new event of the implementation registered for clazz (or clazz itself when it is a
	 * concrete class), of the given type. Other event interfaces are left to management.
	 */
	@SuppressWarnings("rawtypes")
	/** The class that implements an event interface (the class itself when none is registered). */
	public Class<?> getEventClass(Class<?> spec) {
		// An unregistered spec comes back unchanged, so a concrete class can be passed straight
		// through.
		return eventClasses.getOrDefault(spec, spec);
	}

	public EventBase createEvent(EventManagement management, Class clazz, EventBaseType type) {
		// Same lookup as getEventClass: asking for TagEvent gives DefaultTagEvent, while an
		// unregistered class stays itself.
		Class<?> impl = eventClasses.getOrDefault(clazz, clazz);
		// Interfaces and abstract classes cannot be instantiated here, so management builds them,
		// and it receives the class asked for, not the mapped one.
		if (impl.isInterface() || java.lang.reflect.Modifier.isAbstract(impl.getModifiers())) {
			return management.createEvent(clazz, type);
		}
		try {
			// Needs a no-argument constructor that can be called from here; a missing or
			// inaccessible one, or one that throws, ends in the catch below. A class that is not
			// an EventBase fails the cast with a ClassCastException that is not wrapped.
			EventBase event = (EventBase) impl.getDeclaredConstructor().newInstance();
			// Only EventBaseSupport subclasses get the type applied; other implementations are
			// returned without it.
			if (event instanceof EventBaseSupport) {
				((EventBaseSupport) event).setType(type);
			}
			return event;
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, with the requested class name after
			// NO_EVENT_IMPL and the cause kept.
			throw new IllegalArgumentException("NO_EVENT_IMPL " + clazz.getName(), e);
		}
	}

	public StateMessage createStateMessage(EventBaseType type, String msg, Throwable error) {
		return new DefaultStateMessage(type, msg, error);
	}

	public StateDeviceMessage createStateDeviceMessage(EventBaseType type, String deviceID, String msg, Throwable error) {
		// type must be an AdvanNetEvent.AdvanNetEventType; any other EventBaseType fails the cast
		// with ClassCastException.
		return new DefaultStateDeviceMessage((AdvanNetEvent.AdvanNetEventType) type, deviceID, msg, error);
	}

	public Message createMessage(MessageFactory root, String type) throws MessageException {
		// The given factory resolves the message type; a MessageException from it reaches the
		// caller.
		return root.newInstance(type);
	}

	public Sensor createSensor(String id, Sensor.SENSOR_TYPE type, SensorCalculation chip) {
		return new SensorImpl(id, type, chip);
	}

	/** A read trigger configuration from its JSON text. */
	public ReadTriggerConf createConf(String json) throws InvalidFormatException {
		DefaultReadTriggerConf conf = new DefaultReadTriggerConf();
		// Text that fromJSON rejects raises InvalidFormatException, and no configuration is
		// returned.
		conf.fromJSON(json);
		return conf;
	}

	public TagData createTagData() {
		return active(new DefaultTagData());
	}

	public TagData createTagData(boolean doNotUsePool) {
		return active(new DefaultTagData());
	}

	public TagData createTagData(byte[] epc, long ts, int readCount, int rssi, int phase, int freq, int port, int mux1,
			int mux2, EPCgen2Memory mem, Map<TagDataValueId, Object> objects) {
		return active(new DefaultTagData(epc, ts, readCount, rssi, phase, freq, port, mux1, mux2, mem, objects));
	}

	public ReadEvent createReadEvent() {
		return active(new DefaultReadEvent());
	}

	public ReadEvent createReadEvent(TagData data, String deviceId, String deviceIp) {
		return active(new DefaultReadEvent(data, deviceId, deviceIp));
	}

	/** Tag data and reads are handed out as a pool hands out a borrowed object: active until passivated. */
	private static DefaultTagData active(DefaultTagData td) {
		// Each createTagData overload returns through here, so every tag data from this factory is
		// already activated.
		td.activate();
		return td;
	}

	private static DefaultReadEvent active(DefaultReadEvent re) {
		// Likewise both createReadEvent overloads return through here, so every read event comes
		// back activated.
		re.activate();
		return re;
	}

	/** An inventory of the reads; reads it refuses raise IllegalArgumentException. */
	public Inventory createInventory(String deviceId, Collection<ReadEvent> reads, Inventory.Type type, long time) {
		try {
			return new DefaultSingleDeviceInventory(deviceId, reads, type, time);
		} catch (InventoryException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public InventoryX createInventoryX(String deviceId, List<TagDataX> tags, InventoryX.Type type) {
		try {
			return new DefaultSingleDeviceInventoryX(deviceId, tags, type);
		} catch (InventoryException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Antenna createAntenna(int readerPort, int muxPort, int muxPort2, String controllerId, int directionOrientation,
			Location location, AntennaConf conf) {
		// The DefaultAntenna constructor takes controllerId first, so the arguments are reordered
		// here; readerPort, muxPort and muxPort2 keep their relative order.
		return new DefaultAntenna(controllerId, readerPort, muxPort, muxPort2, directionOrientation, location, conf);
	}

	/** The read's EPC placed at location, seen by antenna. */
	public LocatedTagData createLocatedTagData(TagData data, Antenna antenna, Location location) {
		DefaultLocatedTagData located = new DefaultLocatedTagData();
		Map<String, Object> m = new HashMap<>();
		// Only the EPC goes into the map, so fromXMap loads just that key; antenna and location
		// are then set directly.
		m.put("epc", data.getEPC());
		try {
			located.fromXMap(m);
		} catch (InvalidFormatException e) {
			// A rejected EPC becomes an unchecked IllegalArgumentException with the same message
			// and cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		located.setAntenna(antenna);
		located.setLocation(location);
		return located;
	}
}
