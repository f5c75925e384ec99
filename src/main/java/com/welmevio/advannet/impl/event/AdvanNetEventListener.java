/*
 * Runs actuator actions for AdvanNet events and logs and drops events of any other type. A device
 * event first runs the actions that its device's actuator configuration lists for that event under
 * the device's current mode. After that, every accepted event runs the actions that this listener
 * maps to it through getActions.
 */
package com.welmevio.advannet.impl.event;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.DeviceUtil;

import java.util.Collection;

public class AdvanNetEventListener extends EventListenerSupport{

	public void onInit(){
		super.onInit();
		getConfigurationHelper();


	}

	public void notify(EventBase event){
		if(!(event instanceof AdvanNetEvent)){
			log.warn("Unsupported event type: "+event);
			return;
		}
		
		AdvanNetEvent de =(AdvanNetEvent)event;
		
		//check if device and executing actions on device configuration
		if(de instanceof DeviceEvent){
			// An unknown device or a missing configuration for its mode skips only this device
			// step; the mapped actions still run.
			Device d =DeviceUtil.getDeviceByID(((DeviceEvent)de).getDeviceId());
			if(d!=null){
				ActuatorConf conf=AdvanNetManager.getGlobal().getConfRuntime().getActuatorConf(d,d.getDeviceMode());
				if(conf!=null){
					Collection<ActuatorAction> actions = conf.getActionsForEvent(de);
					for(ActuatorAction aa:actions){
						ActuatorManager.getGlobal().getActionExecutor().execute(aa,de);
					}
				}
			}
		}
		
		
		Collection <ActuatorMap> c =getActions(event);
		for(ActuatorMap am:c){
			// The cast requires each event that has mapped actions to also be an ActuatorEvent.
			ActuatorManager.getGlobal().getActionExecutor().execute(am.getAction(),(ActuatorEvent)event);
		}
	}

	
}
