/*
 * Maps firmware ids to image file names taken from configuration. onInit fills the map from the fw
 * entries under fws, and getFWImageName looks an id up, returning null for an unknown one.
 */
package com.welmevio.reader.impl;

import com.welmevio.spec.model.FirmwareManagement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

public class DefaultFirmwareManagement extends InitializableBase implements FirmwareManagement{

    private Map<String, FWInfo> fws = new HashMap<String, FWInfo>();
    
    public void onInit(){
        super.onInit();
        
        ConfigurationHelper ch = getConfigurationHelper();
        List<Map> l = ch.getList("fws", "fw");
        if (l != null) {
            // A later entry with the same id replaces an earlier one, and an entry without
            // imageFile stores a null image name.
            for(Map m : l){
                String id = (String)m.get("id");
                String imageName = (String)m.get("imageFile");
                fws.put(id, new FWInfo(id, imageName));
            }
        }
    }
    
    public String getFWImageName(String firmwareId){
        FWInfo fi = fws.get(firmwareId);
        return fi != null? fi.image:null;
    }
    
    private static class FWInfo{
        private String id;
        private String image;
        
        FWInfo(String id, String image){this.id = id;this.image = image;}
    }
}
