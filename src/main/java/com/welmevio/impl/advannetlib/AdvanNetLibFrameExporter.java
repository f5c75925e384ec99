/*
 * Turns tag reads, events and framework messages into byte frames and writes them to an
 * OutputStream or a ByteBuffer. Each export path fills the shared ctx map and passes it to
 * buildFrame(Map), which lays out and checks the frame. That method also drops a payload seen
 * within noRepeatPeriod. The frameOf methods and buildFrame share ctx and the cache, so they are
 * synchronized on the exporter. onInit must run first, because it sets the separator, the
 * delimiters, the CRC method and the cache.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.spec.advannetlib.AdvanNetLibMsgExporter;
import com.welmevio.spec.encoder.AdvanNetEncoderException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.crc.CRC16CCITT;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.SoftHardLRUCacheX;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;

/**
 * Writes reads and events as binary frames (a connector's "exporter"): the fields named in
 * "frame" joined by "fieldSeparator", between "startFrameHex" and "endFrameHex", with a 2-byte
 * length and the CRC ("crc"); a synch without a read gives a beacon when "sendBeacons" is set. The
 * settings are read in onInit.
 */
public class AdvanNetLibFrameExporter extends InitializableBase implements AdvanNetLibMsgExporter{

    private static final ClassLog log=ClassLog.getClassLog("[ADVANNETLIB_EXPORTER]");
    
    /**
     * Default start and end bytes, used when no hex delimiters are configured, and the fixed
     * delimiters of the beacon frame.
     */
    private static final byte START_BEACON_FRAME=(byte)0x02;
    private static final byte END_BEACON_FRAME=(byte)0x03;

    private static final String CRC16CCITT_METHOD="CRC16CCITT";
    /**
     * Any "crc" value other than this one falls through to CRC16CCITT.calcCRC, including unknown
     * names.
     */
    private static final String CRCTHINGMAGIC_METHOD="CRC16TM";
    
    private String frame;
    /**
     * Scratch map reused by every frame. It is cleared at the start of each frameOf/export, so its
     * content belongs to the call that holds the lock.
     */
    private Map<String,Object> ctx=new HashMap<String,Object>();
    private String fieldSeparator;
    private String startFrameHex;
    private String endFrameHex;
    private byte[] startFrameBytes;
    private byte[] endFrameBytes;
    private byte[] fieldSeparatorBytes;
    private boolean debug;
    private boolean verbose;
    private int noRepeatPeriod;
    /**
     * Keyed by the payload's hex text. A hit inside noRepeatPeriod means the payload was already
     * framed.
     */
    private ObjectCache<String, String> cache;
    private boolean sendBeacons;
    private String crcMethod=null;
    
    @Override
    public void onInit(){
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        debug=ch.getBoolean("debug",true);
        verbose=ch.getBoolean("verbose",false);    
        sendBeacons=ch.getBoolean("sendBeacons",true); 
        startFrameHex=ch.getString("startFrameHex");
        endFrameHex=ch.getString("endFrameHex");
        fieldSeparator=ch.getString("fieldSeparator");
        frame=ch.getString("frame");
        crcMethod =ch.getString("crc",CRC16CCITT_METHOD);
        // In milliseconds, default 10000. A value of 0 or less turns repeat filtering off in
        // buildFrame.
        noRepeatPeriod=ch.getInt("noRepeatPeriod",10000); // Filter no repeat period
        cache=(ObjectCache)new SoftHardLRUCacheX(100,0,noRepeatPeriod,false);
        verify();
    }

    /**
     * Converts the configured delimiters to bytes once. A void hex string leaves its array null,
     * so buildFrame uses the one-byte default. A null separator also leaves its array null, and
     * fields are then packed back to back.
     */
    private void verify(){
        if(ObjectHelper.isNotVoid(startFrameHex)){
            startFrameBytes=HexStringX.getArrayFromHexString(startFrameHex);
        }

        if(ObjectHelper.isNotVoid(endFrameHex)){
            endFrameBytes=HexStringX.getArrayFromHexString(endFrameHex);
        }
     
        // The field separator is optional
        if(fieldSeparator!=null){
            fieldSeparatorBytes=fieldSeparator.getBytes();
        }
    }

    
    /**
     * The beacon is always these 4 bytes: 02, FF FF in the length position, then 03. It ignores
     * the configured delimiters and the CRC.
     */
    byte[] buildFrame(){
        byte[] bytes=new byte[4];
        
        //Frame char and beacon flag
        bytes[0]=START_BEACON_FRAME;

        // Payload length
        bytes[1]=(byte)0xff;
        bytes[2]=(byte)0xff;
        
        // Frame char
        bytes[3]=END_BEACON_FRAME;
        
        return bytes;
    }
    
    /**
     * Writes the separator at index and returns the next free index, or index unchanged when there
     * is no separator. The caller must have sized the array to include it.
     */
    private int addFieldSeparator(byte[] bytes,int index){
        if(fieldSeparatorBytes!=null){
            System.arraycopy(fieldSeparatorBytes,0,bytes,index,fieldSeparatorBytes.length);
            index+=fieldSeparatorBytes.length;
        }
        return index;
    }

    private static int crcTable[]=new int[]{
        0x0000,0x1021,0x2042,0x3063,0x4084,0x50A5,0x60C6,0x70E7,
        0x8108,0x9129,0xA14A,0xB16B,0xC18C,0xD1AD,0xE1CE,0xF1EF,        
    };

    /**
     * The CRC16TM branch starts at 0xFFFF and feeds each byte as two 4-bit halves, high half
     * first. Each step shifts the CRC left by 4, ORs in the half and XORs the crcTable entry
     * chosen by the top 4 bits. The result is then masked back to 16 bits.
     */
    private static short calcCrc(String method,byte[] message,int offset,int length){
        if(CRCTHINGMAGIC_METHOD.equals(method)){
        int crc=0xffff;
        
        for(int i=offset;i<offset+length;i++){
            crc=((crc<<4)
                |(0x0f &(message[i]>>4)))^crcTable[crc>>12];
            crc&=0xffff;            
            crc=((crc<<4)
                    |(0x0f &(message[i]>>0)))^crcTable[crc>>12];
                crc&=0xffff;            
        }
        
        return (short)crc;
        }else{
            return CRC16CCITT.calcCRC(message,offset,length);
        }
    }
    
    /**
     * The frame of the fields named in "frame" (comma separated, default epc) taken from ctx and
     * joined by the field separator: start bytes (default 02), payload length (2 bytes), payload,
     * CRC of length and payload (2 bytes), end bytes (default 03). Null when the same payload was
     * framed less than noRepeatPeriod ms ago.
     */
    private synchronized byte[] buildFrame(Map<String,Object> values){
        // Names are split and trimmed on every call. A name with no value in the map still yields
        // an empty field, so the separators keep their positions.
        List<String> names=StringUtil.toList(ObjectHelper.isVoid(frame)?"epc":frame,",");
        byte[][] fields=new byte[names.size()][];
        int length=0;
        for(int i=0;i<fields.length;i++){
            Object v=values.get(names.get(i).trim());
            fields[i]=(v==null?"":v.toString()).getBytes();
            // Separators are counted before every field except the first. With fields "AB" and "C"
            // and separator ",", length = 2 + (1+1) = 4.
            length+=fields[i].length+(i>0&&fieldSeparatorBytes!=null?fieldSeparatorBytes.length:0);
        }
        byte[] start=startFrameBytes!=null?startFrameBytes:new byte[]{START_BEACON_FRAME};
        byte[] end=endFrameBytes!=null?endFrameBytes:new byte[]{END_BEACON_FRAME};
        // Start, 2 length bytes, payload, 2 CRC bytes, end. With the default delimiters and the
        // example above: 1+2+4+2+1 = 10 bytes.
        byte[] bytes=new byte[start.length+2+length+2+end.length];
        System.arraycopy(start,0,bytes,0,start.length);
        int index=start.length;
        // The length is written big-endian as its low 16 bits only.
        bytes[index++]=(byte)(length>>8);
        bytes[index++]=(byte)length;
        for(int i=0;i<fields.length;i++){
            if(i>0){
                index=addFieldSeparator(bytes,index);
            }
            System.arraycopy(fields[i],0,bytes,index,fields[i].length);
            index+=fields[i].length;
        }
        // The CRC covers the two length bytes and the payload: length+2 bytes starting just after
        // the start bytes.
        short crc=calcCrc(crcMethod,bytes,start.length,length+2);
        bytes[index++]=(byte)(crc>>8);
        bytes[index++]=(byte)crc;
        System.arraycopy(end,0,bytes,index,end.length);
        // The key is the payload alone, so two frames differ only if a framed field such as ts
        // differs.
        String key=HexStringX.printHex(bytes,start.length+2,length);
        if(noRepeatPeriod>0){
            // A repeat returns null, and every export method then writes nothing.
            if(cache.get(key)!=null){
                return null;
            }
            cache.put(key,key);
        }
        if(verbose){
            log.info("Frame: "+HexStringX.printHex(bytes,0,bytes.length));
        }
        return bytes;
    }

    /** The frame of the read; a beacon for no read (a synch) when beacons are sent. */
    private synchronized byte[] frameOf(TagDataX data){
        if(data==null){
            // A null read is a synch. It gives the fixed beacon, or nothing when sendBeacons is
            // off.
            return sendBeacons?buildFrame():null;
        }
        ctx.clear();
        // The EPC is stored as hex text. The other values are turned to text by toString in
        // buildFrame.
        ctx.put("epc",data.getEPC().toHexString());
        ctx.put("antenna",data.getAntenna());
        ctx.put("mux1",data.getMux1());
        ctx.put("mux2",data.getMux2());
        ctx.put("rssi",data.getRssi());
        ctx.put("phase",data.getPhase());
        ctx.put("freq",data.getFreq());
        ctx.put("readCount",data.getReadCount());
        ctx.put("ts",data.getTimestamp());
        if(data.getDeviceID()!=null){
            // The device ID bytes are turned into a String with the platform default charset.
            byte[] id=new byte[data.getDeviceID().getLength()];
            data.getDeviceID().toByteArray(id);
            ctx.put("deviceId",new String(id));
        }
        return buildFrame(ctx);
    }

    /** The frame of the event: its type, device and time stamp, and the tag of a tag event. */
    private synchronized byte[] frameOf(AdvanNetEvent event){
        ctx.clear();
        ctx.put("type",event.getType());
        ctx.put("ts",event.getTimeStamp());
        if(event instanceof DeviceEvent){
            ctx.put("deviceId",((DeviceEvent)event).getDeviceId());
        }
        if(event instanceof TagEvent&&((TagEvent)event).getTag()!=null){
            // Here the EPC object itself is stored, so its toString is framed, not the toHexString
            // used for reads.
            ctx.put("epc",((TagEvent)event).getTag().getEPC());
        }
        return buildFrame(ctx);
    }

    /**
     * The compress flag is not used by any export method here.
     */
    @Override
    public void export(TagDataX data,OutputStream out,boolean compress) throws IOException{
        byte[] b=frameOf(data);
        if(b!=null){
            out.write(b);
        }
    }

    @Override
    public void export(AdvanNetEvent event,OutputStream out,boolean compress) throws IOException,
        AdvanNetEncoderException{
        byte[] b=frameOf(event);
        if(b!=null){
            out.write(b);
        }
    }

    @Override
    public void export(TagDataX data,ByteBuffer out,boolean compress) throws IOException{
        byte[] b=frameOf(data);
        if(b!=null){
            // ByteBuffer.put throws BufferOverflowException when the buffer has less room than the
            // frame.
            out.put(b);
        }
    }

    @Override
    public void export(AdvanNetEvent event,ByteBuffer out,boolean compress) throws IOException,
        AdvanNetEncoderException{
        byte[] b=frameOf(event);
        if(b!=null){
            out.put(b);
        }
    }    
    
    /**
     * Only "type" is set, so every other field named in "frame" is framed as empty.
     */
    public synchronized void export(Message message,ByteBuffer out,boolean compress) throws IOException,XMapDumpException{
        ctx.clear();
        ctx.put("type",message.getType());
        byte[] b=buildFrame(ctx);
        if(b!=null){
            out.put(b);
        }
    }

}
