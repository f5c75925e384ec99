/*
 * Sits in a chain of inventory processors: process and synchProcess run internalProcess when the
 * processor is enabled, then pass the same inventory on to the slave, if one is set.
 * internalProcess uses a cycle counter to decide, per read cycle, whether to send the inventory as
 * messages. It also feeds an optional tag tracker, whose arrived and departed tags go out as
 * HI_TAG and BYE_TAG messages. Synchronous inventories can be split into one message per location
 * before being handed to the configured MessageService. Settings are read by init at startup and
 * on every reload, and can also be set through fromXMap; device events go to the slave and, when
 * enabled, are turned into messages as well.
 */
package com.welmevio.reader.impl.inventory;

import com.welmevio.agent.spec.message.AgentMessageManager;
import com.welmevio.device.impl.processor.SlaveInventoryProcessor;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.message.LocationMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.track.TagTracker;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.NotifyReload;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Glue between the reader and the client message infrastructure. Keeps track of the input (inventory)
 * and converts them into messages that can be shipped to a service.
 * Supported event notifications: AdvanNetEvent
 **/
public class MessageGeneratorProcessor extends SlaveInventoryProcessor implements NotifyReload {

	/**
	 * Bounds that fromXMap applies to transitoryPeriod; -1 is the lowest value accepted.
	 */
	private static final int TRANS_PERIOD_MIN = -1;
	private static final int TRANS_PERIOD_MAX = 20000;

	/**
	 * Bounds that fromXMap applies to invCycles, where -1 means every cycle is dispatched.
	 */
	private static final int INV_CYCLES_MIN = -1;
	private static final int INV_CYCLES_MAX = 1000;

	/**
	 * Optional; while it is null, no HI_TAG or BYE_TAG messages are produced.
	 */
	private TagTracker tracker = null;

	// Service to dispatch messages
	private MessageService service;

	// Parameter. Number of cycles that must pass with no movement of tags before reporting them
	private int invCycles;
	
	// Current number of inventory cycles with no movement. Reset when a new dispatch of inventory is done.
	private int counter = 0;
	
	// Attributes hidden from the dispatched messages
	private List<String> hiddenAtts;
	
	//break inventory by location/shelf
	private boolean breakMessageByLocation;
	
	// Total inventory cycle count since the startup
	private long totalCyles = 0;
	
	/**
	 * Set to the wall-clock time of the first internalProcess call; -1 means no inventory has been
	 * processed yet.
	 */
	private long startTime = -1;
	
	// Parameter. time to consider tags present in the reader
	private long transitoryPeriod;
	
	private boolean enableInventoryMsg;
	/**
	 * Message factory key used for every plain inventory message.
	 */
	private String inventoryTypeMsg;
	private String multiInventoryTypeMsg;
	
	/**
	 * When false, notify only forwards events to the slave.
	 */
	private boolean sendEvents;
	
	/**
	 * When true, inventories without items are dispatched as well, subject to the same cycle
	 * gating.
	 */
	private boolean sendEmptyInventory;

	/**
	 * Load initial configuration
	 */
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		init(ch);
	}
	
	/**
	 * Re-reads every setting, but counter and totalCyles keep their values, so cycle gating
	 * continues where it left off.
	 */
	public void onNotifyReload() {
		ConfigurationHelper ch = getConfigurationHelper();
		init(ch);
	}

	private void init(ConfigurationHelper ch) {
		
		// transient period
		transitoryPeriod = ch.getLong("transitoryPeriod", 0);
		
		sendEvents = ch.getBoolean("sendEvents", false);
				
		Map m = ch.getMap("service");
		try {
			// The service setting is either a map or a plain class name. A map is resolved first
			// by serviceName through ServiceManager and otherwise built by the class factory from
			// the map.
			if (m == null) {
				// No service map defined: try a plain class name
				String cl = ch.getString("service");
				if (cl != null) {
					service = (MessageService) ClassFactoryManager.getGlobal().getInstance(cl);
				}
			} else {
				String sName = (String) m.get("serviceName");
				if (!ObjectHelper.isVoid(sName)) {
					service = (MessageService) ServiceManager.getGlobal().getService(sName);
				}
				// The factory fallback runs only while service is null, so on reload a service
				// from an earlier init is kept when no serviceName is given.
				if (service==null)
					service = (MessageService) ClassFactoryManager.getGlobal().getInstance(m);
			}
		}catch (Exception e) {
			// Errors are only printed. If service is still null, the check below logs it, and
			// dispatches are later skipped with a warning.
			e.printStackTrace();
		}
		if (service==null) {
			log.error("init(). unable to instantiate messaging service!! " + m);
		}

		// -1 sends on every cycle; see internalProcess for how other values gate dispatching.
		invCycles = ch.getInt("invCycles", -1);
		
		// Defaults to true here, whereas fromXMap reads a missing key as false.
		breakMessageByLocation = ch.getBoolean("breakMessageByLocation", true);
		if (!breakMessageByLocation) {
			log.warn("!!!!!! MESSAGES WON'T BE BROKEN DOWN BY DEVICE. THIS COULD BREAK ADVANNETLIB COMPATIBILIY  !!!!!!");
		}
		
		enableInventoryMsg = ch.getBoolean("enableInventoryMsg", true);
		sendEmptyInventory = ch.getBoolean("sendEmptyInventory", false);
		
		inventoryTypeMsg = ch.getString("inventoryTypeMsg", "inventory");
		// Comma-separated attribute names, added as hidden attributes to every message this
		// processor sends.
		hiddenAtts = StringUtil.toList(ch.getString("hiddenAtts", "date,serial,agentId,sync"), ",");
		tracker = (TagTracker) ch.getObject("tracker");
	}


	/**
	 * Times internalProcess in milliseconds and warns when it takes over 100 ms, at most once a
	 * minute under the throttling key class name plus TT. The slave gets the inventory even when
	 * this processor is disabled.
	 */
	public void process(Inventory inv) throws Exception {
		
		if (enabled) {
			
			long ts = System.nanoTime();		
			internalProcess(inv);
			//log the entire handling time, warn if more than x millis.
			ts = (System.nanoTime()-ts)/(long)1e6;
			if (ts>100 && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName()+"TT", 60*1000L)) {
				log.warn(this.getClass().getName()+" the time used in processing data " +ts+" ms. is larger than the threshold: " + 100);					
			}
		}
		
		if (slave!=null)
			slave.process(inv);
	}


	/**
	 * Unlike process, returns an inventory: the slave's result when a slave exists and
	 * slavePropagate is true, otherwise the same inv object passed in.
	 */
	public Inventory synchProcess(Inventory inv, boolean slavePropagate)
			throws Exception {

		if (enabled) {
			internalProcess(inv);
		}
			
		if (slave!=null) {
			// if this flag is set, then this param applies all the way along
			// if all slave inventory processors
			if (slavePropagate)
				return slave.synchProcess(inv, slavePropagate);
		}
			
		return inv;
	}
	
	/**
	 * Synchronized because counter, totalCyles, startTime and the tracker carry state between
	 * calls from process and synchProcess. Any failure is rethrown as a MessageException with the
	 * original as its cause.
	 */
	private synchronized void internalProcess(Inventory inv) throws MessageException {
		try {
			
			if (debugPerf)
				log.info("internalProcess() received inventory[" + inv.getItems().size() + "]");			
				
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			}
			
			// totalCyles is incremented only when enableInventoryMsg is true, through
			// short-circuit evaluation, and the first such cycle dispatches regardless of counter.
			// With invCycles 3 and non-empty reads, cycle 1 dispatches and counter ends at 1;
			// cycles 2 and 3 raise it to 2 and 3; cycle 4 finds 3, dispatches and resets, so one
			// cycle in three is sent.
			if (enableInventoryMsg && (totalCyles++ == 0 || counter == invCycles || invCycles == -1) && (sendEmptyInventory || inv.getItems().size() > 0)) {
				counter = 0;	
				
				dispatchInventory(inv);
				
			} else if (inv.getItems().size() == 0) {
				// An empty read that was not dispatched restarts the count, so after the increment
				// below the next cycle sees counter 1 again.
				counter = 0; 
			}
			
			counter++;
			
			// The tracker sees every inventory, whether or not it was dispatched above.
			if (tracker != null) {
				tracker.update(inv.getItems());
				dispatchTracked("HI_TAG", tracker.getHiTags(), inv);
				dispatchTracked("BYE_TAG", tracker.getByTags(), inv);
			}
			
		} catch (Exception e) {
			throw new MessageException(e.getMessage(), e);
		}
	}


	/**
	 * Each message gets the hidden attributes and, where the message type supports them, the
	 * AdvanNet id, location and device id.
	 */
	protected void dispatchInventory(Inventory inv) throws MessageException, InventoryException {
		if (service==null) {
			log.warn("dispatchInventory(). null messaging service");
			return;
		}
		
		// Needs to break message down by shelf
		// Not all messages, only synchronous!
		if (breakMessageByLocation && Inventory.Type.SYNCHRONOUS == inv.getType()) {
			
			// break down
			Map<String,List<ReadEvent>> m = parseInventory(inv.getItems().values());
			
			// If there is no list, then dispatch an empty inventory
			if (m.size()==0) {

				// With no read events to group, one message carries the whole empty inventory,
				// with the AdvanNet id but no location or device id.
				if (debugPerf) {
					log.info("internalProcess() Instantiating inv message...");
				}

				InventoryMessage message = (InventoryMessage) 
					AgentMessageManager.getMessageFactory().newInstance(inventoryTypeMsg);
				message.setInventory(inv);
								
				if (debugPerf) {
					log.info("internalProcess() Instantiating inv message. Done.");
				}
				
				if (message instanceof AdvanNetMessage) {
					((AdvanNetMessage)message).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
				}
				
				message.addHiddenAttributes(hiddenAtts);
				
				if (debugPerf) {
					log.info("internalProcess() Dispatching empty inventory.");
				}
				
				service.processMessage(message);
				
			} else {
			
				// The grouping is a HashMap, so the per-location messages leave in no defined
				// order.
				for (String shelfId : m.keySet()) {
					
					if (shelfId.startsWith("shelf")) {
						System.out.println("eooo");
					}
					
					List<ReadEvent> l = m.get(shelfId);
				
					// Create/break down inventory object!
					if (debugPerf) {
						log.info("internalProcess() Creating inventory...");
					}
					// Each location gets a new inventory holding only its own read events, with
					// the original device id, type and elapsed time.
					Inventory i = DeviceUtil.createInventory(inv.getDeviceId(), l, inv.getType(), inv.getEllapsedTime());
					
					
					// Create inventory message
	
					if (debugPerf) {
						log.info("internalProcess() Instantiating inv message...");
					}
					
					InventoryMessage message = (InventoryMessage) 
						AgentMessageManager.getMessageFactory().newInstance(inventoryTypeMsg);
					message.setInventory(i);
									
					if (debugPerf) {
						log.info("internalProcess() Instantiating inv message. Done.");
					}
					
					if (message instanceof AdvanNetMessage) {
						((AdvanNetMessage)message).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
					}
					
					// The map key, a location id or the ___NULL_LOCATION___ placeholder, becomes
					// the message's location.
					if (message instanceof LocationMessage) {
						((LocationMessage)message).setLocation(shelfId);
					}
					
					if (message instanceof DeviceMessage) {
						((DeviceMessage)message).setDeviceId(i.getDeviceId());
					}
					
					message.addHiddenAttributes(hiddenAtts);
					
					// Sent notification!
					if (debugPerf) {
						log.info("internalProcess() Dispatching inventory tags.");
					}
					
					service.processMessage(message);
				}
			}			
			
		} else {
			
			// Non-synchronous inventories, and every inventory when splitting is off, go out as
			// one message holding the whole inventory.
			InventoryMessage message = (InventoryMessage) 
				AgentMessageManager.getMessageFactory().newInstance(inventoryTypeMsg);
			message.setInventory(inv);
			
			message.addHiddenAttributes(hiddenAtts);
			
			if (message instanceof DeviceMessage) {
				((DeviceMessage)message).setDeviceId(inv.getDeviceId());
			}
			
			if (message instanceof AdvanNetMessage) {
				((AdvanNetMessage)message).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			}
			
			// Sent notification!
			if (debugPerf) {
				log.info("internalProcess() Dispatching inventory tags.");
			}
			
			service.processMessage(message);
		}		
	}
	
	/**
	 * Sends the tags the tracker found, when there are any, as one inventory message of the type
	 * (HI_TAG: the tags that came in, BYE_TAG: those that went away).
	 */
	private void dispatchTracked(String type, List<ReadEvent> tags, Inventory inv) throws MessageException, InventoryException {
		if (service == null || tags == null || tags.isEmpty()) {
			return;
		}
		// The type string serves as the message factory key, just as inventoryTypeMsg does for
		// plain inventories.
		InventoryMessage message = (InventoryMessage) AgentMessageManager.getMessageFactory().newInstance(type);
		// The tracked tags are wrapped in a new inventory with the source inventory's device id,
		// type and elapsed time.
		message.setInventory(DeviceUtil.createInventory(inv.getDeviceId(), tags, inv.getType(), inv.getEllapsedTime()));
		message.addHiddenAttributes(hiddenAtts);
		if (message instanceof DeviceMessage) {
			((DeviceMessage)message).setDeviceId(inv.getDeviceId());
		}
		if (message instanceof AdvanNetMessage) {
			((AdvanNetMessage)message).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
		}
		service.processMessage(message);
	}
	
	// Returns a map containing a list of the read events by shelf/location id
	private Map<String,List<ReadEvent>> parseInventory (Collection<ReadEvent> items) {
		
		Map<String,List<ReadEvent>> m = new HashMap<String,List<ReadEvent>>();
		
		for (ReadEvent ii : items) {
			
			// Events without located data or without a location go under ___NULL_LOCATION___; the
			// rest are grouped by location id, with each list created on first use.
			boolean hasLocation = ii.getLocatedData() != null && ii.getLocatedData().getLocation() != null; 
			
			List<ReadEvent> l;
			
			if (!hasLocation) {
				
				// error! send this tag to some sort of virtual location so we don't lose it!
				l = m.get("___NULL_LOCATION___");
				if (l == null) {
					l = new ArrayList<ReadEvent>();
					m.put("___NULL_LOCATION___", l);
				}
				
			} else {
				l = m.get(ii.getLocatedData().getLocation().getLocID());
			}
			
			if (l == null) {
				l = new ArrayList<ReadEvent>();
				m.put(ii.getLocatedData().getLocation().getLocID(), l);
			}
			l.add(ii);
		}
		
		return m;
	}

	/**
	 * Groups read events by device id, creating each list on first use; a null device id forms its
	 * own group, since HashMap accepts a null key.
	 */
	private Map<String,List<ReadEvent>> parseInventoryByDevice (Collection<ReadEvent> items) {
		
		Map<String,List<ReadEvent>> m = new HashMap<String,List<ReadEvent>>();
		
		for (ReadEvent ii : items) {
			
			String device = ii.getDeviceId(); 
			List<ReadEvent> l;
			l = m.get(device);
			
			if (l == null) {
				l = new ArrayList<ReadEvent>();
				m.put(device, l);
			}
			
			l.add(ii);
		}
		
		return m;
	}
	
	/**
	 * Only these settings are written; sendEvents, sendEmptyInventory and the service are not, so
	 * they come from init alone.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "invCycles", invCycles);
		XMLMarshallableUtil.setLong(m, "transitoryPeriod", transitoryPeriod);
		XMLMarshallableUtil.setString(m, "hiddenAtts", StringUtil.fromList(hiddenAtts, ","));
		XMLMarshallableUtil.setBoolean(m, "breakMessageByLocation", breakMessageByLocation);
		XMLMarshallableUtil.setBoolean(m, "enableInventoryMsg", enableInventoryMsg);
		XMLMarshallableUtil.setString(m, "inventoryTypeMsg", inventoryTypeMsg);
		XMLMarshallableUtil.setObject(m, "tracker", tracker);		
		return m;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		
		breakMessageByLocation = XMLMarshallableUtil.getBoolean(m, "breakMessageByLocation", false);			
		enableInventoryMsg = XMLMarshallableUtil.getBoolean(m, "enableInventoryMsg", false);					
		inventoryTypeMsg = XMLMarshallableUtil.getString(m, "inventoryTypeMsg");	
		hiddenAtts = StringUtil.toList(XMLMarshallableUtil.getString(m, "hiddenAtts", ""), ",");
		
		// invCycles is clamped to -1..1000 and transitoryPeriod to -1..20000, and a missing key
		// falls back to -1.
		int tmp = XMLMarshallableUtil.getInt(m, "invCycles", INV_CYCLES_MIN);
		invCycles = MathUtil.limit(tmp, INV_CYCLES_MIN, INV_CYCLES_MAX);
		
		tmp = XMLMarshallableUtil.getInt(m, "transitoryPeriod", TRANS_PERIOD_MIN);
		transitoryPeriod = MathUtil.limit(tmp,TRANS_PERIOD_MIN,TRANS_PERIOD_MAX);		
		
		Map mm = (Map) m.get("tracker");
		// The tracker is updated in place only when init already configured one and the map holds
		// a tracker entry; no new tracker is created here.
		if (tracker!=null && mm instanceof Map) {
			tracker.fromXMap(mm);
		}
		
	}


	/**
	 * The slave is notified first, for every event, before any filtering below.
	 */
	public void notify(DeviceEvent event) {
		if (slave!=null)
			slave.notify(event);
		
		if (sendEvents) {
			
			if (!(event instanceof AdvanNetEvent)) {
				log.warn("Unsupported event type: " + event);
				return;
			}
			
			AdvanNetEvent de = (AdvanNetEvent) event;
			
			if (service==null) {
				log.warn("notify(). null messaging service");
				return;
			}
			
			// A MessageException is printed and ends the loop, so any messages for this event
			// after the failing one are not sent.
			try {
				// One event can expand into several messages, each stamped with the AdvanNet id
				// and, for device messages, the event's device id.
				List<Message> l = AdvanNetEventUtil.getMessages(de);
				for (Message m : l) {
					if (m instanceof AdvanNetMessage) {
						((AdvanNetMessage) m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
					}
					if (m instanceof DeviceMessage && de instanceof DeviceEvent) {
						((DeviceMessage) m).setDeviceId(((DeviceEvent)de).getDeviceId());
					}					
					service.processMessage(m);
				}
			} catch (MessageException e) {
				e.printStackTrace();
			}
		}
	}
}
