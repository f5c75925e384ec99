/*
 * Builds a map from WelmevioCode to DeviceSpec during onInit and resolves firmware information to
 * a spec through that map. onInit first instantiates each class named in the comma-separated
 * specsList. It then reads the specs, xspecs, yspecs and zspecs lists, whose entries name a class
 * under deviceClass or dc. Each spec is keyed by its own code, so a later spec with an equal code
 * replaces the earlier one but keeps the first insertion position. Entries are put into the map
 * only during onInit, and lookups read it without locking.
 */
package com.welmevio.impl.product;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.product.WelmevioProductManagement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class AliasesBasedProductManagement extends InitializableBase implements WelmevioProductManagement{
	
	private static final ClassLog log = ClassLog.getClassLog("AliasesBasedProductManagement");
	
	private Map<WelmevioCode,DeviceSpec> devices;
	
	public AliasesBasedProductManagement(){
		this.devices = new LinkedHashMap<WelmevioCode,DeviceSpec>();
	}
	
	public void onInit() {
		super.onInit();
		
		String tmp;
		String[] baseKeys;
		List<Map> l;
		
		ConfigurationHelper ch = this.getConfigurationHelper();

		tmp = ch.getString("specsList");
		if( !ObjectHelper.isVoid(tmp) ){
			List<String> list = StringUtil.toList(tmp,",");
			
			for(String s : list) {
				// Entries can carry line breaks and surrounding blanks from the configuration
				// text, and these are stripped before the name is used as a class.
				s = StringUtil.btrim(StringUtil.trimLineBreaks(s));
				try{
					DeviceSpec ds = (DeviceSpec) ClassFactoryManager.getGlobal().getInstance( s );
					WelmevioCode kc = ds.getCode();
					devices.put(kc,ds);
				}catch(RuntimeException e){
					log.error("Error parsing code spec"+s+". Message: "+e.getCause(), e.getCause());
				}
			}
		}
		
		baseKeys = new String[]{"specs","xspecs","yspecs","zspecs"};
		for (int i = 0; i < baseKeys.length; i++) {
			l = ch.getList(baseKeys[i],"spec");
			try {
				if (l != null) processList(l); 
			} catch (Exception ex) {
				log.fatal("Exception processing discoverers list for base key: " + baseKeys[i], ex);
			}
		}
	}
	
	private void processList(List<Map> l){
		if(l !=  null){
			for(Map m : l){
				String dsClass = (String)m.get("deviceClass");
				
				// Falls back to the short key dc when deviceClass is absent or void.
				if(ObjectHelper.isVoid(dsClass)){
					dsClass = (String)m.get("dc");
				}
					
				try{
					DeviceSpec ds = (DeviceSpec) ClassFactoryManager.getGlobal().getInstance( dsClass );
					WelmevioCode kc = ds.getCode();
					devices.put(kc,ds);
				}catch(RuntimeException e){
					log.error("Error parsing code spec"+m+". Message: "+e.getCause(), e.getCause());
				}

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.product.WelmevioProductManagement#resolve(com.welmevio.spec.model.FirmwareInfo)
	 */
	public DeviceSpec resolve(FirmwareInfo fi) {
		// getCode yields null when the code cannot be parsed, and that null is passed straight to
		// the map lookup.
		return resolve(getCode(fi));
	}

	public DeviceSpec resolve(WelmevioCode code) {
		return devices.get(code);
	}
	
	/**
	 * Returns the live key view of the map in registration order, not a copy.
	 */
	public Set<WelmevioCode> getCodes(){
		return devices.keySet();
	}
	
	private WelmevioCode getCode(FirmwareInfo fi) {
		try{
			// The raw code string first selects the factory and is then parsed by it; any failure
			// is printed and turns into null.
			return WelmevioCodeManager.getGlobal().getFactoryForCode( fi.getWelmevioCode() ).parse( fi.getWelmevioCode() );
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
