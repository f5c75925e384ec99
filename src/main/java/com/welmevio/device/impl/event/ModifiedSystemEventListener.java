package com.welmevio.device.impl.event;

import com.welmevio.framework.impl.actuator.SystemEventListener;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.util.net.NetworkUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs the configured actions for system events and, on the 10-minute timer, also starts a
 * connectivity check.
 */
public class ModifiedSystemEventListener extends SystemEventListener {
    /**
     * Reused across calls; cleared before each load.
     */
    Collection<ActuatorMap> actionMaps = new ArrayList<ActuatorMap>();
    
    /* (non-Javadoc)
     * @see com.welmevio.framework.impl.actuator.EventListenerSupport#notify(com.welmevio.framework.spec.event.EventBase)
     */
    public void notify(EventBase eb) {
        if (eb == null || (!(eb instanceof ActuatorEvent))) {
            log.warn("notify() wrong event type: " + eb);
            return; 
        }
        // The check is asynchronous with a 1000 ms timeout. Its result is only logged, and the
        // actions below run without waiting for it.
        if (SystemEvent.SystemEventType.SYSTEM_10MINUTE_TIMER.equals(eb.getType())) {
            //every 10 minutes we test the internet connectivity (a tester should be device aware)
            //this is done asyncronously so we don't have to wait until the timeout to start processing
            //practical only for outbound connectivity. inbound connectivity has to be dealed in a different way.
            NetworkUtil.haveInternetAccessWithCallback(1000, new NetworkUtil.InternetCallback() {
                public void onError(String msg) {
                    log.info("Internet connectivity cannot be checked: " + msg);
                }

                public void callback(NetworkUtil.InternetAccess result) {
                    log.info("Internet connectivity (max. timeout 1000ms): " + result.toString());
                }
            });
        }
        actionMaps.clear();
        // Fills actionMaps with the actions matching this event.
        loadActions(eb, actionMaps);
        for (ActuatorMap am: actionMaps) {
                // The instanceof check at the top guarantees this cast.
                ActuatorManager.getGlobal().getActionExecutor().execute(am.getAction(), (ActuatorEvent)eb);
        }   
        
    }
}
