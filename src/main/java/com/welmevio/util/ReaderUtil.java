/*
 * Static helpers over the global ReaderManager and object factory that look up readers by IP,
 * create antennas, events and tag data, load the m6e native library, and turn a raw configuration
 * map into typed reader parameters. getAllReaders maps every IP the management reports to its
 * reader, and getTheOnlyReader builds on that result. The single-tag createEvent wraps its tag in
 * a list and passes it to the list overload, so both end in the management's createEvent. The only
 * state is the logger, the two message strings and a configuration flag read once at class
 * initialization.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.kernel.context.ModuleContextUtil;
import com.welmevio.os.OSUtil;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.AntennaConf;
import com.welmevio.spec.model.EPCgen2Memory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.spec.reader.ReaderParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.IteratorUtil;
import net.ihg.util.TransformIterator;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ReaderUtil {
    public static String NO_ANTENNA_CONFIGURED = "No antenna is configured, at least one antenna must be enabled to start operation.";
    public static String MORE_THAN_ONE_ANTENNA_CONFIGURED = "More than one antenna is configured";

    @SuppressWarnings("unused")
    private static final boolean SEQ_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.csv.SeqRound", "com.welmevio.csv.SeqRound", false);
    private static ClassLog log = ClassLogFactory.getLog("[READER]");

    // Tries the path that OSUtil resolves first. If that throws UnsatisfiedLinkError and a module
    // context exists, it retries from the context's native library directory, and a failure there
    // propagates. Without a context the error is only logged as a warning and the method returns
    // normally.
    public static void loadLibrary(String lib) {
        // Always loads the m6e native library, regardless of the argument
        String fulllib = OSUtil.getLibraryPathX("m6e");

        try {
            System.load(new File(fulllib).getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            log.warn("Fail to load library: " + fulllib + ". UnsatisfiedLinkError: " + e.getMessage());
            // Fall back to the native library directory of the module context
            if (ModuleContextUtil.hasContext()) {
                log.info("Trying library from module context: " + fulllib);
                File f = new File(ModuleContextUtil.getBaseDir(), OSUtil.NATIVE_LIB_DIR_NAME + System.getProperty("file.separator") +
                        OSUtil.getRelativeLibraryPathX("m6e"));
                System.load(f.getAbsolutePath());
            }
        }
    }

    // Returns null when no reader is known and the single reader when there is exactly one; two or
    // more throw a RuntimeException with the text MORE_THAN_ONE_READER.
    public static RFIDReader getTheOnlyReader() {
        Collection<? extends RFIDReader> col = getAllReaders();
        if (col.size() > 1)
            throw new RuntimeException("MORE_THAN_ONE_READER");
        if (col.size() == 0)
            return null;
        return col.iterator().next();
    }


    // Same as the longer overload, with a null location and a null antenna configuration.
    public static Antenna createAntenna(RFIDReader controller, int id, int conn, int conn2, int dir) {
        return ReaderManager.getGlobal().getManagement().createPort(controller, id, conn, conn2, dir, null, null);
    }

    public static Antenna createAntenna(RFIDReader controller, int id, int conn, int conn2, int dir, Location loc, AntennaConf conf) {
        return ReaderManager.getGlobal().getManagement().createPort(controller, id, conn, conn2, dir, loc, conf);
    }

    public static RFIDReader getReader(String reader) {
        return ReaderManager.getGlobal().getManagement().getReaderForIP(reader);
    }

    public static Collection<? extends RFIDReader> getAllReaders() {
        // Each IP string from the management is turned into its reader lazily while the set is
        // filled, so every element comes from one getReaderForIP call.
        return IteratorUtil.setFromIterator(
                new TransformIterator(ReaderManager.getGlobal().getManagement().getReadersIPs()) {
                    public Object transform(Object input) {
                        return ReaderManager.getGlobal().getManagement().getReaderForIP((String) input);
                    }
                });
    }

    public static XMLMarshallable toXML(RFIDReader r) {
        // No conversion takes place: the reader is returned as its own XML form.
        return r;
    }


    public static RFIDDeviceCallback.Event createEvent(RFIDDeviceCallback.Event.EventType type, List<TagDataX> codes) {
        return ReaderManager.getGlobal().getManagement().createEvent(type, codes);
    }

    public static RFIDDeviceCallback.Event createEvent(RFIDDeviceCallback.Event.EventType type, TagDataX codes) {
        List<TagDataX> l = new ArrayList<TagDataX>();
        l.add(codes);
        return createEvent(type, l);
    }

    // A read of the tag with the hex EPC, as one layer of data.
    public static TagData createTagData(String epc, long ts, int readCount, int rssi, int phase, int freq, int port, int mux1, int mux2,
            EPCgen2Memory mem, Map<TagDataValueId, Object> objects) {
        // The EPC arrives as hex text and is turned into bytes first, so "E200" becomes the two
        // bytes 0xE2 and 0x00.
        return WelmevioObjectFactory.getGlobal().createTagData(HexStringX.getArrayFromHexString(epc), ts, readCount, rssi, phase, freq, port, mux1, mux2, mem, objects);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<ReaderParam, Object> readReaderParams(Object cfgobj) {
        // Anything that is not a Map, null included, gives an empty map. Each value is converted
        // to its parameter's class. If that fails, the failure is logged at a limited rate and the
        // unconverted value is still stored, so one bad entry does not stop the rest.
        Map<ReaderParam, Object> map = new HashMap<ReaderParam, Object>();
        if (cfgobj != null && cfgobj instanceof Map) {
            Map m = (Map) cfgobj;
            Map<Param, Object> tmp = ParamUtil.fromNiceXML(m, ReaderParam.class);
            for (Param cp : tmp.keySet()) {
                Object val = tmp.get(cp);
                try {
                    val = RFIDObjectHelper.figureOutObject(cp.getClazz(), val);
                } catch (Exception e) {
                    LogUtil.logWithFrequency(ParamUtil.class.getName()+"", 200,
                            "Error figuring out object", e, 3);
                }
                // The cast relies on fromNiceXML being given ReaderParam as the parameter class.
                map.put((ReaderParam) cp, val);
            }
        }
        return map;
    }


}
