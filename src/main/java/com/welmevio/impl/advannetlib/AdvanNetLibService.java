/*
 * Service wrapper around the AdvanNetLibInstance that AdvanNetManager supplies when the service
 * starts. start calls init on that instance, and stop calls shutdown on it. processEvent passes
 * events to it, and its connection count answers isConnected and the stats queries. Every call
 * checks for a missing instance. Framework messages are not accepted.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.framework.spec.stats.StatsInfo;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannetlib.AdvanNetLibException;
import com.welmevio.spec.advannetlib.AdvanNetLibInstance;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.LogUtil;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class AdvanNetLibService extends AbstractService implements MessageService,StatsInfo{

    private MessageService logger;
    private boolean enableLogger;
    private AdvanNetLibInstance lib;

    public AdvanNetLibService(){
    }

    public void onInit(){
        super.onInit();
        ConfigurationHelper ch=getConfigurationHelper();
        // Read in onInit, so start sees it. It defaults to false.
        enableLogger=ch.getBoolean("enableLogger",false);
    }
    
    public void start(){
        super.start();
        
        // The DataLogger service is looked up only once. If it is missing, the flag is cleared so
        // that later starts don't look again.
        if(enableLogger&&logger==null){
            logger=(MessageService)ServiceManager.getGlobal().getService("DataLogger");
            if(logger==null){
                log.error("Data logger cannot be instantiated... Data logger facilities disabled.");
                enableLogger=false;
            }
        }
        
        // The manager may have no library, and every method here then does nothing or reports no
        // connections.
        lib=AdvanNetManager.getGlobal().getAdvanNetLib();
        if(lib!=null){
            lib.init();
        }        
    }

    public void stop(){
        super.stop();
        if(lib!=null){
            lib.shutdown();
        }
    }    

    /**
     * The event listener calls this before each event and drops the event when it returns false.
     */
    public boolean isConnected(){
        if(lib!=null){
            return lib.hasOpenConnections();
        }
        return false;
    }
    
    /**
     * Note message processor is not used in this service.  
     */
    public void processMessage(Message message){
        // Any call is rejected through AssertUtil.notAllowed.
        AssertUtil.notAllowed();
    }

    public Map toXMap(){
        Map m=super.toXMap();
        if(lib!=null){
            XMLMarshallableUtil.setInt(m,"activeConnections",lib.getOpenConnections());
            XMLMarshallableUtil.setString(m,"stats",lib.getStatsInfo());
        }
        return m;
    }

    public String getStatsInfo(){
        StringBuffer sb=new StringBuffer();
        if(lib!=null){
            sb.append("ActiveConnections:").append(lib.getOpenConnections());
        }
        return sb.toString();
    }

    /**
     * Processes an AdvanNetEvent
     */
    public void processEvent(AdvanNetEvent event){
        if(lib!=null){
            try{
                lib.sendEvent(event);
            }catch(AdvanNetLibException e){
                // The failure is not rethrown. It is reported through LogUtil.logWithFrequency
                // under a key built from this class name plus "LIB_EX".
                LogUtil.logWithFrequency(this.getClass().getName()+"LIB_EX",200,log,"",4);
            }
        }        
    }
}
