/*
 * Builds JSON log messages for a cloud service from tag alarms, disabled-tag sets, plain EPC or
 * message lists, per-antenna reads and AdvanPay results. Alarms and disabled tags have two
 * layouts, chosen by the global USE_151008_FORMAT flag. The 151008 layout sends an id and raw
 * epc/timestamp items. The default layout sends alarmid, numberitems and a SKU "code" derived by
 * decoding each EPC. Every builder fills LinkedHashMaps so keys keep insertion order, then
 * serializes with JSONUtil.toJSON.
 */
package com.welmevio.util;

import com.welmevio.busclient.BusclientManager;
import com.welmevio.busclient.util.BusClientUtil;
import com.welmevio.product.adcl.model.ADPYReturn;
import com.welmevio.product.adcl.model.AdvanPayData;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.DisabledTag;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class AdvanCloudUtil {
    
    /**
     * Read once at class load, default true. It controls whether AdvanPay items carry a tid.
     */
    static final boolean SEND_TID = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.cloud.SendTID", "com.welmevio.cloud.SendTID", true);
    /**
     * Read once at class load, default true. It selects the 151008 layout for alarms and disabled
     * tags.
     */
    static final boolean USE_151008_FORMAT = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.cloud.USE_151008_FORMAT", "com.welmevio.cloud.USE_151008_FORMAT", true);
    
    /**
     * A null encoding falls back to TagUtil.epcEncoding before the layout is chosen.
     */
    public static String prepareJSONForTagAlarm(TagAlarmEvent alarm, String alarmId, String logType, String encoding) {
        if(encoding == null)
            encoding = TagUtil.epcEncoding;
        if(USE_151008_FORMAT) 
            return prepareJSONForTagAlarm_151008(alarm, alarmId, logType, encoding);
        else 
            return prepareJSONForTagAlarm_default(alarm, alarmId, logType, encoding);
    }
    
    /**
     * The alarm's EPC field is split on commas into one item per EPC. Every item gets the same
     * alarm timestamp, so starttimestamp equals it. It stays Long.MAX_VALUE if the split yields no
     * EPCs.
     */
    private static String prepareJSONForTagAlarm_151008(TagAlarmEvent alarm, String alarmId, String logType, String encoding) {
        Map log = new LinkedHashMap();
        Map logextra = new LinkedHashMap();
        List<Map> tags = new ArrayList();
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        
        XMLMarshallableUtil.setString(logextra, "id", alarmId);
        List<String> epcs = StringUtil.toList(alarm.getEPC(), ",");
        for(String epc : epcs) {
            Map m = new LinkedHashMap();
            XMLMarshallableUtil.setString(m, "epc", epc);
            long ts = alarm.getTimeStamp();
            m.put("timestamp", ts);
            
            if(ts < start)
                start = ts;
            if(ts > end)
                end = ts;
            
            tags.add(m);
        }
        logextra.put("starttimestamp", start);
        logextra.put("items", tags);
        // Top-level order is logtype, an empty logdata, then logextra.
        log.put("logtype", logType);
        log.put("logdata", "");
        log.put("logextra", logextra);
        
        return JSONUtil.toJSON(log);
    }
    
    /**
     * Each item carries the EPC and a code decoded from it. Under gtin96, a 14-digit SKU starting
     * with 0 is replaced by GS1Util.GTIN13fromGTIN14 of it. A 14-digit SKU starting with 1, or any
     * SKU under another encoding, is sent as is.
     */
    private static String prepareJSONForTagAlarm_default(TagAlarmEvent alarm, String alarmId, String logType, String encoding) {
        Map data = new LinkedHashMap();
        
        List<Map> tags = new ArrayList();
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        
        List<String> epcs = StringUtil.toList(alarm.getEPC(), ",");
        for(String epc : epcs) {
            Map m = new LinkedHashMap();
            XMLMarshallableUtil.setString(m, "epc", epc);
            //Get SKU code from epc
            EPCDecoded code = TagUtil.decode(epc, encoding);
            if(code != null) {
            	//transform to GTIN13 before sending to cloud
            	if("gtin96".equalsIgnoreCase(encoding)) {
            		if(GS1Util.isGTIN14(code.getSKU()) && code.getSKU().startsWith("0")) {
            			XMLMarshallableUtil.setString(m, "code", GS1Util.GTIN13fromGTIN14(code.getSKU()));
            		}else
            			XMLMarshallableUtil.setString(m, "code", code.getSKU());
            	}else
            		XMLMarshallableUtil.setString(m, "code", code.getSKU());
            }else
                XMLMarshallableUtil.setString(m, "code", "");
            long ts = alarm.getTimeStamp();
            XMLMarshallableUtil.setLong(m, "timestamp", ts);
            if(ts < start)
                start = ts;
            if(ts > end)
                end = ts;
        
            tags.add(m);
        }
            XMLMarshallableUtil.setString(data, "logtype", logType);
            XMLMarshallableUtil.setString(data, "logdata", "");
            
            Map tmp = new LinkedHashMap();
            XMLMarshallableUtil.setString(tmp, "alarmid", alarmId);
            XMLMarshallableUtil.setLong(tmp, "starttimestamp", start);
            // Counts the EPCs from the split, which equals the number of items built.
            XMLMarshallableUtil.setInt(tmp, "numberitems", epcs.size());
            
            tmp.put("items", tags);
                
            data.put("logextra", tmp);
        
        return JSONUtil.toJSON(data);
    }
    
    public static String prepareJSONForAlarmDisabledEPCs(Set<DisabledTag> disabled, String alarmId, String logType, String encoding) {
        if(encoding == null)
            encoding = TagUtil.epcEncoding;
        
        if(USE_151008_FORMAT)
            return prepareJSONForAlarmDisabledEPCs_151008(disabled, alarmId, logType, encoding);
        else
            return prepareJSONForAlarmDisabledEPCs_default(disabled, alarmId, logType, encoding);
    }
    
    /**
     * Timestamps come from each tag's initTs, and starttimestamp is the earliest one. For example,
     * initTs values 1000, 800 and 1200 give 800. An empty set leaves Long.MAX_VALUE.
     */
    private static String prepareJSONForAlarmDisabledEPCs_151008(Set<DisabledTag> disabled, String alarmId, String logType, String encoding) {
        Map log = new LinkedHashMap();
        Map logextra = new LinkedHashMap();
        List<Map> tags = new ArrayList();
        
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        
        XMLMarshallableUtil.setString(logextra, "id", alarmId);
        
        for(DisabledTag dt : disabled) {
            Map m = new LinkedHashMap();
            XMLMarshallableUtil.setString(m, "epc", dt.getEpc());
            
            long ts = dt.getInitTs();
            m.put("timestamp", ts);
            
            if(ts < start)
                start = ts;
            if(ts > end)
                end = ts;

            tags.add(m);
        }
        logextra.put("starttimestamp", start);
        logextra.put("items", tags);
        log.put("logtype", logType);
        log.put("logdata", "");
        log.put("logextra", logextra);
        
        return JSONUtil.toJSON(log);
    }
    
    /**
     * Same code derivation as the default alarm layout, applied to each disabled tag's EPC.
     */
    private static String prepareJSONForAlarmDisabledEPCs_default(Set<DisabledTag> disabled, String alarmId, String logType, String encoding) {
        Map data = new LinkedHashMap();
        
        List<Map> tags = new ArrayList();
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        
        for(DisabledTag disabledTag : disabled) {
                
            Map m = new LinkedHashMap();
            XMLMarshallableUtil.setString(m, "epc", disabledTag.getEpc());
            //Get SKU code from epc
            EPCDecoded code = TagUtil.decode(disabledTag.getEpc(), encoding);
            if(code != null) {
            	//transform to GTIN13 before sending to cloud
            	if("gtin96".equalsIgnoreCase(encoding)) {
            		if(GS1Util.isGTIN14(code.getSKU()) && code.getSKU().startsWith("0")) {
            			XMLMarshallableUtil.setString(m, "code", GS1Util.GTIN13fromGTIN14(code.getSKU()));
            		}else
            			XMLMarshallableUtil.setString(m, "code", code.getSKU());
            	}else
            		XMLMarshallableUtil.setString(m, "code", code.getSKU());
            }else
                XMLMarshallableUtil.setString(m, "code", "");
            long ts = disabledTag.getInitTs();
            XMLMarshallableUtil.setLong(m, "timestamp", ts);
            if(ts < start)
                start = ts;
            if(ts > end)
                end = ts;
            tags.add(m);
        }
        
            XMLMarshallableUtil.setString(data, "logtype", logType);
            XMLMarshallableUtil.setString(data, "logdata", "");
            
            Map tmp = new LinkedHashMap();
            XMLMarshallableUtil.setString(tmp, "alarmid", alarmId);
            XMLMarshallableUtil.setLong(tmp, "starttimestamp", start);
            // One item is added per tag, so this equals the set size.
            XMLMarshallableUtil.setInt(tmp, "numberitems", tags.size());
                
            tmp.put("items", tags);
                
            data.put("logextra", tmp);
        
        return JSONUtil.toJSON(data);
    }
    
    /**
     * With isEPC true, each string is treated as an EPC and gets a decoded code. Otherwise it is
     * sent unchanged under "msg" without decoding. All items share ts, so starttimestamp is ts
     * unless the list is empty. Unlike the alarm builders, no alarm id is written.
     */
    public static String prepareJSONForLog(long ts, List<String> epcs, String logType, String encoding, boolean isEPC) {
        if(encoding == null)
            encoding = TagUtil.epcEncoding;
        
        Map data = new LinkedHashMap();
        
        List<Map> tags = new ArrayList();
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        List str = new ArrayList();
        
        for(String epc : epcs) {
            Map m = new LinkedHashMap();
            if(isEPC) {
                XMLMarshallableUtil.setString(m, "epc", epc);
                //Get SKU code from epc
                EPCDecoded code = TagUtil.decode(epc, encoding);
                if(code != null) {
                	//transform to GTIN13 before sending to cloud
                	if("gtin96".equalsIgnoreCase(encoding)) {
                		if(GS1Util.isGTIN14(code.getSKU()) && code.getSKU().startsWith("0")) {
                			XMLMarshallableUtil.setString(m, "code", GS1Util.GTIN13fromGTIN14(code.getSKU()));
                		}else
                			XMLMarshallableUtil.setString(m, "code", code.getSKU());
                	}else
                		XMLMarshallableUtil.setString(m, "code", code.getSKU());
                }else
                    XMLMarshallableUtil.setString(m, "code", "");
            }else
                XMLMarshallableUtil.setString(m, "msg", epc);
            XMLMarshallableUtil.setLong(m, "timestamp", ts);
            if(ts < start)
                start = ts;
            if(ts > end)
                end = ts;
        
            tags.add(m);
        }
        
            XMLMarshallableUtil.setString(data, "logtype", logType);
            XMLMarshallableUtil.setString(data, "logdata", "");
            
            Map tmp = new LinkedHashMap();
            XMLMarshallableUtil.setLong(tmp, "starttimestamp", start);
            XMLMarshallableUtil.setInt(tmp, "numberitems", epcs.size());
            
            tmp.put("items", tags);
                
            data.put("logextra", tmp);
        
        return JSONUtil.toJSON(data);
    }
    
    /**
     * The reads of device d as one "inventory" log (see prepareJSONForLog) per antenna port, keyed
     * by the port of each read's ANTENNA_PORT.
     */
    public static Map<Integer, String> prepareJSONByAntenna2(Device d, List<TagData> reads) {
        // The TreeMap orders ports ascending, and the LinkedHashMap below keeps that order. Reads
        // on ports 2, 1, 2 give port 1 with one EPC, then port 2 with two.
        Map<Integer, List<String>> byPort = new TreeMap<Integer, List<String>>();
        for(TagData td : reads) {
            byPort.computeIfAbsent(td.getIntDataForId(TagDataValueId.ANTENNA_PORT), k -> new ArrayList<String>()).add(td.getEPC());
        }
        Map<Integer, String> jsons = new LinkedHashMap<Integer, String>();
        for(Map.Entry<Integer, List<String>> e : byPort.entrySet()) {
            // Each port's log is stamped with the clock at the moment it is built, so stamps can
            // differ slightly between ports. A null encoding selects the default.
            jsons.put(e.getKey(), prepareJSONForLog(System.currentTimeMillis(), e.getValue(), "inventory", null, true));
        }
        return jsons;
    }
    
    /**
     * Returns null unless the data has a tag read on the given antenna port. A match yields a
     * single-item log whose logtype is the data's id and whose logextra carries its start and stop
     * times.
     */
    public static String prepareJSONForAdvanPay(AdvanPayData data, int port) {
        if(data.getTag() != null && port == data.getTag().getAntenna()) {
            Map log = new LinkedHashMap();
            Map logextra = new LinkedHashMap();
            logextra.put("starttimestamp", data.getStart());
            logextra.put("endtimestamp", data.getStop());
            
            List<Map> items = new ArrayList();
                
            TagDataX tag = data.getTag();
            Map tmp = new LinkedHashMap();
            //EPC and TID are sent in HEX
            String epc = tag.getEPC().toHexString();
            long ts = tag.getTimestamp();
            String tid = tag.getTID().toHexString();
            
            // For an ADPYReturn with a rewritten EPC, that value replaces the read EPC.
            if(data instanceof ADPYReturn && ((ADPYReturn)data).getRewrittenEPC() != null) {
                epc = ((ADPYReturn)data).getRewrittenEPC();
            }
            
            XMLMarshallableUtil.setString(tmp, "epc", epc);
            
            // The tid is added only when SEND_TID is on and the tid is not void.
            if(SEND_TID && ObjectHelper.isNotVoid(tid))
                XMLMarshallableUtil.setString(tmp, "tid", tid);
            tmp.put("timestamp", ts);
            
            items.add(tmp);
            
            if(items.size() == 0)
                return null;
            
            logextra.put("items", items);
            log.put("logtype", data.getId());
            log.put("logdata", "");
            log.put("logextra", logextra);
            
            return JSONUtil.toJSON(log);
        }
        return null;
    }
    
    /**
     * Manual run that gets a bus client for a host, then posts one fixed log message to the global
     * log target. Any exception is printed.
     */
    public static void main(String[] args) {
        try {
            String host = "bus.example";
            String token = "YOUR_TOKEN";
            String fromid = "com.welmevio.test.shop01.pos.001";
            String toid = "com.welmevio.global.log";
            String opid = "log";
            String content = "{\"id\":\"purchase\",\"starttimestamp\":1444401395778,\"endtimestamp\":1444401395778,\"items\":[{\"epc\":111100000000002aaa800b84,\"timestamp\":1444401395778}]}";
            
            
            BusclientManager.getBusclient(host, token).getIsConnected();
            
            BusClientUtil.postMessage(host, "YOUR_TOKEN", "com.welmevio.demo.shop01.001.sensor", "com.welmevio.global.log", "log", "{\"logtype\":\"purchase\",\"logdata\":\"\",\"logextra\":{\"id\":\"\",\"starttimestamp\":1403274725341,\"endtimestamp\":1403274758737,\"items\":[{\"epc\":\"303602C25C07D6C000000002\",\"timestamp\":1403274725345}]}}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
