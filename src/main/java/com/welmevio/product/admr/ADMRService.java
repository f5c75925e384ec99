/*
 * Renders tag inventories as small XML documents and writes them over one TCP connection to a
 * configured host and port. Inventories arrive either directly as hi/bye messages through
 * processMessage or as sendable AdvanNetEvents that notify turns into messages. Both paths end in
 * send(Inventory, boolean), which groups EPCs by location and writes one hiTag or byeTag document
 * per location. The socket is shared: getOutputStream opens it lazily, and closeSocket drops it
 * after an I/O failure so the next send reconnects. onInit must run before notify, since
 * eventTypes and blockedMessageTypes are filled only there.
 */
package com.welmevio.product.admr;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.epc.EncodingException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.gs1.GS1Manager;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.ByeTagMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.HiTagMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.GS1Util;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class ADMRService extends AbstractService implements
		EventListener, MessageService, XMLMarshallable {
	private static final ClassLog log = ClassLog.getClassLog("[ADMR]");
	
	/**
	 * Maps an event class to the event type names that are allowed through;
	 * AdvanNetEventUtil.isSendable reads it, and a class configured without eventType maps to an
	 * empty list.
	 */
	private Map eventTypes = new HashMap();
	/**
	 * Assigned only in onInit; it is an empty set when blockedMessages is not configured.
	 */
	private Set<String> blockedMessageTypes;
	/**
	 * Null means no open connection; it is read and replaced only inside the synchronized
	 * getOutputStream and closeSocket.
	 */
	private Socket socket;	
	private String host;
	private int port;	
	private boolean includeHeader;
	
    public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBoolean("debug", false);
        verbose = ch.getBoolean("verbose", false);
		
		host = ch.getString("host", "localhost");
		port = ch.getInt("port", 3000);
		includeHeader = ch.getBoolean("includeHeader", true);
		
		// Sendable events may be listed under any of four list keys, each with its own element
		// name; every entry gives a class name and comma-separated event types.
		List<Map> l = ch.getList(new String[] {"sendableEvents",
											   "xsendableEvents",
											   "ysendableEvents",
											   "zsendableEvents"},
										     new String[] {"sendableEvent",
												 		   "xsendableEvent",
												 		   "ysendableEvent",
												 		   "zsendableEvent"} );
		if (l != null) {
			for (Map m : l) {	
				// A failing entry, for example an unknown class name, is logged and skipped, so
				// the remaining entries still load.
				try {
					String eventTypeClass = (String) m.get("eventTypeClass");
					Class clazz = Class.forName(eventTypeClass);
					String eventType = (String) m.get("eventType");
					List<String> list = StringUtil.toList(eventType, ",");					
					eventTypes.put(clazz, (list != null)? list : Collections.EMPTY_LIST);
				} catch(Exception e) {
					log.error("onInit() error adding sendable events for class: " + m.get("eventTypeClass") +
							". Error message: " + e.getMessage());

					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				}
			}
		}
		
		String s = ch.getString("blockedMessages");
		if (!ObjectHelper.isVoid(s)) {
			blockedMessageTypes = StringUtil.toSet(s, ",");
		} else {
			blockedMessageTypes = Collections.EMPTY_SET;	
		}
	}

    public void shutdown() {
    }

	/**
	 * Only ByeTagMessage and HiTagMessage produce output; other message types, or any message
	 * while the service is disabled, are dropped silently.
	 */
	public void processMessage(Message message) {
		if (!enabled) {
			return;
		}
        if (verbose) {
            log.info("Message type[" + message.getType() + "]: " + message.toXMap());
        }

        if (message instanceof ByeTagMessage) {
            ByeTagMessage ie = (com.welmevio.spec.message.ByeTagMessage)message;
            sendBye(ie.getInventory());
        } else if (message instanceof HiTagMessage) {
            HiTagMessage ie = (com.welmevio.spec.message.HiTagMessage)message;
            sendHi(ie.getInventory());
        }
	}

	public void notify(EventBase event) {	
		if (!enabled) {
			return;
		}
		
		if (!(event instanceof AdvanNetEvent)) {
			log.warn("Unsupported event type: " + event);
			return;
		}
		
		AdvanNetEvent de = (AdvanNetEvent) event;
		
		// One event can expand into several messages; each one is filtered and sent on its own.
		if (AdvanNetEventUtil.isSendable(eventTypes, de)) {
			try {                		
        		List<Message> l = AdvanNetEventUtil.getMessages(de);
        		
        		for (Message m : l) {
        			EventMessage em = (EventMessage) m;        			
        			
        			AdvanNetEvent internalEvent = em.getEvent();
        			
        			// A message is skipped when either its own type or its wrapped event's type is
        			// blocked.
        			if (isBlocked(m)) {
        				continue;
        			}
        			
        			if (m instanceof AdvanNetMessage) {
        				((AdvanNetMessage)m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
        			}
        			
        			if (m instanceof DeviceMessage) {
	        			if (de instanceof DeviceEvent) {
	    					((DeviceMessage)m).setDeviceId(((DeviceEvent)de).getDeviceId());
	    				}
        			}
        			
					// The per-message try lets one failing inventory be logged without stopping
					// the remaining messages of the same event.
					try {
						if (m instanceof HiTagMessage) {
			                HiTagMessage ie = (com.welmevio.spec.message.HiTagMessage)m;
			                sendHi(ie.getInventory());
			            } else if (m instanceof ByeTagMessage) {
							ByeTagMessage ie = (com.welmevio.spec.message.ByeTagMessage)m;
							sendBye(ie.getInventory());
			            }
					} catch (Exception e) {
						log.error("Error processing event: " + e.getMessage());
					}
        		}
			} catch(MessageException e) {
				log.error("Error sending event to", e);
			}
		}
	}

    private void sendBye(Inventory inv) {
        send(inv, false);
    }

    private void sendHi(Inventory inv) {
        send(inv, true);
    }

    /**
     * EPCs are grouped into one set per location ID, with "" for reads that have no location. For
     * example, reads e1 and e2 at location A and e3 without a location give two documents, {e1,e2}
     * for A and {e3} for "". An EPC repeated at one location is sent once, and an empty inventory
     * sends nothing.
     */
    private void send(Inventory inv, boolean hiOrBye) {
        Map<String, Collection<String>> m = new HashMap<String, Collection<String>>();

        for(ReadEvent re : inv.getItems().values()) {
            LocatedTagData loc = re.getLocatedData();
            String location = "";
            if (loc != null && loc.getLocation() != null) {
                location = loc.getLocation().getLocID();
            }
            Collection<String> col = m.get(location);
            if (col == null) {
                col = new HashSet<String>();
                m.put(location, col);
            }
            col.add(re.getEPC());
        }

        for(String loc : m.keySet()) {
            send(m.get(loc), loc, hiOrBye);
        }
    }

    /**
     * Every EPC goes into listEPC, but an EAN is added only when the EPC decodes as GTIN-96.
     * Because failures are left out, listEAN can be shorter than listEPC, and its entries do not
     * line up with EPCs by position.
     */
    private void send(Collection<String> epcsList, String location, boolean hiOrBye) {
        StringBuilder sb = new StringBuilder();

        if (includeHeader) {
            sb.append("<?xml version='1.0' encoding='utf-8'?>");
        }

        List<String> epcs = new ArrayList<String>();
        List<String> eans = new ArrayList<String>();

        for(String epc : epcsList) {
            epcs.add(epc);
            try {
                String sku = GS1Manager.getGlobal().getObjectFactory().gtin96FromEPCGen2(epc).getGTIN14();
                eans.add(GS1Util.GTIN13fromGTIN14(sku));
            }
            catch(EncodingException e) {
                // This warning is throttled to at most once per 600000 ms (10 minutes) for the
                // whole class, not once per tag.
                if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "EE", 10*60*1000)) {
                    log.warn("Error decoding ean in tag: " + epc);
                }
            }
        }

        if (hiOrBye) {
            sb.append("<hiTag>");
        } else {
            sb.append("<byeTag>");
        }
        sb.append("<time-stamp>");
        // The timestamp is epoch milliseconds taken when the document is built.
        sb.append(System.currentTimeMillis());
        sb.append("</time-stamp>");
        sb.append("<listEPC>");
        sb.append(StringUtil.fromList(epcs, ","));
        sb.append("</listEPC>");
        sb.append("<listEAN>");
        sb.append(StringUtil.fromList(eans, ","));
        sb.append("</listEAN>");
        sb.append("<vLocation>");
        sb.append(location);
        sb.append("</vLocation>");

        if (hiOrBye) {
            sb.append("</hiTag>");
        } else {
            sb.append("</byeTag>");
        }

        // The boolean result is ignored, so a document that fails to send is dropped and never
        // retried.
        send(sb.toString());
    }

    /**
     * Returns true only once the UTF-8 bytes are written and flushed.
     */
    private boolean send(String message) {
		
		if (debugPerf) {
			log.info("Sending message to socket...");
		}
		
        if (verbose) {
        	log.info("Sending message: " + message);
        }

        try {
        	OutputStream os = getOutputStream();
        	byte[] bb = message.getBytes("UTF-8");
        	os.write(bb, 0, bb.length);
        	os.flush();
        	return true;
        } catch (UnknownHostException e) {
        	if (LogUtil.shouldLogWithTimeFrequency(host + "UHE" + port, 10*60*1000)) {
        		log.warn("sendAsynch(). Sending message, is " + host + ":" + port + " available?");    	    		 
        	}
        } catch (IOException e) {
        	// Dropping the socket makes the next call open a fresh connection instead of reusing a
        	// broken one.
        	closeSocket();
        	if (LogUtil.shouldLogWithTimeFrequency(host + "IO" + port, 10*60*1000)) {
        		log.warn("sendAsynch(). Sending message, is " + host + ":" + port + " available?");
        	}
        } catch (Exception e) {
    		 log.error("send() sending message. Error: ", e);
    	}

        return false;
    }
	
	/**
	 * A socket that is closed or not connected is discarded, and the recursive call opens a new
	 * one. The Socket(host, port) constructor either connects or throws, so the recursion returns
	 * after at most one new connection. Synchronization keeps concurrent senders from opening two
	 * sockets.
	 */
	private synchronized OutputStream getOutputStream() throws UnknownHostException, IOException {
		if (socket == null) {
			initSocket();
		}
		
    	if (socket.isClosed() || !socket.isConnected()) {
    		socket.close();
    		socket = null;
    	} else {
    		return socket.getOutputStream();
    	}
		
		return getOutputStream();
	}
	
	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// ignored, the socket is dropped either way
			}
			socket = null;
		}
	}
	
	private void initSocket() throws UnknownHostException, IOException {
		socket = new Socket(host, port);
	}
	
	/**
	 * For example, with blockedMessages "A,B", a message of type A is blocked, and so is an
	 * EventMessage whose wrapped event's type prints as B.
	 */
	private boolean isBlocked(Message m) {
		
		String type = m.getType();
		
		if (blockedMessageTypes.contains(type)) {
			return true;
		}
		
		if (m instanceof EventMessage) {
			type = ((EventMessage)m).getEvent().getType().toString();
		}
		
		return blockedMessageTypes.contains(type);
	}
	
	/**
	 * Only the connection settings are serialized; sendable and blocked event lists come from
	 * configuration alone.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		
		XMLMarshallableUtil.setString(m, "host", host);
		XMLMarshallableUtil.setInt(m, "port",port);
		XMLMarshallableUtil.setBoolean(m, "includeHeader", includeHeader);
		
		return m;
	}

	/**
	 * Only keys that are present overwrite the current values. A changed host or port takes effect
	 * only when a new socket is opened, because an open connection is kept until it fails.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		if (m.containsKey("host")) {
			host = XMLMarshallableUtil.getString(m,"host");	
		}
		if (m.containsKey("port")) {
			port = XMLMarshallableUtil.getInt(m,"port");
		}
		if (m.containsKey("includeHeader")) {
			includeHeader = XMLMarshallableUtil.getBoolean(m,"includeHeader");
		}
	}
}
