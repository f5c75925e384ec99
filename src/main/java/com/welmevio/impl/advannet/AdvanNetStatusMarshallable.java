/*
 * Renders a snapshot of a running instance as an XML map: its operation state or states, version
 * details, the device count and a device list, environment components and status messages. Each
 * collection is passed through a transforming wrapper that turns its elements into marshallable
 * nodes.
 */
package com.welmevio.impl.advannet;

import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.Component;
import net.ihg.util.DateUtil;
import net.ihg.util.EnvManager;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.TransformCollection;
import net.ihg.util.TransformList;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class AdvanNetStatusMarshallable extends AbstractXMLMarshallable{

	private AdvanNetInstance advanNetStatus;
	
	public AdvanNetStatusMarshallable(AdvanNetInstance advanNetStatus){
		this.advanNetStatus = advanNetStatus;
	}
	
	@Override
	public Map toXMap() {
		Map result = super.toXMap();
		
		List<AdvanNetInstance.OperationState> states = advanNetStatus.getOperationState();
		// A single state is written as a plain "status" string; any other count, zero included,
		// becomes a "states" list with one "state" node per entry.
		if(states.size() == 1){
			XMLMarshallableUtil.setString(result,"status",states.get(0).toString());
		}else{
			List<XMLMarshallable> l = new TransformList<XMLMarshallable>(states){
				public XMLMarshallable transform(Object object) {
					return new AbstractXMLMarshallable(){
						public Map toXMap() {
							Map m = new HashMap();
							m.put("state",((AdvanNetInstance.OperationState) object).toString());
							return m;
						};
					};
				};
			};
			XMLMarshallableUtil.setList(result, "states", l, "state", false);
		}
		
		// Each version field falls back to an empty string when no version is present, and the
		// date field also does so when the version has no date.
		SoftwareVersion sv = advanNetStatus.getVersion();
		XMLMarshallableUtil.setString(result,"id",advanNetStatus.getID());
		XMLMarshallableUtil.setString(result,"version",sv != null ? sv.getVersion() : "");
		XMLMarshallableUtil.setString(result,"revision",sv != null ? sv.getMinorRevision() : "");
		XMLMarshallableUtil.setString(result,"date",sv != null && sv.getDate() != null ? DateUtil.toNiceDateString(sv.getDate()) : "");
		// The count comes from the global device manager, whereas the list below comes from
		// DeviceUtil.getAllDevices, so the two are read from separate calls.
		XMLMarshallableUtil.setInt(result,"devices",DeviceManager.getGlobal().getManagement().getDevicesSize());
		
		Collection<XMLMarshallable> devices = new TransformCollection<XMLMarshallable>(DeviceUtil.getAllDevices()){
			public XMLMarshallable transform(Object object) {
				Device d = (Device) object;
				return DeviceUtil.toNiceXML(d, false);
			}
		};
		XMLMarshallableUtil.setList(result, "devices", devices, "device", false);
		
		Collection<XMLMarshallable> comps = new TransformCollection<XMLMarshallable>(EnvManager.getComponents()){
			public XMLMarshallable transform(Object object) {
				return new AbstractXMLMarshallable() {
					public Map toXMap() {
						Map m = new HashMap();
						m.put("description",((Component)object).toString());
						return m;
					}
				};
			}
		};
		XMLMarshallableUtil.setList(result, "components", comps, "component", false);
		
		XMLMarshallableUtil.setList(result, "messages", AdvanNetUtil.getStatus().getMessages(), "message", false);
		
		return result;
	}
	
}
