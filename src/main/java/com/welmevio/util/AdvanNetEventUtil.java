/*
 * Builds events through the global AdvanNetManager's event management, stamps them with device and
 * AdvanNet ids, and queues them with EventUtil's asynchronous unbounded runtime map. It also
 * flattens a possibly multi-part event into its messages and decides whether an event type passes
 * a sendable filter. It can map a string back to an event type constant and pull an antenna number
 * out of tag events. All members are static and the class keeps no state of its own.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.MultiEventBase;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AdvanNetMsgEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEventX;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.log.ClassLog;

public class AdvanNetEventUtil {
	private static final ClassLog log=ClassLog.getClassLog("EventUtil");

	private AdvanNetEventUtil() {} // Prevent Instantiation
	
	public static EventBase createEvent(Class clazz, EventBaseType type) {
		return AdvanNetManager.getGlobal().getEventManagement().createEvent( clazz, type);
	}
	
	public static EventBase createEvent(StateMessage message) {
		// The cast relies on event management returning an AdvanNetMsgEvent for
		// AdvanNetEvent.class with the message's type; the error is copied only when one is
		// present.
		AdvanNetMsgEvent event=(AdvanNetMsgEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent( AdvanNetEvent.class, message.getType());
		event.setMsg( message.getMessage());
		if (message.getError()!=null)
			event.setMsgException( message.getError());
		
		return event;
	}
	
	public static void sendEvent( EventBase event, Map<String,Object> runtimeSpecs) {
		AdvanNetManager.getGlobal().getEventManagement().queueEvent( event, runtimeSpecs);
	}
	
	public static void fireAdvanNetEvent( Device d, AdvanNetEvent.AdvanNetEventType type) {
		Map<String,Object> ctx=EventUtil.RUNTIME_ASYNCH_UNBOUNDED;
		
		AdvanNetEvent actuatorEvent=(AdvanNetEvent)createEvent( AdvanNetEvent.class, type);
		// Only events that are also DeviceEvents get a device id, while every event gets the
		// current AdvanNet status id.
		if ( actuatorEvent instanceof DeviceEvent)
			((DeviceEvent)actuatorEvent).setDeviceId( d.getDeviceID());
		actuatorEvent.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
		
		sendEvent( actuatorEvent, ctx);
	}	

	public static void fireDeviceEvent(Device d, DeviceEvent.EventType type) {
		Map<String, Object> ctx=EventUtil.RUNTIME_ASYNCH_UNBOUNDED;

		DeviceEvent actuatorEvent = (DeviceEvent) createEvent(DeviceEvent.class, type);
		actuatorEvent.setDeviceId(d.getDeviceID());
		actuatorEvent.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());

		sendEvent(actuatorEvent, ctx);
	}
	
	public static void loadMessages( AdvanNetEvent de, List<Message> list) throws MessageException {
		// A MultiEventBase contributes each child event's message in iteration order, not its own;
		// any other event contributes its single message. A MessageException stops the loop, and
		// messages already appended stay in the caller's list.
		if (de instanceof MultiEventBase) {
			MultiEventBase<AdvanNetEvent> me=(MultiEventBase)de;
			for( AdvanNetEvent e:me.getEvents())
				list.add(e.getMessage());
		} else
			list.add(de.getMessage());
	}	
	
	public static List<Message> getMessages( AdvanNetEvent de) throws MessageException {
		List<Message> list=new ArrayList<Message>();
		loadMessages( de, list);
		return list;
	}

	public static boolean isSendable( Map<Class, Collection<String>> sendable, AdvanNetEvent event) {
		boolean result=false;
		
		// The lookup key is the class of the event's type, so one entry covers every constant of
		// that enum class.
		Collection<String> col=sendable.get(event.getType().getClass());
		if ( col!=null) {
			// An empty collection admits every type of that class, a non-empty one admits only
			// names matching the type's toString, and a missing entry admits nothing.
			if (col.size()==0)
				result=true;
			else
				result=col.contains(event.getType().toString());
		}
		
		return result;
	}
	
	// Receives a String and return an EventBaseType which Enum.toString() generates that String
	public static EventBaseType getEnumForString( String s, Class<? extends EventBaseType>... enumClasses) {
		// Classes are searched in the order passed and the first constant whose toString equals s
		// is returned; a null s or no match gives null.
		if (s!=null) {
			for ( Class<? extends EventBaseType> enumClass : enumClasses) {
				EventBaseType[] constants = enumClass.getEnumConstants();
				for ( EventBaseType c : constants ) {
					if ( c.toString().equals(s) )
						return c;
				}
			}			
		}
		return null;
	}


	public static int getAntenna(DeviceEvent event) {

		if (event instanceof TagEventX) {
			TagEventX te = ((TagEventX) event);
			if (te.getTagData() != null) {
				// Shift binds tighter than OR, so the antenna fills the low bits, mux1 starts at
				// bit 4 and mux2 at bit 8; for example antenna 2, mux1 1, mux2 0 gives 2 | 16 =
				// 18.
				return te.getTagData().getAntenna() | te.getTagData().getMux1() << 4 | te.getTagData().getMux2() << 8;
			}
		} else if (event instanceof TagAlarmEvent) {
			TagAlarmEvent te = ((TagAlarmEvent) event);
			// A port of zero or less falls through to 0, the same result as missing tag data or
			// any other event kind.
			if (te.getAntennaPort() > 0) {
				return te.getAntennaPort();
			}
		}
		return 0;
	}

	public static boolean isAlarmEvent( EventBaseType type) {
		// Identity comparison is enough because these are enum constants.
		return type==DeviceEvent.EventType.TAG_ALARM ||
			   type==DeviceEvent.EventType.TAG_ALARM_ANTENNA_1 ||
				type==DeviceEvent.EventType.TAG_ALARM_ANTENNA_2 ||
				type==DeviceEvent.EventType.TAG_ALARM_ANTENNA_3 ||
				type==DeviceEvent.EventType.TAG_ALARM_ANTENNA_4;
	}

}
