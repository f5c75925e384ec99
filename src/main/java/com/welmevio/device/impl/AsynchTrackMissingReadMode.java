/*
 * Watches an RFID reader's tag stream and raises alarm events when tags appear, drop out of view
 * or return. Each read is reduced by getKey to a byte key: the decoded SKU or the raw EPC, after a
 * four-byte prefix that can carry antenna and mux numbers. The key is stored with its EPC in an
 * expiring cache. start puts the mode into a calibration window, during which reads only fill the
 * cache. After that, handleRead compares each read against the cache's life value for its key, and
 * checkMissed periodically sweeps the cache for keys that went unread. Events are queued on the
 * global event management, and only for the alarm types enabled in configuration.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EPCManager;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.util.TagUtil;
import com.welmevio.util.collections.Z0ByteByteValueExpireCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Runs its read-mode state machine from reader callbacks; start and stop are synchronized, but
 * handleRead and the helpers share the reused buffers and cache without locking.
 */
public class AsynchTrackMissingReadMode extends AsynchReadMode {

    /**
     * STOPPED is set by the constructor and by stop; start moves to CALIBRATION, and handleRead
     * moves on to TRACK_MISSING once calTime has elapsed.
     */
    enum State {
        STOPPED,
        CALIBRATION,
        TRACK_MISSING
    }

    private State state = State.STOPPED;
    /**
     * Nanosecond timestamp taken by start; it is compared with System.nanoTime in handleRead, so
     * it must not be mixed with wall-clock time.
     */
    private long startCalTime;
    
    /**
     * Turns on the optional read-gap statistics kept in analyseMap and printed by
     * checkAnalyseData.
     */
    private boolean analyseData = ConfigurationHelper.getGlobal()
                                        .getBooleanX("com.welmevio.trackmissing.AnalyseData", "com.welmevio.trackmissing.AnalyseData", false);
    // STORES max read distance (so far) AND lastUpdate
    private Map<String, Long[]> analyseMap = new HashMap<String, Long[]>();
    /**
     * Wall-clock milliseconds at start, used only to print how long after start a read gap was
     * observed.
     */
    private long startTime;
    private long lastAnalysePrint = 0;
    
    /**
     * Calibration length in milliseconds; handleRead multiplies it by 1,000,000 to compare with
     * nanosecond clocks.
     */
    private int calTime;
    /**
     * Missing threshold in milliseconds; the cache TTL is twice this value, and the expiry tests
     * use it in nanoseconds.
     */
    private int missingTime;
    private boolean useAntenna;
    private boolean useSKU;
    private boolean sendEventOnNewTag;
    private boolean sendEventOnTagBack;
    private boolean sendEventOnMissedTag;
    private boolean switchTarget;
    private boolean switchTargetPerAntenna;

    private EventManagement em;
    /**
     * Reusable decode target for getKey, chosen by start from the device encoding; getKey reads it
     * only after a successful decode into it.
     */
    private EPCDecodedX decoded;
    
    public AsynchTrackMissingReadMode() {
        super();
        mode = RFIDOperationMode.AUTONOMOUS_TRACK_MISSING;
    }

    /**
     * Loads every tunable from configuration with the same defaults as fromXMap, then rebuilds the
     * cache and event manager through _init, so the cache TTL follows the missingTime just read.
     */
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        this.calTime = ch.getInt("calTime", 2000);
        this.missingTime = ch.getInt("missingTime",1000);
        this.useAntenna = ch.getBoolean("useAntenna", false);
        this.useSKU = ch.getBoolean("useSKU", true);
        this.sendEventOnNewTag = ch.getBoolean("sendEventOnNewTag", false);
        this.sendEventOnTagBack = ch.getBoolean("sendEventOnTagBack", false);
        this.sendEventOnMissedTag = ch.getBoolean("sendEventOnMissedTag", true);
        this.switchTarget = ch.getBoolean("switchTarget", false);
        this.switchTargetPerAntenna = ch.getBoolean("switchTargetPerAntenna", false);;
        _init();        
    }

    /**
     * Replaces the cache and drops any keys it held; the TTL is missingTime shifted left by one,
     * e.g. 1000 ms gives a 2000 ms TTL.
     */
    protected void _init(){
        cache = new Z0ByteByteValueExpireCache.Builder()
                .doReuseKeys(true)
                .doReuseObjects(true)
                .withInitialCapacity(32)
                .withTTLNS(TimeUnit.MILLISECONDS.toNanos(missingTime<<1))
                .build();
       em = AdvanNetManager.getGlobal().getEventManagement(); 
    }
    
    /**
     * Both switch properties are reset to false before at most one is set true, so switchTarget
     * wins when both flags are enabled. The encoding and decoder are chosen before super.start, so
     * getKey has a decoder once reads arrive.
     */
    @Override
    public synchronized void start() throws DeviceException {
        log.info("Missed tags cache initialized at: " + missingTime + " ms");
        System.setProperty("com.welmevio.reader.tm.SwitchTarget", "false");
        System.setProperty("com.welmevio.reader.tm.SwitchTargetPerAntenna", "false");
        
        if (switchTarget) {
            System.setProperty("com.welmevio.reader.tm.SwitchTarget", "true");
        }else if (switchTargetPerAntenna) {
            System.setProperty("com.welmevio.reader.tm.SwitchTargetPerAntenna", "true");
        }

        TagEncoding te = ((DeviceSetter)device).getDeviceEncoding();
        // AUTO has no concrete decoder, so GTIN96 is used to derive SKUs in that case.
        if (te == TagEncoding.AUTO) {
            decoded = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).buildx();
        }else{
            decoded = EPCManager.getGlobal().getEncodingFactory(te).buildx();
        }
        
        analyseMap.clear();
        
        // Calibration timing starts only after super.start returns, so time spent starting the
        // reader does not count toward calTime.
        super.start();
        startTime = System.currentTimeMillis();
        startCalTime = System.nanoTime();
        state = State.CALIBRATION;
    }

    @Override
    public synchronized void stop(){
        try {
            super.stop();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        state = State.STOPPED;
    }

    /**
     * Builds the event from a raw EPC and a key, copying antenna, mux1 and mux2 from key bytes 0
     * to 2; these stay zero unless useAntenna filled them. The method returns without an event
     * when checkAndAddInEventCache reports false or when the alarm type's send flag is off.
     */
    private void generateChangedEvents(byte[] epc, byte[] key, AlarmEvent.AlarmType type) {
        long start = System.nanoTime();
        if (!checkAndAddInEventCache(key)) {
            return;
        }
        if ( (type == AlarmEvent.AlarmType.TAG_ADDED && sendEventOnNewTag) || 
             (type == AlarmEvent.AlarmType.TAG_MISSED && sendEventOnMissedTag) ||
             (type == AlarmEvent.AlarmType.TAG_BACK && sendEventOnTagBack)) {
            TagAlarmEvent tEvent = new DefaultTagAlarmEvent(type);
            tEvent.setEPC(epc);
            tEvent.setAntennaPort(key[0]);
            tEvent.setMux1(key[1]);
            tEvent.setMux2(key[2]);
            tEvent.setDeviceId(device.getDeviceID());
            em.queueEvent(tEvent,null);

            // The elapsed time covers the event-cache check, building the event and queueing it,
            // and is logged only when an event was queued.
            long total = System.nanoTime()-start;
            log.info("Tag["+HexStringX.printHex(epc)+"] generated "+type+" event (total "+total+" ns).");
        }
    }

    
    /**
     * Variant used for live reads, where the event is built from the whole TagDataX instead of the
     * key's antenna bytes; the same event-cache check and per-type flags apply.
     */
    private void generateChangedEvents(TagDataX tag, byte[] key, AlarmEvent.AlarmType type) {
        long start = System.nanoTime();
        if (!checkAndAddInEventCache(key)) {
            return;
        }
        if ( (type == AlarmEvent.AlarmType.TAG_ADDED && sendEventOnNewTag) || 
             (type == AlarmEvent.AlarmType.TAG_MISSED && sendEventOnMissedTag) ||
             (type == AlarmEvent.AlarmType.TAG_BACK && sendEventOnTagBack)) {
            TagAlarmEvent tEvent = new DefaultTagAlarmEvent(type,tag);
            em.queueEvent(tEvent,null);
            
            long total = System.nanoTime()-start;
            log.info("Tag["+tag.getEPC().toHexString()+"] generated "+type+" event (total "+total+" ns).");
        }
    }

    @Override
    public void stopReader(RFIDReader reader) throws Exception {
        reader.stopReading();
    
    }

    /**
     * Holds key bytes mapped to EPC bytes; getLife results drive the new, missed and back
     * decisions in handleRead and checkMissed.
     */
    private Z0ByteByteValueExpireCache cache = null;
    
    /**
     * One shared key buffer, reallocated only when the needed length changes; every call to getKey
     * overwrites the array returned by the previous call.
     */
    private byte [] tmpKey = new byte[0];

    /**
     * Key layout: bytes 0 to 2 hold antenna, mux1 and mux2, byte 3 is never written, and the
     * identifier starts at byte 4.
     */
    private static final int KEY_OFFSET=4; 
    
    /**
     * Uses the SKU when useSKU is set, the device has an encoding and decoding succeeds with a
     * non-null SKU; otherwise it falls back to the full EPC. With useAntenna off, tags sharing a
     * SKU on any antenna share one key. For example, a 12-byte EPC gives a 16-byte key.
     */
    private byte [] getKey(byte [] epc, TagDataX data){

        if (useSKU && ((DeviceSetter)device).getDeviceEncoding() != null){
            if (TagUtil.decodeX(epc, ((DeviceSetter)device).getDeviceEncoding(), decoded)){
                byte [] sku = decoded.getSKU();
                if (sku != null){
                    // A reused buffer of the same length keeps its old prefix bytes, but that is
                    // harmless because useAntenna either rewrites them or never wrote them.
                    if (tmpKey.length != sku.length+KEY_OFFSET){
                        tmpKey = new byte[sku.length+KEY_OFFSET];
                    }
                    if (useAntenna){
                        tmpKey[0] = data.getAntenna();
                        tmpKey[1] = data.getMux1();
                        tmpKey[2] = data.getMux2();
                    }
                    System.arraycopy(sku,0,tmpKey,KEY_OFFSET,sku.length);
                    return tmpKey;
                }
            }
        }
        
        if (tmpKey.length != epc.length+KEY_OFFSET){
            tmpKey = new byte[epc.length+KEY_OFFSET];
        }
        if (useAntenna){
            tmpKey[0] = data.getAntenna();
            tmpKey[1] = data.getMux1();
            tmpKey[2] = data.getMux2();
        }
        System.arraycopy(epc,0,tmpKey,KEY_OFFSET,epc.length);
        return tmpKey;
    }
    
    /**
     * Reused EPC buffer, resized to the read's EPC length; the cache receives this same array as
     * the value on every put.
     */
    private byte [] tmpEPC = new byte[0];
    

    
    /**
     * A null read acts as a timer tick that only runs the missed sweep and the stats printout. A
     * real read during calibration just refreshes its key.
     */
    @Override
    public void handleRead(RFIDReader reader, TagDataX data) {
        long now = System.nanoTime();
        if (data == null){
            checkMissed(now);
            if (analyseData){
                checkAnalyseData();
            }
            return;
        }
        if (state == State.CALIBRATION){
            // calTime is widened to long before scaling, so a large calTime cannot overflow int
            // nanoseconds; e.g. 2000 ms becomes 2,000,000,000 ns.
            if (now-startCalTime > calTime*1000000L){
                // This is not an else branch, so the read that ends calibration also falls through
                // to the TRACK_MISSING block below and is processed there.
                state = State.TRACK_MISSING;
                log.info("Calibration ended["+cache.size()+"]: "+ printCacheValues(cache));
            }else{
                if (tmpEPC.length != data.getEPC().getLength()){
                    tmpEPC = new byte[data.getEPC().getLength()];
                }
                data.getEPC().toByteArray(tmpEPC);
                byte [] key = getKey(tmpEPC, data);             
                if (debug){
                    log.info("[CAL] epc: "+data.getEPC().toHexString()+" key: "+printKey(key));
                }
                cache.putReturnNull(key,tmpEPC);
                if (analyseData){
                    analyseData(data,useAntenna);
                }
            }
        }
        // A life of -1 is handled as a key absent from the cache, which raises TAG_ADDED. A life
        // whose magnitude is at most missingTime in nanoseconds raises TAG_MISSED followed by
        // TAG_ADDED for the same key. Any other value raises no event. In every case the key is
        // then refreshed.
        if (state == State.TRACK_MISSING){
            if (tmpEPC.length != data.getEPC().getLength()){
                tmpEPC = new byte[data.getEPC().getLength()];
            }
            data.getEPC().toByteArray(tmpEPC);
            byte [] key = getKey(tmpEPC, data);
            
            long entryTime = cache.getLife(key, now);
            if (debug){
                log.info("epc: "+data.getEPC().toHexString()+" key: "+printKey(key)+", life: "+entryTime+" ns");
            }
            if (entryTime == -1){
                log.info("************** New tag("+entryTime+" ns): "+data.getEPC().toHexString());
                generateChangedEvents(data, key, AlarmEvent.AlarmType.TAG_ADDED);
                if (analyseData){
                    analyseMap.remove(data.getEPC().toHexString());
                }
            }else if (Math.abs(entryTime)<= missingTime*1000000L){
                log.info("************** Missed/back("+Math.abs(entryTime)+" ns) tag: "+data.getEPC().toHexString());
                generateChangedEvents(data, key, AlarmEvent.AlarmType.TAG_MISSED);
                generateChangedEvents(data, key, AlarmEvent.AlarmType.TAG_ADDED);
                if (analyseData){
                    analyseMap.remove(data.getEPC().toHexString());
                }
            }
            // The put comes after the life lookup, so the lookup sees the state from the previous
            // read, and the sweep runs only after this key has been refreshed.
            cache.putReturnNull(key,tmpEPC);
            checkMissed(now);
            if (analyseData){
                analyseData(data,useAntenna);
                checkAnalyseData();
            }
        }
    }

    /**
     * For each EPC, or EPC plus antenna and muxes, ll[0] holds the last read timestamp, ll[1] the
     * largest gap between reads and ll[2] the timestamp that ended that gap. For example, reads at
     * 1000, 1500 and 3500 go from {1000,0,0} to ll[1]=500, ll[2]=1500 and then to ll[1]=2000,
     * ll[2]=3500.
     */
    private void analyseData(TagDataX tag, boolean useAntenna) {
        String key = null;
        if (useAntenna){
            key = tag.getEPC().toHexString()+"."+tag.getAntenna()+"."+tag.getMux1()+"."+tag.getMux2();
        }else{
            key = tag.getEPC().toHexString();
        }
        
        long readTime = tag.getTimestamp();
        Long [] ll = analyseMap.get(key);
        if (ll == null){
            ll = new Long[]{readTime,0l,0l};
            analyseMap.put(key, ll);
        }
        // A first read gives a gap of 0, which is not greater than the initial maximum of 0, so
        // only a later read with a positive gap updates the maximum.
        if (readTime - ll[0] > ll[1]){
            ll[1] = readTime - ll[0];
            ll[2] = readTime;

            log.info("[EPC:"+key+"] max read time distance updated to: "+ll[1]);
        }
        ll[0] = readTime;
    }    
    
    /**
     * Prints at most once per 60000 ms of wall-clock time; because lastAnalysePrint starts at 0,
     * the first call always prints.
     */
    private void checkAnalyseData() {
        long now = System.currentTimeMillis();
        if (now - lastAnalysePrint >60000){
            lastAnalysePrint = now;
            log.info("Analysed data ==============================");
            for(Map.Entry<String, Long[]> e : analyseMap.entrySet()){
                // Both minute values use integer division, so 119999 ms is printed as 1 min.
                log.info("["+e.getKey()+"]: max time period: "+e.getValue()[1]+" Observed: "+(lastAnalysePrint - e.getValue()[2].longValue())/60000+ " min ago, "+
                (e.getValue()[2].longValue() - startTime)/60000+" min from start");
            }
            log.info("============================================");
        }
    }

    /**
     * Nanosecond time of the last completed sweep; it starts at 0, so the first checkMissed call
     * always sweeps.
     */
    private long lastMissedCheck = 0;
    
    /**
     * Sweeps at most once per 25,000,000 ns (25 ms). Each pass removes and reports at most one
     * expired key and then returns before lastMissedCheck is updated, so the next call sweeps
     * again at once. Several missed tags are therefore drained one per read or tick.
     */
    private void checkMissed(long now) {
        if (now - lastMissedCheck > 25000000L){
            try {
                Set<byte[]> keys = cache.keySet();
                for (byte[] k : keys) {
                    long kTime = cache.getLife(k,now);
                    if (debug){
                        log.info("kTime["+HexStringX.printHex(k)+"]: "+kTime);
                    }
                    if (isExpired(kTime)) {
                        byte[] epc = cache.remove(k);
                        // When removal returns no EPC for a key that was just listed, the sweep
                        // gives up and logs a hint about the timing settings.
                        if (epc == null) {
                            log.info("Please check the configuration of missingTime and refreshMissedCheck");
                            return;
                        }
                        log.info("************** Missed tag (" + Math.abs(kTime) + " ns): KEY->" + printKey(k) + ", EPC->" + HexStringX.printHex(epc));
                        // The key itself supplies the antenna and mux bytes for this event,
                        // because no TagDataX exists for a tag that was not read.
                        generateChangedEvents(epc, k, AlarmEvent.AlarmType.TAG_MISSED);
                        if (analyseData){
                            analyseMap.remove(HexStringX.printHex(epc));
                        }
                        return;
                    }
                }
            }catch(Exception ex){
                // A failure while iterating or reporting is logged and the throttle timestamp is
                // still updated, so a bad pass is not retried for 25 ms.
                log.error("",ex);
            }
            lastMissedCheck = now;
        }
    }

    /**
     * Expects a key of at least KEY_OFFSET bytes; byte 3 is skipped and the rest is printed in hex
     * from offset 4.
     */
    private static String printKey(byte[] k) {
       return "antenna:" + k[0] +",mux1:" + k[1]+",mux2:" +
       k[2] + "," + HexStringX.printHex(k,KEY_OFFSET,k.length-KEY_OFFSET);
    }

    /**
     * Lists keys from the instance cache whose life does not pass isExpired, each followed by a
     * comma, and closes the list with ']'.
     */
    private String printCacheValues(Z0ByteByteValueExpireCache valuesCache){
    	StringBuilder sb = new StringBuilder(91);
		Set<byte[]> keys = cache.keySet();
        for (byte[] k : keys) {
            long kTime = cache.getLife(k);
			if (isExpired(kTime)){continue;}
			sb.append("KEY->"+printKey(k)+" EPC->"+HexStringX.printHex(cache.get(k)));
			sb.append(',');
        }
		sb.append(']');    	
    	return sb.toString();
    }
    
    /**
     * The -1 absent marker never counts as expired. Any other life whose magnitude is below
     * missingTime in nanoseconds does: with missingTime 1000, 400,000,000 ns is expired and
     * 1,500,000,000 ns is not.
     */
    private boolean isExpired(long ttl){
        return ttl != -1 && Math.abs(ttl)<missingTime * 1000000L;
    }
    
    @Override
    public void callback(RFIDDeviceCallback.Event event) {
        super.callback(event);
    }

    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setInt(m, "missingTime", this.missingTime);
        XMLMarshallableUtil.setInt(m, "calTime", this.calTime);
        XMLMarshallableUtil.setBoolean(m, "useAntenna", this.useAntenna);
        XMLMarshallableUtil.setBoolean(m, "useSKU", this.useSKU);
        XMLMarshallableUtil.setBoolean(m, "sendEventOnNewTag", this.sendEventOnNewTag);
        XMLMarshallableUtil.setBoolean(m, "sendEventOnTagBack", this.sendEventOnTagBack);
        XMLMarshallableUtil.setBoolean(m, "sendEventOnMissedTag", this.sendEventOnMissedTag);
        XMLMarshallableUtil.setBoolean(m,"switchTarget",this.switchTarget);
        XMLMarshallableUtil.setBoolean(m,"switchTargetPerAntenna",this.switchTargetPerAntenna);
        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        
        this.missingTime = XMLMarshallableUtil.getInt(m, "missingTime", 1000);
        this.calTime = XMLMarshallableUtil.getInt(m, "calTime", 2000);
        this.useAntenna = XMLMarshallableUtil.getBoolean(m, "useAntenna", false);
        if (m.containsKey("useSKU")){
            this.useSKU = XMLMarshallableUtil.getBoolean(m, "useSKU", true);
        }else{
            this.useSKU = true;
        }
        this.sendEventOnNewTag = XMLMarshallableUtil.getBoolean(m, "sendEventOnNewTag", false);
        this.sendEventOnTagBack = XMLMarshallableUtil.getBoolean(m, "sendEventOnTagBack", false);
        this.sendEventOnMissedTag = XMLMarshallableUtil.getBoolean(m, "sendEventOnMissedTag", true);
        this.switchTarget = XMLMarshallableUtil.getBoolean(m,"switchTarget",false);
        this.switchTargetPerAntenna = XMLMarshallableUtil.getBoolean(m,"switchTargetPerAntenna",false);;
        _init();
        init();
    }


	
	
	
	/**
	 * Standalone exercise of the expiring cache, using the same builder settings and expiry test
	 * as the mode itself. Each scan block returns after the first expired key, so later blocks run
	 * only when no key matched in the earlier ones.
	 */
	public static void main(String [] args){
		try{
            int missingTime = 1000;
			Z0ByteByteValueExpireCache testCache = new Z0ByteByteValueExpireCache.Builder()
                                                    .doReuseKeys(true)
                                                    .doReuseObjects(true)
                                                    .withInitialCapacity(32)
                                                    .withTTLNS(TimeUnit.MILLISECONDS.toNanos(missingTime*2))
                                                    .build();
			
			
			byte [] epc1 = HexStringX.getArrayFromHexString("30341bdbc00a900000000008");
			byte [] epc2 = HexStringX.getArrayFromHexString("30341bdbc001100000000007");
			byte [] epc3 = HexStringX.getArrayFromHexString("30341bdbcc0a9f4000000006");
			byte [] epc4 = HexStringX.getArrayFromHexString("30341bdbc001100000000009");
			// These keys repeat each EPC after four zero bytes, matching the KEY_OFFSET layout
			// with no antenna data.
			byte [] k1 = HexStringX.getArrayFromHexString("0000000030341bdbc00a900000000008");
			byte [] k2 = HexStringX.getArrayFromHexString("0000000030341bdbc001100000000007");
			byte [] k3 = HexStringX.getArrayFromHexString("0000000030341bdbcc0a9f4000000006");
			byte [] k4 = HexStringX.getArrayFromHexString("0000000030341bdbc001100000000009");
			
			testCache.put(k1, epc1);
			testCache.put(k2, epc2);
			testCache.put(k3, epc3);
			testCache.put(k4, epc4);
			
			// Three of the four keys are refreshed after 500 ms and all are checked 600 ms later,
			// so k2 is 1100 ms old while the others are 600 ms old.
			Thread.sleep(500);
			
			testCache.put(k1, epc1);
			testCache.put(k3, epc3);
			testCache.put(k4, epc4);
			
			Thread.sleep(600);

            long now = System.nanoTime();
			
			Set<byte[]> keys = testCache.keySet();
			for(byte[] k : keys){
				long kTime = testCache.getLife(k,now);
				if (kTime != -1 && Math.abs(kTime)<missingTime * 1000000L) {
					byte [] epc = testCache.remove(k);
					if (epc == null){
						log.info("Please check the configuration of missingTime and refreshMissedCheck");
						return;
					}
					log.info("************** Missed tag ("+Math.abs(kTime)+" ns): KEY->"+printKey(k)+", EPC->"+HexStringX.printHex(epc));
					return;
				}
			}
			

           int missingTimeSecond = 1000;
           Z0ByteByteValueExpireCache secondCache = new Z0ByteByteValueExpireCache.Builder()
                                                   .doReuseKeys(true)
                                                   .doReuseObjects(true)
                                                   .withInitialCapacity(32)
                                                   .withTTLNS(TimeUnit.MILLISECONDS.toNanos(missingTimeSecond*2))
                                                   .build();           

            byte [] h_epc1 = HexStringX.getArrayFromHexString("30341bdbcc0a9f4000000006");
            byte [] h_epc2 = HexStringX.getArrayFromHexString("30341bdbc00a900000000008");

            // Builds SKU keys the way getKey does, decoding both EPCs through one reused decoder
            // and copying each SKU after the four-byte prefix.
            EPCDecodedX d = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).buildx();
            TagUtil.decodeX(h_epc1, TagEncoding.GTIN96, d);

            byte [] sku = d.getSKU();
            byte [] h_k1 = new byte[sku.length+KEY_OFFSET];
            System.arraycopy(sku,0,h_k1,KEY_OFFSET,sku.length);

            TagUtil.decodeX(h_epc2, TagEncoding.GTIN96, d);

            sku = d.getSKU();
            byte [] h_k2 = new byte[sku.length+KEY_OFFSET];
            System.arraycopy(sku,0,h_k2,KEY_OFFSET,sku.length);

            System.out.println("EPC1 "+HexStringX.printHex(h_epc1)+" key: "+HexStringX.printHex(h_k1));

            System.out.println("EPC2 "+HexStringX.printHex(h_epc2)+" key: "+HexStringX.printHex(h_k2));
 
            // The first EPC is decoded again after the second, and its key is rebuilt to check
            // that reusing the decoder gives the same SKU key.
            TagUtil.decodeX(h_epc1, TagEncoding.GTIN96, d);

            sku = d.getSKU();
            h_k1 = new byte[sku.length+KEY_OFFSET];
            System.arraycopy(sku,0,h_k1,KEY_OFFSET,sku.length);

            System.out.println("EPC1 "+HexStringX.printHex(h_epc1)+" key: "+HexStringX.printHex(h_k1));


            // In this block the EPC arrays are the cache keys and the built keys are the values.
            secondCache.put(h_epc1, h_k1);
            secondCache.put(h_epc2, h_k2);

            Thread.sleep(500);

            now = System.nanoTime();
        
            Set<byte[]> secondkeys = secondCache.keySet();
            for(byte[] k : secondkeys){
                long kTime = secondCache.getLife(k,now);
                if (kTime != -1 && Math.abs(kTime)<missingTimeSecond * 1000000L) {
                    byte [] epc = secondCache.remove(k);
                    if (epc == null){
                        log.info("Please check the configuration of missingTime and refreshMissedCheck");
                        return;
                    }
                    log.info("************** Missed tag ("+Math.abs(kTime)+" ns): KEY->"+printKey(k)+", EPC->"+HexStringX.printHex(epc));
                    return;
                }
            }            

            int missingTimeThird = 1000;
            Z0ByteByteValueExpireCache thirdCache = new Z0ByteByteValueExpireCache.Builder()
                    .doReuseKeys(true)
                    .doReuseObjects(true)
                    .withInitialCapacity(32)
                    .withTTLNS(TimeUnit.MILLISECONDS.toNanos(missingTimeThird*2))
                    .build();
           
            byte [] h_epc3 = HexStringX.getArrayFromHexString("30341bdbcc2a9f4000000002");
            byte [] h_epc4 = HexStringX.getArrayFromHexString("30341bdbcc2a9f4000000003");
            byte [] h_k3 = HexStringX.getArrayFromHexString("0000000030341bdbcc2a9f4000000002");
            byte [] h_k4 = HexStringX.getArrayFromHexString("0000000030341bdbcc2a9f4000000003");
            
            // The third block times repeated puts of h_k4 against a single put of h_k3, and prints
            // removals and life values as the two keys age differently.
            thirdCache.put(h_k3, h_epc3);
            thirdCache.put(h_k4, h_epc4);
            Thread.sleep(500);
            thirdCache.put(h_k4, h_epc4);
            Thread.sleep(500);
            thirdCache.put(h_k4, h_epc4);
            now = System.nanoTime();
            // h_k3 is removed three times in a row, which prints what the cache returns after the
            // key is already gone.
            System.out.println("removed k2 "+HexStringX.printHex(thirdCache.remove(h_k3)));
            System.out.println("removed k2 "+HexStringX.printHex(thirdCache.remove(h_k3)));
            System.out.println("removed k2 "+HexStringX.printHex(thirdCache.remove(h_k3)));
            
            System.out.println("k3 life: "+thirdCache.getLife(h_k4,System.nanoTime()));
            
            Thread.sleep(500);
            
            System.out.println(thirdCache.containsKey(h_k4));
            thirdCache.put(h_k4, h_epc4);
            Thread.sleep(500);
            thirdCache.put(h_k4, h_epc4);
            Thread.sleep(500);
            thirdCache.put(h_k4, h_epc4);
            Thread.sleep(500);
            thirdCache.put(h_k4, h_epc4);
            
            now = System.nanoTime();
            
            long entryTime = thirdCache.getLife(h_k3, now);
            System.out.println("k2 life: "+entryTime);
            entryTime = thirdCache.getLife(h_k4, now);
            System.out.println("k3 life: "+entryTime);
            
            // h_k3 is put again and read back with the earlier now timestamp, showing the life
            // reported for a key stored after that instant.
            thirdCache.put(h_k3, h_epc3);
            entryTime = thirdCache.getLife(h_k3, now);
            System.out.println("k2 life: "+entryTime);
            entryTime = thirdCache.getLife(h_k4, now);
            System.out.println("k3 life: "+entryTime);
            
		}catch(Exception ex){
			// Any failure in the exercise is logged, and main returns normally.
			log.error("",ex);
		}
	}

}
