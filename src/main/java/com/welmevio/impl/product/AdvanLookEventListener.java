/*
 * Forwards platform events to one HTTP server as GET requests. onInit must run first: it reads
 * which event classes and types may be sent and which message types are blocked, then builds three
 * base URLs (read, presence, error) from the server settings. notify keeps only sendable events
 * and turns each into messages with AdvanNetEventUtil. It skips blocked messages and sends per
 * internal event kind. Inventory and tag EPCs go to the read URL, sensor values to the presence
 * URL, and device error codes to the error URL, each added as a content query parameter. A failed
 * request is logged and the remaining messages are still processed.
 */
package com.welmevio.impl.product;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceError;
import com.welmevio.spec.event.DeviceErrorEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class AdvanLookEventListener extends EventListenerSupport {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANLOOK_LIS]");
	
	/**
	 * Key is the class of an event's type object; value lists the type names allowed for that
	 * class, and an empty list allows every type of that class.
	 */
	private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	/**
	 * Filled from the comma-separated blockedMessages setting, or empty when unset, so isBlocked
	 * never sees null after onInit.
	 */
	private Set<String> blockedMessageTypes;
	/**
	 * Base URLs carrying token, toid and opid; getURLWithContent adds the payload to them per
	 * request.
	 */
	private URL readURL;
	private URL presenceURL;
	private URL errorURL;
	
	private String protocol;
	private String host;
	private String context;
	private String servletName;
	private int port;
	private String token;
	private String toid;
	
	@Override
	public void onInit() {
		super.onInit();
		@SuppressWarnings("unchecked")
		ConfigurationHelper ch = getConfigurationHelper();
		// Each returned map is expected to hold eventTypeClass and a comma-separated eventType.
		List<Map> l = ch.getList(new String[]{"sendableEvents", 
				"xsendableEvents",
				"ysendableEvents", 
				"zsendableEvents"}, 
				new String[] { "sendableEvent",
				"xsendableEvent", 
				"ysendableEvent", 
				"zsendableEvent"});
		if (l!=null) {
			for (Map m : l) {
				try {
					String eventTypeClass=(String) m.get("eventTypeClass");
					@SuppressWarnings("unchecked")
					Class clazz=Class.forName(eventTypeClass);
					String eventType=(String) m.get("eventType");
					List<String> list = StringUtil.toList(eventType, ",");
					// When toList returns null an empty list is stored, which makes every type of
					// this class sendable.
					eventTypes.put(clazz,list!=null?list:Collections.EMPTY_LIST);
				} catch (Exception e) {
					log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: "+m.get("eventTypeClass")+". Error message: "+e.getMessage());
					if (log.isDebugEnabled())
						log.debug("",e);
				}
			}
		}
		String s = ch.getString("blockedMessages");
		if (!ObjectHelper.isVoid(s))
			blockedMessageTypes = StringUtil.toSet(s, ",");
		else
			blockedMessageTypes = Collections.EMPTY_SET;
		
		protocol = ch.getString("server.protocol", "http");
		host = ch.getString("server.host", "localhost");
		context = ch.getString("server.context", "echo");
		servletName = ch.getString("server.servletName");
		port = ch.getInt("server.host.port", 80);
		
		token = ch.getString("token");
		toid = ch.getString("toid");
		
		
		// Must follow the server and token fields, because getURL reads them; a malformed URL
		// aborts initialization.
		try {
			readURL = getURL("read");
			presenceURL = getURL("presence");
			errorURL = getURL("error");
		} catch (MalformedURLException e) {
			log.error("AdvanLook. Wrong URL definitions: "+e.getMessage());
			throw new RuntimeException(e);
		}
		
	}
	
	public void notify(EventBase event) {
		if (!(event instanceof AdvanNetEvent)) {
			log.warn("Unsupported event type: "+event);
			return;
		}
		AdvanNetEvent de = (AdvanNetEvent) event;
		if (isSendable(de)) {
			try {
				List<Message> l = AdvanNetEventUtil.getMessages(de);
				for (Message m : l) {
					EventMessage em=(EventMessage) m;
					AdvanNetEvent internalEvent = em.getEvent();
					// Checked before any ids are stamped, so blocked messages are never touched.
					if (isBlocked(m))
						continue;
					if (m instanceof AdvanNetMessage) {
						((AdvanNetMessage)m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
					}
					// The device id is copied only when both the message and the incoming event
					// are device-typed.
					if (m instanceof DeviceMessage && de instanceof DeviceEvent) {
						((DeviceMessage)m).setDeviceId(((DeviceEvent)de).getDeviceId());
					}
					
					// Internal events of any other kind are ignored without a request.
					try {
						if (internalEvent instanceof InventoryEvent) {
							InventoryEvent ie = (InventoryEvent) internalEvent;
							sendInventory(ie);
						} else if (internalEvent instanceof TagEvent) {
							TagEvent te = (TagEvent) internalEvent;
							sendTag(te);
						} else if (internalEvent instanceof SensorEvent) {
							SensorEvent se = (SensorEvent) internalEvent;
							sendSensor(se);
						} else if (internalEvent instanceof DeviceErrorEvent) {
							DeviceErrorEvent se = (DeviceErrorEvent) internalEvent;
							Collection<DeviceError> errors = se.getErrors();
							// One request per error; an exception on one error skips the rest of
							// that message's errors.
							if (errors.size()>0) {
								for (DeviceError error : errors) {
									String errorCode=error.getHumanCode();
									sendError(errorCode);
								}
							}
						}
					}catch (java.net.SocketException e) {
						handleSocketEx(e,m);
					} catch (Exception e) {
						handleEx(e,m);
					} 
				}
			} catch (MessageException e) {
				log.error("Error sending event to", e);
			}
		}
	}
	
	protected void handleEx(Exception e, Message message) {
		// Uses the same frequency key, host+"IO"+port, as handleSocketEx.
		LogUtil.logWithFrequency(host+"IO"+port, 200, log, "processMessage() error: "+e.getMessage(),e,4
				);
	}

	protected void handleSocketEx(SocketException e, Message message) {
		LogUtil.logWithFrequency(host+"IO"+port, 200, log,"processMessage() error connecting to URL. Is "+host+" available?",e,3
				);
	}

	private void sendInventory(InventoryEvent ie) throws IOException {
		// One GET per inventory item, each carrying that item's EPC.
		for (ReadEvent re : ie.getInventory().getItems().values()) {
			URL localURL=getURLWithContent(readURL, re.getEPC());
			if (debug)
				log.info("sending EPC: "+ localURL.toString());
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) localURL.openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("GET");
				conn.connect();
				// Asking for the input stream makes the request complete, and it throws
				// IOException for HTTP error statuses; the body is not read.
				InputStreamReader isr=new InputStreamReader(conn.getInputStream());
				isr.close();
			} finally {
				if (conn!=null)conn.disconnect();
			}
		}
	}

	private void sendTag(TagEvent te) throws IOException {
		URL localURL=getURLWithContent(readURL, te.getTag().getEPC());
		if (debug)
			log.info("sending EPC: "+ localURL.toString());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) localURL.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			InputStreamReader isr=new InputStreamReader(conn.getInputStream());
			isr.close();
		} finally {
			if (conn!=null)conn.disconnect();
		}
	}
	
	private void sendSensor(SensorEvent se) throws IOException {
		// The sensor value is rounded to two decimals before it becomes the content string.
		URL localURL=getURLWithContent(presenceURL, ""+MathUtil.roundTwoDecimals(se.getValue()));
		if (debug)
			log.info("sending measure: "+ localURL.toString());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) localURL.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			InputStreamReader isr=new InputStreamReader(conn.getInputStream());
			isr.close();
		} finally {
			if (conn!=null)conn.disconnect();
		}
	}
	
	private void sendError(String errorCode) throws IOException {
		URL localURL=getURLWithContent(errorURL, errorCode);
		if (debug)
			log.info("sending error: "+ localURL.toString());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) localURL.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			InputStreamReader isr=new InputStreamReader(conn.getInputStream());
			isr.close();
		} finally {
			if (conn!=null)conn.disconnect();
		}
	}
	
	protected URL getURL(String op) throws MalformedURLException {
		String file=context.startsWith("/")?context:"/"+context;
		file+="?token="+token;
		file+="&toid="+toid;
		file+="&opid="+op;
		return new URL(protocol, host, port, file);
	}
	
	/**
	 * Keeps the base protocol, host and port. For example, "/echo?token=a&toid=b&opid=read" with
	 * content E1 becomes "/echo?token=a&toid=b&opid=read&content=E1".
	 */
	protected URL getURLWithContent(URL base, String content) throws MalformedURLException {
		String file=base.getFile();
		if (!file.endsWith("&"))
			file+="&";
		return new URL(base.getProtocol(), base.getHost(), base.getPort(), file+"content="+content);
	}
	
	/**
	 * A message is blocked if either its own type or the type of the event inside it is in the
	 * set.
	 */
	private boolean isBlocked(Message m) {
		String type=m.getType();
		if (blockedMessageTypes.contains(type))
			return true;
		if (m instanceof EventMessage)
			type=((EventMessage)m).getEvent().getType().toString();
		return blockedMessageTypes.contains(type);
	}

	private boolean isSendable(AdvanNetEvent de) {
		// Events whose type class was never configured are not sendable.
		Collection<String> col=eventTypes.get(de.getType().getClass());
		if (col!=null) {
			if (col.size()==0)
				return true;
			else
				return col.contains(de.getType().toString());
		}
		return false;
	}

}
