/*
 * Turns RFID tag reads and device events into CSV output, and filters reads on the way there. The
 * export methods write to a CSVExporter in a fixed order: header, then rows, then export to the
 * file, then clearData in a finally block. The String, byte[] and TagDataX forms of getDecodedEPC
 * decode an EPC into a GTIN or SKU joined to its serial, and they share one static cache of
 * results. process and removeCachedEntries narrow a collection of reads before export. getFile and
 * getCSVTmpFile build the output file names from a base name, a device id, a serial and the
 * current date.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.filter.ContextTagFilter;
import com.welmevio.spec.model.GTINinEPC;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.csv.CSVExporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Holds only static members. Its shared state is the decode cache, the log and the separator
 * field.
 */
public class ProcessorUtil{
	/**
	 * Read once when the class loads (default true), so a later configuration change has no effect
	 * until the class is reloaded.
	 */
	private static final boolean USE_UTC_TIME = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.csv.UseUTCTime", true);
	/**
	 * Also read once at class load, with default false.
	 */
	private static final boolean ORDER_BY_TIME = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.csv.OrderByTime","com.welmevio.csv.OrderByTime",false);

	private static ClassLog log = ClassLogFactory.getLog("[PROCESSOR]");

	/**
	 * Public and not final, so assigning it changes the separator for later default-separator
	 * decodes. The separator is part of the cache key, so results built with an older separator
	 * are not returned.
	 */
	public static String SKU_SERIAL_SEPARATOR = "____";
	
	/**
	 * Shared by every getDecodedEPC overload and obtained by name from the manager. It maps a key
	 * made of the EPC plus every option to the decoded text, kept for 24 hours; a failed decode is
	 * stored as an empty string.
	 */
	private static ObjectCache<String,Object> cache = ObjectCacheManager.getNew("DEFAULT", "DEFAULT");
	
	/**
	 * Exports one device event. The method is static synchronized, so it holds the class lock;
	 * while it runs, no other synchronized export in this class can add rows to an exporter or
	 * clear it.
	 */
	public synchronized static void exportFile(CSVExporter exporter, 
			File file, 
			DeviceEvent event, 
			Map<String, Location> locs, 
			String encoding, 
			boolean gtin14ToGtin13,
			long intialTs,
			boolean append,
			boolean uniqueEPC, 
			List<String> columns,
			String[][] additionalColumns,
			boolean addDefaultCSVColumns) throws IOException {

		// A null file returns before the exporter is touched, so no header or rows are buffered.
		if (file == null) {
			return;
		}

		// Elapsed time is logged in whole seconds by integer division; for example 1500 ms is
		// logged as 1 s.
		long ts = System.currentTimeMillis();
		int counter = 0;

		int additionalLength = additionalColumns != null && additionalColumns.length>0?additionalColumns[0].length:0;

		boolean exportHeader = false;
		// A header is added when starting fresh (append false) or when the exporter has none yet.
		// For example, with append true and a header already present, none is added and
		// exportHeader stays false.
		if(!append || !exporter.hasHeader()){
			printCSVHeader(exporter, columns, additionalColumns);
			exportHeader = true;
		}

		// Feeds the event to the exporter; the file itself is written by export below.
		InventoryCoreUtil.exportEvent(exporter, event, encoding, gtin14ToGtin13, counter);

		if(log.isDebugEnabled()){
			log.debug("exportFile() exporting CSV file: "+file.getAbsolutePath());
		}

		try{
			// exportHeader tells export whether to write the header line added above.
			exporter.export(file, append, exportHeader);              
			if(log.isDebugEnabled()){
				log.info("exportFile() exported CSV file: "+file.getAbsolutePath()+". Ellapsed time: "+((System.currentTimeMillis()-ts)/1000)+" s.");
			}
		}
		finally{
			// Runs even when export throws, so the buffered data never carries over into the next
			// export; the IOException still reaches the caller.
			exporter.clearData();
		}
	}
	
	/**
	 * Same sequence as the single-event form, but each event of the collection is fed in iteration
	 * order. events must not be null. An empty collection still reaches export, possibly with only
	 * a header.
	 */
	public synchronized static void exportFile(CSVExporter exporter,
			File file,
			Collection<DeviceEvent> events,
			Map<String, Location> locs, 
			String encoding, 
			boolean gtin14ToGtin13,
			long intialTs,
			boolean append,
			boolean uniqueEPC, 
			List<String> columns,
			String[][] additionalColumns,
			boolean addDefaultCSVColumns) throws IOException {

		if (file == null) {
			return;
		}

		long ts = System.currentTimeMillis();
		int counter = 0;

		int additionalLength = additionalColumns != null && additionalColumns.length>0?additionalColumns[0].length:0;

		boolean exportHeader = false;
		// Same header rule as the single-event form.
		if(!append || !exporter.hasHeader()){
			printCSVHeader(exporter, columns, additionalColumns);
			exportHeader = true;
		}

		int i = 0;
		for(DeviceEvent event :events){
			// i only counts events for the log message.
			InventoryCoreUtil.exportEvent(exporter, event, encoding, gtin14ToGtin13, counter);
			i++;
		}

		try{
			exporter.export(file, append, exportHeader);              
			if(log.isDebugEnabled()){
				log.info("exportFile() exported "+i+" events to CSV file: "+file.getAbsolutePath()+". Ellapsed time: "+((System.currentTimeMillis()-ts)/1000)+" s.");
			}
		}
		finally{
			// Clears the exporter even when writing fails.
			exporter.clearData();
		}
	}
	
	/**
	 * Logs the reads of an inventory: one line per read (the EPC, and its decoded form when it
	 * decodes with the encoding given; with verbose also antenna, mux, RSSI, count and time), preceded unless onlyTags by a
	 * line with the device, type and size of the inventory. ContextTagFilter declares no member,
	 * so filter is not consulted.
	 */
	public static void echoReads(Inventory inv, boolean debug, boolean verbose, boolean onlyTags, String encoding, ContextTagFilter filter){
		// A null inventory logs nothing.
		if(inv == null){
			return;
		}
		if(!onlyTags){
			log.info("INVENTORY device: "+inv.getDeviceId()+" type: "+inv.getType()+" reads: "+inv.size()+(debug?" ellapsed: "+inv.getEllapsedTime()+" ms.":""));
		}
		// Iterates over a copy of the item values taken before the loop, not over the map's own
		// view.
		for(ReadEvent re : new ArrayList<ReadEvent>(inv.getItems().values())){
			StringBuilder sb = new StringBuilder(re.getEPC());
			// Decodes with GTIN-14 to GTIN-13 on and the other options off. With a void encoding,
			// no decode or cache lookup happens.
			String decoded = ObjectHelper.isVoid(encoding) ? null : getDecodedEPC(re.getEPC(), encoding, true, false, false, false);
			if(!ObjectHelper.isVoid(decoded)){
				sb.append(" [").append(decoded).append(']');
			}
			// Only the first TagData of the read feeds the verbose fields.
			TagData td = re.getFirst();
			if(verbose && td != null){
				sb.append(" antenna: ").append(td.getDataForId(TagDataValueId.ANTENNA_PORT))
					.append(" mux: ").append(td.getDataForId(TagDataValueId.MUX1)).append('.').append(td.getDataForId(TagDataValueId.MUX2))
					.append(" rssi: ").append(td.getDataForId(TagDataValueId.RSSI))
					.append(" count: ").append(td.getDataForId(TagDataValueId.READ_COUNT))
					.append(" ts: ").append(td.getDataForId(TagDataValueId.TIME_STAMP));
			}
			log.info(sb.toString());
		}
	}

	/**
	 * The reads that pass prePattern (on the hex EPC), then, when an encoding is given, decode
	 * under it, then match one of filters (on the lower-cased decoded value, or hex EPC without an
	 * encoding; an empty list lets all pass) and postPattern (on the same value).
	 */
	public static Collection<ReadEvent> process(Collection<ReadEvent> reads, List<Pattern> filters, String encoding, boolean gtin14ToGtin13, Pattern prePattern, Pattern postPattern, boolean debug){
		List<ReadEvent> l = new ArrayList<ReadEvent>();
		for(ReadEvent re : reads){
			String epc = re.getEPC();
			// prePattern is tested on the raw hex EPC before any decoding, so it must be written
			// against hex text.
			if(prePattern != null && !RegexpUtil.matches(epc, prePattern)){
				continue;
			}
			String value = epc;
			if(!ObjectHelper.isVoid(encoding)){
				// The other options are off: no GTIN-12 or GTIN-8 step and the serial is kept, so
				// the value has the form gtin____serial.
				value = getDecodedEPC(epc, encoding, gtin14ToGtin13, false, false, false);
				if(ObjectHelper.isVoid(value)){
					if(debug) log.info("process() discarded, not "+encoding+": "+epc);
					continue;
				}
			}
			// After lower-casing, hex "ABC" becomes "abc", so filters and postPattern must match
			// lower-case text.
			value = value.toLowerCase();
			if((filters != null && filters.size() > 0 && !RegexpUtil.matches(value, filters)) || (postPattern != null && !RegexpUtil.matches(value, postPattern))){
				if(debug) log.info("process() discarded: "+epc);
				continue;
			}
			// Kept reads stay in input order in a new list; the input collection is not changed.
			l.add(re);
		}
		return l;
	}

	/**
	 * The reads whose EPC is not in cache; each is then cached for ttl ms, so repeats within the
	 * window are dropped.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Collection<ReadEvent> removeCachedEntries(Collection<ReadEvent> reads, ObjectCache cache, long ttl, boolean debug){
		List<ReadEvent> l = new ArrayList<ReadEvent>();
		for(ReadEvent re : reads){
			// cache here is the parameter, which hides the static decode cache of the same name.
			if(cache.get(re.getEPC()) != null){
				if(debug) log.info("removeCachedEntries() repeated within "+ttl+" ms: "+re.getEPC());
				continue;
			}
			// The entry is stored before the read is kept, so a repeat inside the same batch is
			// also dropped. For example, reads A, A, B give A, B.
			cache.put(re.getEPC(), Boolean.TRUE, ttl);
			l.add(re);
		}
		return l;
	}

	/**
	 * Passes null events, so only tag rows are written. This overload is not synchronized itself,
	 * but the method it calls is.
	 */
	public static void exportFile(CSVExporter exporter,
			File file,
			Map<TagKey, Collection<TagData>> tags,
			Map<String, Location> locs,
			String encoding,
			boolean gtin14ToGtin13,
			long intialTs,
			boolean append,
			boolean uniqueEPC,
			List<String> columns,
			EventBaseType type,
			boolean addDefaultCSVColumns,
			boolean exportHeader,
			boolean exportAllReads) throws IOException {
		exportFile(exporter, file, tags, null, locs, encoding, gtin14ToGtin13, intialTs, append, uniqueEPC, columns, type, addDefaultCSVColumns, exportHeader, exportAllReads);
	}

	/**
	 * Writes a row per read of tags (per layer with exportAllReads, else one carrying the read
	 * count; with uniqueEPC only the first of each EPC), then the rows of events. The header is
	 * columns; it is written when exportHeader is set and the file starts empty.
	 */
	public synchronized static void exportFile(CSVExporter exporter,
			File file,
			Map<TagKey, Collection<TagData>> tags,
			Collection<DeviceEvent> events,
			Map<String, Location> locs,
			String encoding,
			boolean gtin14ToGtin13,
			long intialTs,
			boolean append,
			boolean uniqueEPC,
			List<String> columns,
			EventBaseType type,
			boolean addDefaultCSVColumns,
			boolean exportHeader,
			boolean exportAllReads) throws IOException {

		// A null file returns before any header is added.
		if (file == null) {
			return;
		}

		if(!append || !exporter.hasHeader()){
			// The header is columns alone, with no additional columns.
			printCSVHeader(exporter, columns, null);
		}
		// Location columns are included only when a location map is given.
		String[] contextIds = getContextIds(columns, locs != null, addDefaultCSVColumns);
		TagDataValueId[] ids = getTagDataValueIds(columns, addDefaultCSVColumns);

		// One set spans every key, so with uniqueEPC an EPC read by two devices yields a single
		// row, taken from the first key in map iteration order.
		Set<String> exported = new HashSet<String>();
		for(Map.Entry<TagKey, Collection<TagData>> e : tags.entrySet()){
			// The location is found by the key's EPC; an EPC absent from locs gives null. tags
			// must not be null.
			Location loc = locs != null ? locs.get(e.getKey().epc) : null;
			for(TagData td : e.getValue()){
				// With uniqueEPC false the check short-circuits and the set stays empty.
				if(uniqueEPC && !exported.add(td.getEPC())){
					continue;
				}
				if(exportAllReads){
					// For example, a TagData of length 3 gives three rows with count 1 here, or
					// one row (index 0) with count 3 in the else branch.
					for(int i=0;i<td.getLength();i++){
						InventoryCoreUtil.exportRow(exporter, td, i, e.getKey().deviceID, loc, encoding, gtin14ToGtin13, false, columns, contextIds, ids, 1, type);
					}
				}
				else{
					InventoryCoreUtil.exportRow(exporter, td, 0, e.getKey().deviceID, loc, encoding, gtin14ToGtin13, false, columns, contextIds, ids, td.getLength(), type);
				}
			}
		}
		// Events are written after all tag rows.
		if(events != null){
			for(DeviceEvent event : events){
				InventoryCoreUtil.exportEvent(exporter, event, encoding, gtin14ToGtin13, 0);
			}
		}

		try{
			// The header line is written only when asked for and the file is new or empty;
			// File.length() is 0 for a missing file. For example, appending to an existing 2 KB
			// file writes no header.
			exporter.export(file, append, exportHeader && (!append || file.length() == 0));
		}
		finally{
			exporter.clearData();
		}
	}

	/**
	 * The tag values named in columns, in the order of TagDataValueId. The default columns are
	 * context columns only, so addDefaults adds none here.
	 */
	public static TagDataValueId[] getTagDataValueIds(List<String> columns, boolean addDefaults){
		List<TagDataValueId> l = new ArrayList<TagDataValueId>();
		for(TagDataValueId id : TagDataValueId.values()){
			// getContextIds(null, true, false) is the full context list, location included. An id
			// whose name is also a context column is left out, so the context columns handle it. A
			// null or empty columns list gives an empty array.
			if(columns != null && columns.contains(id.name()) && !Arrays.asList(getContextIds(null, true, false)).contains(id.name())){
				l.add(id);
			}
		}
		return l.toArray(new TagDataValueId[l.size()]);
	}

	public static String getDecodedEPC(String epc, 
			String encoding, 
			boolean gtin14ToGtin13, 
			boolean gtin14ToGtin12, 
			boolean detectGTIN8, 
			boolean epcEncodingIgnoreSerial){
		// Reads the separator field at call time.
		return getDecodedEPC(epc, encoding, gtin14ToGtin13, gtin14ToGtin12, detectGTIN8, epcEncodingIgnoreSerial, SKU_SERIAL_SEPARATOR);
	}

	/**
	 * Returns an empty string for a void encoding, without using the cache. Otherwise it returns
	 * the cached text, or decodes, converts the GTIN, joins gtin, separator and serial (or gives
	 * gtin alone when the serial is ignored) and caches the result. An EPC that fails to decode
	 * returns null on the first call and the cached empty string on later calls, so callers test
	 * results with isVoid.
	 */
	public static String getDecodedEPC(String epc, 
			String encoding, 
			boolean gtin14ToGtin13, 
			boolean gtin14ToGtin12, 
			boolean detectGTIN8, 
			boolean epcEncodingIgnoreSerial, 
			String separator){

		String decodedEpc = "";
		if (!ObjectHelper.isVoid(encoding)) {
			//Use in memory cache for not wasting time with decode if not needed
			String key = epc + "." + encoding+ "." + gtin14ToGtin13 + "." + gtin14ToGtin12 + "." + detectGTIN8 + "." + epcEncodingIgnoreSerial + "." + separator;
			decodedEpc = (String)cache.get(key);
			if (decodedEpc == null) {
				EPCDecoded decoded = TagUtil.decode(epc, encoding);
				String gtin = null;
				if (decoded != null) {
					try {               
						if(decoded instanceof GTINinEPC){
							gtin = ((GTINinEPC)decoded).getGTIN14();
	
							// With detectGTIN8, a GTIN-14 that GS1Util reports as holding a GTIN-8
							// is shortened to it.
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}
	
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}
							
							// When both flags are set, GTIN-12 wins and at most one of the two
							// conversions runs.
							if(gtin14ToGtin12 && GS1Util.containsGTIN12(gtin)){
								gtin = GS1Util.GTIN12fromGTIN14(gtin);
							}
							else if(gtin14ToGtin13 && GS1Util.containsGTIN13(gtin)){
								gtin = GS1Util.GTIN13fromGTIN14(gtin);
							}  
	
						}
						else if ("gtin96".equalsIgnoreCase(decoded.getType()) && decoded.getSKU() != null) {
							gtin = decoded.getSKU();
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}
	
							if(gtin.length() == 14){
								if(gtin14ToGtin12 && GS1Util.containsGTIN12(gtin)){
									gtin = GS1Util.GTIN12fromGTIN14(gtin);
								}
								else if(gtin14ToGtin13 && GS1Util.containsGTIN13(gtin)){
									gtin = GS1Util.GTIN13fromGTIN14(gtin);
								}
							}
						} else {
							// Other types use the SKU as is, with no GTIN conversion.
							gtin = decoded.getSKU();
						}
	
						// The result is the product code alone; a null gtin stays null.
						if(epcEncodingIgnoreSerial){
							decodedEpc = gtin;
						}
						else{
							// A null gtin leaves no decoded value, so it is cached as empty
							// below.
							decodedEpc = (gtin != null) ? gtin + separator + decoded.getSerial() : null;
						}
					} catch (Exception e) {
						// All three overloads share this log key, so one warning appears at most
						// every 600000 ms (10 minutes) across them.
						if(LogUtil.shouldLogWithFrequency(ProcessorUtil.class.getName()+"GTINERROR", 600000)){
							log.warn("Error decoding epc: "+epc+" with encoding: "+encoding);
						}
					}
				} 
				
				// 86400000 ms is 24 hours. A null result is stored as an empty string, so the next
				// call finds an entry and skips decoding.
				cache.put(key, decodedEpc == null ? "" : decodedEpc, 86400000L);
			}

		}
		return decodedEpc;

	}
	
	public static String getDecodedEPC(byte[] epc, 
			String encoding, 
			boolean gtin14ToGtin13, 
			boolean gtin14ToGtin12, 
			boolean detectGTIN8, 
			boolean epcEncodingIgnoreSerial){
		// Reads the separator field at call time.
		return getDecodedEPC(epc, encoding, gtin14ToGtin13, gtin14ToGtin12, detectGTIN8, epcEncodingIgnoreSerial,	SKU_SERIAL_SEPARATOR);
	}

	/**
	 * Same steps as the String form. The key starts with Arrays.toString(epc), e.g. [1, -2, 3], so
	 * byte and hex forms of one EPC get separate cache entries.
	 */
	public static String getDecodedEPC(byte[] epc, 
			String encoding, 
			boolean gtin14ToGtin13, 
			boolean gtin14ToGtin12,
			boolean detectGTIN8,
			boolean epcEncodingIgnoreSerial, 
			String separator){

		String decodedEpc = "";
		
		if (!ObjectHelper.isVoid(encoding)) {
			//Use in memory cache for not wasting time with decode if not needed
			String key = Arrays.toString(epc) + "." + encoding+ "." + gtin14ToGtin13 + "." + gtin14ToGtin12 + "." + detectGTIN8 + "." + epcEncodingIgnoreSerial + "." + separator;
			decodedEpc = (String)cache.get(key);
			if (decodedEpc == null) {
				// Decodes straight from the bytes.
				EPCDecoded decoded = TagUtil.decode(epc, encoding);
				String gtin = null;
				if (decoded != null) {
					try {                
						if(decoded instanceof GTINinEPC){
							gtin = ((GTINinEPC)decoded).getGTIN14();
			
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}
			
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}
							
							// GTIN-12 again takes precedence over GTIN-13.
							if(gtin14ToGtin12 && GS1Util.containsGTIN12(gtin)){
								gtin = GS1Util.GTIN12fromGTIN14(gtin);
							}
							else if(gtin14ToGtin13 && GS1Util.containsGTIN13(gtin)){
								gtin = GS1Util.GTIN13fromGTIN14(gtin);
							}                       
						}
						else if ("gtin96".equalsIgnoreCase(decoded.getType()) && decoded.getSKU() != null) {
							gtin = decoded.getSKU();
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);

							}
			
							// As in the String form, conversion only applies to a 14-character
							// value.
							if(gtin.length() == 14){
								if(gtin14ToGtin12 && GS1Util.containsGTIN12(gtin)){
									gtin = GS1Util.GTIN12fromGTIN14(gtin);
								}
								else if(gtin14ToGtin13 && GS1Util.containsGTIN13(gtin)){
									gtin = GS1Util.GTIN13fromGTIN14(gtin);
								}
							}


						} else {
							gtin = decoded.getSKU();
						}
						

						if(epcEncodingIgnoreSerial){
							decodedEpc = gtin;
						}
						else{
							decodedEpc = (gtin != null) ? gtin + separator + decoded.getSerial() : null;
						}
					} catch (Exception e) {
						if(LogUtil.shouldLogWithFrequency(ProcessorUtil.class.getName()+"GTINERROR", 600000)){
							log.warn("Error decoding epc: "+epc+" with encoding: "+encoding);
						}
					}
				}
				// Failed decodes are cached as an empty string for 24 hours.
				cache.put(key, decodedEpc == null ? "" : decodedEpc, 86400000L);
			}
		}

		return decodedEpc;
	}
	
	/**
	 * Takes the hex form of the tag's EPC and always joins with the separator <-->. Its key
	 * therefore equals the String form's key when that form is called with separator <-->, so the
	 * two share cache entries. With a void encoding the tag is not read.
	 */
	public static String getDecodedEPC(TagDataX tag, 
			String encoding, 
			boolean gtin14ToGtin13, 
			boolean gtin14ToGtin12, 
			boolean detectGTIN8,
			boolean epcEncodingIgnoreSerial){

		String decodedEpc = "";

		if (!ObjectHelper.isVoid(encoding)) {

			//Use in memory cache for not wasting time with decode if not needed
			String epc = tag.getEPC().toHexString();

			String key = epc + "." + encoding+ "." + gtin14ToGtin13 + "." + gtin14ToGtin12 + "." + detectGTIN8 + "." + epcEncodingIgnoreSerial + ".<-->";
			decodedEpc = (String)cache.get(key);
			if (decodedEpc == null) {
				EPCDecoded decoded = TagUtil.decode(epc, encoding);
				String gtin = null;
				if (decoded != null) {
					try {               
						if(decoded instanceof GTINinEPC){
							gtin = ((GTINinEPC)decoded).getGTIN14();

							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}

							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);
							}

							if(gtin14ToGtin12 && GS1Util.containsGTIN12(gtin)){
								gtin = GS1Util.GTIN12fromGTIN14(gtin);
							}
							else if(gtin14ToGtin13 && GS1Util.containsGTIN13(gtin)){
								gtin = GS1Util.GTIN13fromGTIN14(gtin);
							}                       
						}
						else if ("gtin96".equalsIgnoreCase(decoded.getType()) && decoded.getSKU() != null) {
							gtin = decoded.getSKU();
							if(detectGTIN8 && GS1Util.containsGTIN8(gtin)){
								gtin = GS1Util.GTIN8fromGTIN14(gtin);

							}

							if(gtin.length() == 14){
								if(gtin14ToGtin12 && GS1Util.containsGTIN12(gtin)){
									gtin = GS1Util.GTIN12fromGTIN14(gtin);
								}
								else if(gtin14ToGtin13 && GS1Util.containsGTIN13(gtin)){
									gtin = GS1Util.GTIN13fromGTIN14(gtin);
								}
							}
						} else {
							gtin = decoded.getSKU();
						}

						if(epcEncodingIgnoreSerial){
							decodedEpc = gtin;
						}
						else{
							// The separator is fixed here, unlike the other overloads.
							decodedEpc = (gtin != null) ? gtin + "<-->" + decoded.getSerial() : null;
						}
					} catch (Exception e) {
						if(LogUtil.shouldLogWithFrequency(ProcessorUtil.class.getName()+"GTINERROR", 600000)){
							log.warn("Error decoding epc: "+epc+" with encoding: "+encoding);
						}
					}
				} 

				// Stored for 24 hours; null is stored as an empty string.
				cache.put(key, decodedEpc == null ? "" : decodedEpc, 86400000L);
			}

		}
		return decodedEpc;      
	}

	/**
	 * Only the first row of additionalColumns is read. For example, columns [A, B] with additional
	 * [[X, Y], ...] give the header [A, B, X, Y]. columnNames must not be null.
	 */
	public static void printCSVHeader(CSVExporter exporter, List<String> columnNames, String[][] additionalColumns){
		int counter = 0;

		int additionalLength = additionalColumns != null && additionalColumns.length>0?additionalColumns[0].length:0;

		String[] header = new String[columnNames.size()+additionalLength];
		for(int i=0;i<columnNames.size();i++){
			header[counter++] = columnNames.get(i);
		}

		for(int i=0; i<additionalLength;i++){
			header[counter++] = additionalColumns[0][i];
		}

		exporter.addHeader(header);
	}

	/**
	 * Builds a fixed, ordered list of context column names, drops those not in columns, then
	 * prepends missing defaults. With columns [TIME] and addDefaults the result is [EVENT_TYPE,
	 * EVENT_DETAILS2, EVENT_DETAILS, HEX_NEW_EPC, HEX_EPC, DECODED_EPC, TIME].
	 */
	public static String[] getContextIds(List<String> columns, boolean addLocation, boolean addDefaults){        

		LinkedList<String> l = new LinkedList<String>();

		l.add(CSVUtil.Header.ID.toString());
		l.add(CSVUtil.Header.EVENT_TYPE.toString());
		l.add(CSVUtil.Header.EVENT_DETAILS.toString());
		l.add(CSVUtil.Header.EVENT_DETAILS2.toString());

		l.add(CSVUtil.Header.HEX_EPC.toString());
		l.add(CSVUtil.Header.HEX_NEW_EPC.toString());
		l.add(CSVUtil.Header.DECODED_EPC.toString());
		l.add(CSVUtil.Header.DECODED_SKU.toString());
		l.add(CSVUtil.Header.DECODED_SERIAL.toString());
		l.add(CSVUtil.Header.DEVICE_ID.toString());
		l.add(CSVUtil.Header.DEVICE_IP.toString());
		l.add(CSVUtil.Header.ANTENNA_PORT.toString());
		l.add(CSVUtil.Header.MUX_PORT.toString());
		l.add(CSVUtil.Header.MUX_PORT2.toString());

		l.add(CSVUtil.Header.DATE.toString());
		l.add(CSVUtil.Header.TIME.toString());
		l.add(CSVUtil.Header.TIME_STAMP.toString());
		
		// Location columns follow TIME_STAMP and come before UTC.
		if(addLocation){
			if(!l.contains(CSVUtil.Header.LOCATION_X.toString())) l.add(CSVUtil.Header.LOCATION_X.toString());
			if(!l.contains(CSVUtil.Header.LOCATION_Y.toString())) l.add(CSVUtil.Header.LOCATION_Y.toString());
			if(!l.contains(CSVUtil.Header.LOCATION_Z.toString())) l.add(CSVUtil.Header.LOCATION_Z.toString());
			if(!l.contains(CSVUtil.Header.LOCATION_ID.toString())) l.add(CSVUtil.Header.LOCATION_ID.toString());
		}
		
		l.add(CSVUtil.Header.UTC.toString());
		
		l.add(CSVUtil.Header.GPS_TIME.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_TIME.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_NO_SAT.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_LAT.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_LON.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_HEIGHT.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_X.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_Y.toString());
		l.add(CSVUtil.Header.GPS_DEV_SPS_AL_Z.toString());
		
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_TIME.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_LAT.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_LON.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_HEIGHT.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_X.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_Y.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_Z.toString());
		l.add(CSVUtil.Header.GPS_DEV_BSRS_AL_FLAGS.toString());
		
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_NO_SAT.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_TIME.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_NORTH.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_EAST.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_DOWN.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_X.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_Y.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_Z.toString());
		l.add(CSVUtil.Header.GPS_DEV_BASE_RL_FLAGS.toString());

		// Filtering keeps this list's fixed order, not the order of columns. A null columns list
		// keeps every entry.
		if(columns != null){
			Iterator<String> it = l.iterator();
			while(it.hasNext()){
				String id = it.next();
				if(!columns.contains(id)){
					it.remove();
				}
			}
		}

		// Each offerFirst goes ahead of the previous one, so missing defaults end up in reverse
		// order of these lines. Defaults already present keep their place.
		if(addDefaults){
			if(!l.contains(CSVUtil.Header.DECODED_EPC.toString())) l.offerFirst(CSVUtil.Header.DECODED_EPC.toString());
			if(!l.contains(CSVUtil.Header.HEX_EPC.toString())) l.offerFirst(CSVUtil.Header.HEX_EPC.toString());
			if(!l.contains(CSVUtil.Header.HEX_NEW_EPC.toString())) l.offerFirst(CSVUtil.Header.HEX_NEW_EPC.toString());
			if(!l.contains(CSVUtil.Header.EVENT_DETAILS.toString())) l.offerFirst(CSVUtil.Header.EVENT_DETAILS.toString());
			if(!l.contains(CSVUtil.Header.EVENT_DETAILS2.toString())) l.offerFirst(CSVUtil.Header.EVENT_DETAILS2.toString());	
			if(!l.contains(CSVUtil.Header.EVENT_TYPE.toString())) l.offerFirst(CSVUtil.Header.EVENT_TYPE.toString());
		}

		return l.toArray(new String[l.size()]);
	}

	/**
	 * Moves the column to the front of the list, adding it if absent.
	 */
	private static void orderIfExists(LinkedList<String> l, String column){
		if(l.contains(column)){
			l.remove(column);
		}
		l.offerFirst(column);
	}

	/**
	 * Reuses lastFileName when keepSameFile is set and one is given. Otherwise it builds
	 * prefix-[deviceId-][serial-]date[-append].suffix, dated now in an English locale. For
	 * example, baseName out/reads, deviceId r1, serial 7 and append a give
	 * out/reads-r1-7-<date>-a.csv. keepOriginalName keeps prefix.suffix unchanged.
	 */
	public static File getFile(String baseName, String serial, String append, String dateFormat, String lastFileName, boolean keepSameFile, boolean keepOriginalName, String deviceId){
		String filename;
		if(keepSameFile && lastFileName != null){
			filename = lastFileName;
		}
		else{
			String prefix = baseName;
			String suffix;
			// Only a dot in the file's own name starts its suffix; a dot in a folder name does not.
			if(new File(baseName).getName().indexOf('.') != -1){
				prefix = StringUtil.deleteLastPart(baseName, ".");
				suffix = StringUtil.getLastPart(baseName, ".");
			}
			else{
				// A base name without a dot gets the csv suffix.
				suffix = "csv";
			}

			filename = prefix;
			
			if(!keepOriginalName){
				String name = ((deviceId != null)?deviceId+"-":"")+((serial != null)?serial+"-":"")+DateUtil.toNiceDateString(new Date(),dateFormat,Locale.ENGLISH);
				filename = prefix + "-" + name + ((append != null)?"-"+append:"");
			}
			filename += "." + suffix;
			lastFileName = filename;      
		}

		try{              
			return new File(filename);
		}
		catch(Exception e){
			log.warn("Unable to create csv file: "+filename,e);
			return null;
		}      
	}

	
	/**
	 * Same naming as getFile without the append part and without reuse: the name is always built
	 * from the current date. For example, tmp/x with no device or serial gives tmp/x-<date>.csv.
	 */
	public static File getCSVTmpFile(String baseName, String serial, String dateFormat, String deviceId){
		String prefix = baseName;
		String suffix;
		if(new File(baseName).getName().indexOf('.') != -1){
			prefix = StringUtil.deleteLastPart(baseName, ".");
			suffix = StringUtil.getLastPart(baseName, ".");
		}
		else{
			suffix = "csv";
		}
		String filename = prefix;
		
		String name = ((deviceId != null)?deviceId+"-":"")+((serial != null)?serial+"-":"")+DateUtil.toNiceDateString(new Date(),dateFormat,Locale.ENGLISH);
		filename = prefix + "-" + name + "." + suffix;
		
		try{              
			return new File(filename);
		}
		catch(Exception e){
			log.warn("Unable to create csv file: "+filename,e);
			return null;
		}      
	}
	
	/**
	 * Identifies a tag by device and EPC. Both fields take part in equals and hashCode and must be
	 * non-null. The fields are public and mutable, so changing one after the key is put in a hash
	 * map leaves the entry under a stale hash.
	 */
	public static class TagKey{
		public String deviceID;
		public String epc;

		/**
		 * The argument order is epc first, then device.
		 */
		public TagKey(String epc, String deviceID){
			this.epc = epc;
			this.deviceID = deviceID;
		}

		@Override
		public boolean equals(Object obj){
			if(obj instanceof TagKey){
				TagKey other = (TagKey)obj;
				// Equal only when both the EPC and the device match.
				return (this.epc.equals(other.epc)) && (this.deviceID.equals(other.deviceID));
			}
			else return false;
		}

		@Override
		public int hashCode(){
			// Swapping the two values gives the same hash but not an equal key.
			return this.deviceID.hashCode()+this.epc.hashCode();
		}
	}
}
