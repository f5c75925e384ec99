/*
 * Forwards framework events to the AdvanNetLibService registered in the global ServiceManager.
 * notify drops anything that is not an AdvanNetEvent. It also drops TAG_READ events when
 * discardTagRead is set, and all events while the service reports no open connections. A multi
 * event is unpacked, and each inner event is checked on its own. Whether an event type may be sent
 * is worked out once with EventUtil.isSendable against the inherited eventTypes. The answer is
 * then kept through the inherited getCacheValue/putInCache.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.util.EventUtil;

import java.util.ArrayList;
import java.util.List;

import net.ihg.framework.message.Message;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;

public class AdvanNetLibEventListener extends EventListenerSupport{

    private static final ClassLog log=ClassLog.getClassLog("[ADVANNET_LIB]");
    private boolean discardTagRead;

    @Override
    public void onInit(){
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Read in onInit, so the flag is false until the listener is initialised. It can be set by
        // the local "discardTagRead" key or by the global key, and defaults to false.
        discardTagRead=ch.getBooleanX("discardTagRead","com.welmevio.advannetlib.DiscardTagRead",false);
    } 
    
    List<Message> l=new ArrayList<Message>();
    
    public void notify(EventBase event){
        if(!(event instanceof AdvanNetEvent)){
            log.warn("Unsupported event type: " + event);
            return;
        }        
        
        // This check comes before the service lookup, so discarded reads cost no lookup.
        if(event.getType()==DeviceEvent.EventType.TAG_READ && discardTagRead){
            return;
        }
        
        AdvanNetLibService service=(AdvanNetLibService)ServiceManager.getGlobal().getService(
            AdvanNetLibService.class.getSimpleName());
        
        // Events that arrive while no client is connected are dropped, not queued.
        if(!service.isConnected()){
            return;
        }
        
        AdvanNetEvent de=(AdvanNetEvent)event;
        Boolean sendable;
        
        if(DeviceMultiEvent.EventType.MULTI_EVENT==event.getType()){
            DeviceMultiEvent me=(DeviceMultiEvent)event;
            for(DeviceEvent tmp:me.getEvents()){
                // A null from the cache means this type was never judged. The verdict is computed
                // once and stored under the inner event's own type, not the multi event's type.
                if((sendable=getCacheValue(tmp.getType()))==null){
                    if(EventUtil.isSendable(tmp,eventTypes)){
                        sendable=true;
                    }else{
                        sendable=false;
                    }
                    putInCache(tmp.getType(),sendable);
                }

                if(sendable){
                    // Each inner event gets its own try, so a failure is logged and the rest of
                    // the batch is still sent.
                    try{
                        service.processEvent(tmp);
                    }catch(Exception e){
                        log.error("Error processing event", e);
                    }
                }
            }
        }else{
            // Add only one event...
            if((sendable=getCacheValue(de.getType()))==null){
                if(EventUtil.isSendable(de,eventTypes)){
                    sendable=true;
                }else{
                    sendable=false;
                }
                putInCache(de.getType(),sendable);
            }

            if(sendable){
                try{
                    service.processEvent(de);
                }catch(Exception e){
                    log.error("Error processing event", e);
                }
            }
        }

        
    }
    
    /**
     * True when the event's type name is in blockedMessageTypes. When the event is also an
     * EventMessage, the type of the event it wraps is checked too.
     */
    private boolean isBlocked(AdvanNetEvent message){
        String type=message.getType().toString();
        
        if(blockedMessageTypes.contains(type)){
            return true;
        }
                
        if(message instanceof EventMessage){
            type=((EventMessage)message).getEvent().getType().toString();
            return blockedMessageTypes.contains(type);
        }
        
        return false;
    }
    
    /**
     * Same test for a framework Message, whose getType already yields the String name. For an
     * EventMessage, the wrapped event's type is checked after the message's own type.
     */
    private boolean isBlocked(Message message){
        String type=message.getType();
        
        if(blockedMessageTypes.contains(type)){
            return true;
        }
                
        if(message instanceof EventMessage){
            type=((EventMessage)message).getEvent().getType().toString();
        }
        
        return blockedMessageTypes.contains(type);
    }

}
