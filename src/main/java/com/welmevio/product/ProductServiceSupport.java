/*
 * Base service for product components that, in onInit, reads configuration into a map from event
 * class to event type names and a set of blocked message types. isBlocked checks each message
 * against that set. Synchronous message processing is rejected, and start and XML marshalling pass
 * straight to AbstractService.
 */
package com.welmevio.product;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.message.EventMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;

public abstract class ProductServiceSupport extends AbstractService implements EventListener, MessageService, XMLMarshallable
{
	protected static final ClassLog log = ClassLog.getClassLog("[ADVANPAY]");

	/**
	 * Filled only by onInit; values are the comma-split eventType names, or an empty list when
	 * splitting returns null.
	 */
	protected Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	/**
	 * Stays null until onInit runs, so onInit must come before any isBlocked call.
	 */
	protected Set<String> blockedMessageTypes;
	
	@Override
	public void onInit() 
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		
        List<Map> l = ch.getList(new String[]{"sendableEvents", "xsendableEvents", "ysendableEvents", "zsendableEvents"}, 
        								new String[]{"sendableEvent", "xsendableEvent", "ysendableEvent", "zsendableEvent"});
        if ( l != null ) {
        	for ( Map m : l ) {
        		// Each entry is tried on its own, so a bad class name is logged and skipped while
        		// the rest still load; a later entry for the same class replaces an earlier one.
        		try {
        			String eventTypeClass = (String)m.get("eventTypeClass");
        			Class clazz = Class.forName(eventTypeClass);
        			String eventType = (String)m.get("eventType");
        			List<String> list = StringUtil.toList(eventType, ",");
        			eventTypes.put(clazz, list!=null?list:Collections.EMPTY_LIST);
        		}
        		catch( Exception e ) {
        			log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: " + m.get("eventTypeClass") + ". Error message: " + e.getMessage());
        			if (log.isDebugEnabled()) log.debug("", e);
        		}
        	}
        }
        
        String s = ch.getString("blockedMessages");
        // Comma-separated, so "A,B" gives {A, B}; a void value leaves the empty set and nothing is
        // blocked.
        if ( !ObjectHelper.isVoid(s) ) blockedMessageTypes = StringUtil.toSet(s, ",");
        else blockedMessageTypes = Collections.EMPTY_SET;
	}

	@Override
	public void start() 
	{
		super.start();
	}
	
    /**
     * Empty body that does not call super.shutdown.
     */
    public void shutdown() 
    {
    }
	
	protected boolean isBlocked(Message m) 
	{
		// The message type is checked first, then the event's own type for an EventMessage, so a
		// match on either name blocks it.
		String type = m.getType();
		if ( blockedMessageTypes.contains(type) ) return true;
		if ( m instanceof EventMessage ) type = ((EventMessage)m).getEvent().getType().toString();
		return blockedMessageTypes.contains(type);
	}
	
    public Map toXMap() 
    {
    	return super.toXMap();
    }

    public void fromXMap(Map m) throws InvalidFormatException 
    {
    	super.fromXMap(m);
    }
    
    public Message processMessageSynchronous(Message message) 
    {
    	// Always throws RuntimeException INVALID_OPERATION; no message is processed here.
    	throw new RuntimeException("INVALID_OPERATION");
    }

}
