/*
 * Parses drop-in CSV files with the fixed four-column layout set in onInit, and labels the shared
 * fake device NORDIC_ID.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.InventoryCoreUtil;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class NordicIDCSVFileInventoryInjector extends CSVFileInventoryInjector {

    protected Map<TagDataValueId, String> header;
    protected String[] fileHeader; 

    @Override
    public void onInit() {
        super.onInit();
        
        getConfigurationHelper();
        // Maps each tag field to the column title that holds it; Tag Count has no entry, so that
        // column is not mapped to a field.
        this.header = new HashMap<TagDataValueId, String>();
        
        header.put(TagDataValueId.EPC, "EPC (HEX)");
        header.put(TagDataValueId.TIME_STAMP, "Time Stamp (ms)");
        header.put(TagDataValueId.RSSI, "RSSI %");
        
        // Column order expected in the file, from the timestamp first to RSSI last.
        fileHeader = new String[] { "Time Stamp (ms)", "Tag Count", "EPC (HEX)", "RSSI %" };
        ((DeviceSetter)getFakeDevice()).setID("NORDIC_ID");
    }


    @Override
    protected Inventory parse(File file) throws Exception {
        // Any read or parse exception propagates, so the base class queues the file for
        // drop-error.
        return InventoryCoreUtil.fromCSV(getFakeDevice(), new FileReader(file), fileHeader, header);
    }

}
