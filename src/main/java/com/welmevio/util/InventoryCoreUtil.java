/*
 * Turns RFID tag reads and device events into CSV rows through a CSVExporter, reads CSV text back
 * into an Inventory, and matches tag and alarm events to actuator mappings by antenna. Rows are
 * built in two styles. The exportEvent that returns a count and exportRow open a row with addRow
 * and place each value by column. The void exportEvent and exportRead fill the current row
 * column-first and close it with nextRow. Time cells come from the event or tag timestamp and use
 * the OS time zone only when UTC output is off and a zone string can be read. The column-first
 * exporters share static byte buffers and one decode object, so each call overwrites what the
 * previous call left in them.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.os.OSManager;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EPCManager;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.event.AlarmEvent.AlarmType;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DirectionEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.event.TagWriteEvent;
import com.welmevio.spec.event.USBSentEvent;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.CSVUtil.Header;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.CSVExporter.CSVHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.FileUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class InventoryCoreUtil {	
	/**
	 * Read once when the class loads and true by default. In the counting exportEvent and in
	 * exportTime, true keeps the plain date formats; false lets them use the OS zone when one is
	 * found. The void exportEvent and exportRead check CSVUtil.USE_UTC_TIME instead, so the two
	 * settings can differ.
	 */
	private static final boolean USE_UTC_TIME = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.csv.UseUTCTime", true);
	
	/**
	 * Both are read once at class load from the global configuration; the flag defaults to false
	 * and the separator to a semicolon.
	 */
	private static final boolean ADRD_M4_100_TRIGGER_GPI_FIX = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.csv.ADRD_M4_100_Trigger_GPIFix", false);
	private static final String  GPI_STATUS_SEPARATOR = ConfigurationHelper.getGlobal().getString("com.welmevio.csv.ADRD_M4_100_Trigger_GPI_SEPARATOR", ";");

	/**
	 * Read once at class load through getBooleanX, with the same key passed for both names,
	 * defaulting to false.
	 */
	private static final boolean SEQ_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.csv.SeqRound", "com.welmevio.csv.SeqRound", false);

	/**
	 * One logger tagged "[CORE]" is shared by every warning and info line in this class.
	 */
	private static ClassLog log = ClassLog.getClassLog("[CORE]");
	
	private static Location loc;
	
	/**
	 * Exports inv with CSVUtil's default column list; the overload below describes how rows are
	 * numbered.
	 */
	public static void toCVS(CSVExporter exporter, InventoryX inv, boolean addHeader) {
		toCVS(exporter, inv, CSVUtil.STATIC_CSV_DEF_COLUMNS_LIST, addHeader);
	}
	
	/**
	 * Writes the header when columns is given, then one row per item of inv through exportRead.
	 * The same columns list also decides which optional cells exportRead fills in each row.
	 */
	public static void toCVS(CSVExporter exporter, InventoryX inv, List<CSVUtil.Header> columns, boolean addHeader) {
		// A null exporter makes the call do nothing, and inv is not read.
		if(exporter==null) {
			return;
		}
		Collection<CSVHeader> headers = new ArrayList<CSVHeader>();
		// Each Header's toString() is turned into the exporter's own header type; with null or
		// empty columns no header is added.
		if(columns!=null && columns.size()>0) {
			for(Header h:columns) {
				headers.add(exporter.fromString(h.toString()));
			}
			exporter.addHeader(headers);
		}
		// The counter is pre-incremented below, so the first row gets ID 1: three items yield IDs
		// 1, 2 and 3.
		long counter=0;
		for(TagDataX tag:inv.getItems()) {
			exportRead(exporter,tag, ++counter, columns);
		}
	}
	
	/**
	 * Adds rows for one event and returns how many rows it added. Each row is opened with addRow
	 * and filled by value and column name. Event and alarm types outside the branches below add
	 * nothing and return 0, so a caller can add the result to its own running count.
	 */
	public static int exportEvent(CSVExporter exporter, DeviceEvent event, String encoding, boolean gtin14ToGtin13, int counter) {
		int exported=0;
		TimeZone tz = null; //LocalTimeZone
		String datetimeFormat = CSVUtil.DATETIME_FORMAT; //If we need to add TIMEZONE, change format (already contains logic below)
		// With UTC output off, the OS time zone is read as an RFC 822 string. A failure here is
		// only logged, rate-limited under a key shared by every time-zone lookup in this class,
		// and the export goes on.
		if(!USE_UTC_TIME) {
			try {
				String rfc822 = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
				tz = DateUtil.getTimeZoneFromRFC822(rfc822);	
				if(tz!=null) {
					datetimeFormat = CSVUtil.DATETIME_FORMAT_WITH_TZ;
				}
			}catch(Exception e) {
				if(LogUtil.shouldLogWithTimeFrequency(InventoryCoreUtil.class.getName()+"_CSVTZ", 600000L)) {
					log.warn("Cannot get TimeZone",e);
				}
			}
		}
		
		// java.util.Date takes milliseconds since the epoch. This one Date is handed to exportTime
		// for every row this call adds.
		Date date = new Date(event.getTimeStamp());
		
		// Alarm events are checked first, and their alarm type picks the row layout. Alarm types
		// other than BULK_EAS, NXP_EAS, EPC_EAS and SQL_EAS add no row.
		if(event instanceof TagAlarmEvent) {			
			int originalCounter = counter; 
			TagAlarmEvent tae = (TagAlarmEvent)event;
			int antenna=0;
			try {
				// If the port can't be turned into an integer, antenna stays at 0, and 0 leaves
				// the ANTENNA_PORT cell empty below.
				antenna = ObjectHelper.figureOutInteger(tae.getAntennaPort(), 0);
			}catch(Exception e) {}
			try {
				if(AlarmType.BULK_EAS.equals(tae.getAlarmType())) {
					// The row is sized to the current header so the named cells below can be
					// placed into it; cells that are never named stay null.
					Object[] row = new Object[exporter.getHeader().size()];
					exporter.addRow(row);
					exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);					
					exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
					exporter.addRowEntryByColumnName(tae.getAlarmType(), Header.EVENT_DETAILS);
					// Commas in the EPC list become semicolons so the whole list stays in one CSV
					// cell: "A,B" is written as "A;B".
					exporter.addRowEntryByColumnName(StringUtil.replaceChar(tae.getEPC(),',',';'), Header.HEX_EPC);
					exporter.addRowEntryByColumnName(tae.getDeviceId(), Header.DEVICE_ID);
					Device d = DeviceUtil.getDeviceByID(tae.getDeviceId());
					if(d!=null) {
						exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);	
					}
					exportTime(exporter, date, event.getTimeStamp(), null);
					exported++;	
				}else if (AlarmType.NXP_EAS.equals(tae.getAlarmType())) {
					Object[] row = new Object[exporter.getHeader().size()];
					exporter.addRow(row);
					exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);					
					exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
					exporter.addRowEntryByColumnName(tae.getAlarmType(), Header.EVENT_DETAILS);
					exporter.addRowEntryByColumnName(tae.getDeviceId(), Header.DEVICE_ID);
					Device d = DeviceUtil.getDeviceByID(tae.getDeviceId());
					if(d!=null) {
						exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);	
					}
					exportTime(exporter, date, tae.getTimeStamp(), null);					
					if(antenna>0) {
						exporter.addRowEntryByColumnName(antenna, Header.ANTENNA_PORT);
					}
					exported++;	
				}else if(AlarmType.EPC_EAS.equals(tae.getAlarmType()) || AlarmType.SQL_EAS.equals(tae.getAlarmType())) {
					List<String> epcs = StringUtil.toList(tae.getEPC(),",");
					for(String epc:epcs) {
						originalCounter = counter; 
						// The gtin14ToGtin13 flag is passed for three of the options. An empty
						// result leaves all three decoded cells empty.
						String decodedEpc = ProcessorUtil.getDecodedEPC(epc, encoding, gtin14ToGtin13, gtin14ToGtin13, gtin14ToGtin13, false);						
						Object[] row = new Object[exporter.getHeader().size()];
						exporter.addRow(row);
						exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);
						exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
						exporter.addRowEntryByColumnName(tae.getAlarmType(), Header.EVENT_DETAILS);
						exporter.addRowEntryByColumnName(epc, Header.HEX_EPC);
						if(ObjectHelper.isNotVoid(decodedEpc)) {
							exporter.addRowEntryByColumnName(decodedEpc, Header.DECODED_EPC);
							// The decoded text holds the SKU and serial on either side of
							// ProcessorUtil.SKU_SERIAL_SEPARATOR; the part before it goes to
							// DECODED_SKU and the part after to DECODED_SERIAL.
							exporter.addRowEntryByColumnName(StringUtil.getFirstPart(decodedEpc,ProcessorUtil.SKU_SERIAL_SEPARATOR), Header.DECODED_SKU);
							exporter.addRowEntryByColumnName(StringUtil.getLastPart(decodedEpc,ProcessorUtil.SKU_SERIAL_SEPARATOR), Header.DECODED_SERIAL);
						}
						exporter.addRowEntryByColumnName(tae.getDeviceId(), Header.DEVICE_ID);
						Device d = DeviceUtil.getDeviceByID(tae.getDeviceId());
						if(d!=null) {
							exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);	
						}
						exportTime(exporter, date, event.getTimeStamp(), null);
						if(antenna>0) {
							exporter.addRowEntryByColumnName(antenna, Header.ANTENNA_PORT);
						}
						exported++;	
					}
				}
			}catch(RuntimeException re) {
				log.warn("Error exporting event: "+tae);
				throw re;
			}
		}else if(event instanceof DeviceEvent) {
			DeviceEvent de = event;
			// Each device-event type listed below adds exactly one row. Types not listed,
			// TAG_KILLED among them, add nothing here.
			if(DeviceEvent.EventType.GPI.equals(de.getType())) {
				Object[] row = new Object[exporter.getHeader().size()];
				exporter.addRow(row);
				exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);	
				exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
				// The cast relies on GPI-typed events being GPIEvent instances; the casts in the
				// other branches rely on the same kind of match between type and class.
				GPIEvent gpi = (GPIEvent) de;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());
				exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);						
				exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				exporter.addRowEntryByColumnName(gpi.getLine(), Header.GPI_TRIGGER_LINE);
				exporter.addRowEntryByColumnName(gpi.isLowToHigh(), Header.GPI_LOW_TO_HIGH);
				exporter.addRowEntryByColumnName(gpi.getPulseDuration(), Header.GPI_DURATION);
				exportTime(exporter, date, event.getTimeStamp(), null);
				exported++;
			}else if(DeviceEvent.EventType.TAG_DIRECTION.equals(de.getType())) {
				DirectionEvent directionEvent = (DirectionEvent) event;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());
				Object[] row = new Object[exporter.getHeader().size()];
				exporter.addRow(row);
				exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);	
				exporter.addRowEntryByColumnName(directionEvent.getType().toString(), Header.EVENT_TYPE);
				exporter.addRowEntryByColumnName(directionEvent.getDirectionType().toString(), Header.EVENT_DETAILS);
				exporter.addRowEntryByColumnName(directionEvent.getEpc(), Header.HEX_EPC);
				exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);						
				exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				exporter.addRowEntryByColumnName(directionEvent.getSamples(), Header.EVENT_DETAILS2);
				exporter.addRowEntryByColumnName(directionEvent.getValue(), Header.EVENT_DETAILS3);
				exportTime(exporter, date, event.getTimeStamp(), null);
				exported++;
			}else if(DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(de.getType())
					|| DeviceEvent.EventType.TAG_ADPY_RETURN.equals(de.getType())
					|| DeviceEvent.EventType.TAG_ADPY_READ.equals(de.getType())){
				// All three ADPY types share this layout. Only PAYMENT and RETURN can add a new
				// EPC, and only when the event is a TagWriteEvent with a non-empty value.
				Object[] row = new Object[exporter.getHeader().size()];
				exporter.addRow(row);
				exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);	
				exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
				TagEventX ev = (TagEventX) de;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());
				exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);						
				exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				exporter.addRowEntryByColumnName(ev.getTagData().getEPC().toHexString(), Header.HEX_EPC);
				if(ev instanceof TagWriteEvent &&
						(DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(de.getType())
								|| DeviceEvent.EventType.TAG_ADPY_RETURN.equals(de.getType()))){
					String newEpc = ((TagWriteEvent) ev).getNewEpc();
					if(ObjectHelper.isNotVoid(newEpc)) {
						exporter.addRowEntryByColumnName(newEpc, Header.HEX_NEW_EPC);
					} 
				}
				exportTime(exporter, date, event.getTimeStamp(), null);
				exported++;
			}else if(DeviceEvent.EventType.TAG_WRITE.equals(de.getType())){
				Object[] row = new Object[exporter.getHeader().size()];
				exporter.addRow(row);
				exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);	
				exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
				TagWriteEvent ev = (TagWriteEvent) de;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());
				exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);						
				exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				exporter.addRowEntryByColumnName(ev.getTagData().getEPC().toHexString(), Header.HEX_EPC);
				exporter.addRowEntryByColumnName(ev.getNewEpc(), Header.HEX_NEW_EPC);
				exportTime(exporter, date, event.getTimeStamp(), null);
				exported++;
			}else if(DeviceEvent.EventType.TAG_ADDED.equals(de.getType())){
				Object[] row = new Object[exporter.getHeader().size()];
				exporter.addRow(row);
				exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);
				exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
				TagEventX ev = (TagEventX) de;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());
				exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);
				exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				exporter.addRowEntryByColumnName(ev.getTagData().getEPC().toHexString(), Header.HEX_EPC);
				exportTime(exporter, date, event.getTimeStamp(), null);
				exported++;	
			}else if(DeviceEvent.EventType.TAG_REMOVED.equals(de.getType())){
				Object[] row = new Object[exporter.getHeader().size()];
				exporter.addRow(row);
				exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);
				exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
				TagEventX ev = (TagEventX) de;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());
				exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);
				exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				// Removed tags take their EPC from the raw bytes printed as hex, while the
				// branches above use the TagData's EPC.
				exporter.addRowEntryByColumnName(HexStringX.printHex(ev.getEPCBytes()), Header.HEX_EPC);
				exportTime(exporter, date, event.getTimeStamp(), null);
				exported++;	
			}
		}else if(event instanceof USBSentEvent) {
			USBSentEvent e = (USBSentEvent) event;
			Object[] row = new Object[exporter.getHeader().size()];
			exporter.addRow(row);
			exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID);	
			exporter.addRowEntryByColumnName(event.getType().toString(), Header.EVENT_TYPE);
			Device d = DeviceUtil.getDeviceByID(e.getDeviceId());
			exporter.addRowEntryByColumnName(d.getID(), Header.DEVICE_ID);
			exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
			exporter.addRowEntryByColumnName(e.getEPC(), Header.HEX_EPC);
			exporter.addRowEntryByColumnName(e.getEAN(), Header.DECODED_EPC);
			exporter.addRowEntryByColumnName(e.getEAN(), Header.DECODED_SKU);
			exportTime(exporter, date, event.getTimeStamp(), null);
			exported++;
		}else {
			// Other types add no row. The log line is rate-limited under a key built from
			// ProcessorUtil's class name, not this class's.
			if(LogUtil.shouldLogWithFrequency(ProcessorUtil.class.getName() + "EVENT_TTYPE", 600000)) {					
				log.info("Unsupported event type: " + event.getType());
			}					
		}
		return exported;
	}
	
	/**
	 * Writes the DATE, TIME, TIME_STAMP and UTC cells of the current row from d, and a null d
	 * writes nothing. A null columns selects all four, and every caller in this file passes null.
	 */
	private static void exportTime(CSVExporter exporter, Date d, long timeStamp, Collection<String> columns){
		if(d!=null) {
			String rfc822 = null;
			try {
				// The zone is read again on each call. A failure is logged under the shared key
				// and leaves rfc822 null, which falls through to the plain formats.
				rfc822 = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
			}catch(Exception e) {
				if(LogUtil.shouldLogWithTimeFrequency(InventoryCoreUtil.class.getName()+"_CSVTZ", 600000L)) {
					log.warn("Cannot get TimeZone",e);
				}
			}
			// The zone formats are used only when UTC output is off and an RFC 822 zone string was
			// found; otherwise the formats without a zone are used.
			if(!USE_UTC_TIME && !ObjectHelper.isVoid(rfc822)) {
				TimeZone tz = DateUtil.getTimeZoneFromRFC822(rfc822);
				if(columns==null || columns.contains(Header.DATE)) {
					exporter.addRowEntryByColumnName(DateUtil.toNiceDateStringNonThreadSafe(d, CSVUtil.DATE_FORMAT_WITH_TZ, tz), Header.DATE);
				}
				if(columns==null || columns.contains(Header.TIME)) {
					exporter.addRowEntryByColumnName(DateUtil.toNiceDateStringNonThreadSafe(d, CSVUtil.TIME_FORMAT, tz), Header.TIME);
				}
				if(columns==null || columns.contains(Header.TIME_STAMP)) {
					exporter.addRowEntryByColumnName(DateUtil.toNiceDateStringNonThreadSafe(d, CSVUtil.DATETIME_FORMAT_WITH_TZ, tz), Header.TIME_STAMP);
				}
				// UTC holds the raw timestamp number, not a formatted string.
				if(columns==null || columns.contains("UTC")) {
					exporter.addRowEntryByColumnName(timeStamp, Header.UTC);
				}
			}else {
				if(columns==null || columns.contains(Header.DATE)) {
					exporter.addRowEntryByColumnName(DateUtil.toNiceDateStringNonThreadSafe(d, CSVUtil.DATE_FORMAT), Header.DATE);
				}
				if(columns==null || columns.contains(Header.TIME)) {
					exporter.addRowEntryByColumnName(DateUtil.toNiceDateStringNonThreadSafe(d, CSVUtil.TIME_FORMAT), Header.TIME);
				}
				if(columns==null || columns.contains(Header.TIME_STAMP)) {
					exporter.addRowEntryByColumnName(DateUtil.toNiceDateStringNonThreadSafe(d, CSVUtil.DATETIME_FORMAT), Header.TIME_STAMP);
				}
				if(columns==null || columns.contains("UTC")) {
					exporter.addRowEntryByColumnName(timeStamp, Header.UTC);
				}
			}	
		}
	}
	
	/**
	 * These scratch buffers are shared by the column-first exporters. They start at AdvanNetUtil's
	 * maximum sizes and are replaced whenever a call needs a different length. Their contents
	 * belong only to the most recent call.
	 */
	static byte[] epcBuffer = new byte[AdvanNetUtil.MAX_EPC_BYTES]; 
	static byte[] devidBuffer = new byte[AdvanNetUtil.MAX_DEVID_BYTES];
	static byte[] tidBuffer = new byte[AdvanNetUtil.MAX_TID_BYTES];
	/**
	 * One GTIN96 decode object is built at class load and reused as the output of TagUtil.decodeX,
	 * so each decode overwrites its SKU and serial.
	 */
	static private EPCDecodedX decoded = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).buildx();
	/**
	 * Fills the cells of the exporter's current row by column, then closes the row with nextRow.
	 * ID takes counter as given. Optional cells are written only when columns names them, and
	 * columns must not be null.
	 */
	public static void exportEvent(CSVExporter exporter, DeviceEvent event, long counter, List<CSVUtil.Header> columns) {
		// The device-id buffer is replaced only when its length differs, so events from devices
		// with ids of the same length reuse it.
		if(devidBuffer.length!=event.getDeviceIdStatic().getLength()) {
			devidBuffer = new byte[event.getDeviceIdStatic().getLength()];
		}
		event.getDeviceIdStatic().toByteArray(devidBuffer);
		
		exporter.addRowEntryByColumnName(Header.ID, counter);
		exporter.addRowEntryByColumnName(Header.DEVICE_ID, devidBuffer, 0, devidBuffer.length);
		exporter.addRowEntryByColumnName(Header.UTC, event.getTimeStamp());
		// The event type is written as the bytes of its string form, in the platform default
		// charset.
		exporter.addRowEntryByColumnName(Header.EVENT_TYPE, event.getType().toString().getBytes());
		// This check reads CSVUtil's UTC flag. With the flag off and an OS zone found, DATE and
		// TIME_STAMP use the formats with a zone. With no zone string, the plain formats are used,
		// as when the flag is on.
		if(!CSVUtil.USE_UTC_TIME) {
			String rfc822 = null;
			try {
				rfc822 = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
			}catch(Exception e) {
				if(LogUtil.shouldLogWithTimeFrequency(InventoryCoreUtil.class.getName()+"_CSVTZ", 600000L)) {
					log.warn("Cannot get TimeZone",e);
				}
			}
			if(ObjectHelper.isNotVoid(rfc822)) {
				TimeZone tz = DateUtil.getTimeZoneFromRFC822(rfc822);
				long ts = event.getTimeStamp();
				if(columns.contains(Header.DATE)) {
					exporter.addRowEntryByColumnName(Header.DATE, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATE_FORMAT_WITH_TZ, tz));
				}
				if(columns.contains(Header.TIME)) {
					exporter.addRowEntryByColumnName(Header.TIME, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.TIME_FORMAT, tz));
				}
				if(columns.contains(Header.TIME_STAMP)) {
					exporter.addRowEntryByColumnName(Header.TIME_STAMP, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATETIME_FORMAT_WITH_TZ, tz));
				}
			}else {
				long ts = event.getTimeStamp();
				if(columns.contains(Header.DATE)){
					exporter.addRowEntryByColumnName(Header.DATE, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATE_FORMAT));
				}
				if(columns.contains(Header.TIME)) {
					exporter.addRowEntryByColumnName(Header.TIME, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.TIME_FORMAT));
				}
				if(columns.contains(Header.TIME_STAMP)){
					exporter.addRowEntryByColumnName(Header.TIME_STAMP, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATETIME_FORMAT));
				}
			}	
		}else {
			long ts = event.getTimeStamp();
			if(columns.contains(Header.DATE)) {
				exporter.addRowEntryByColumnName(Header.DATE, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATE_FORMAT));
			}
			if(columns.contains(Header.TIME)) {
				exporter.addRowEntryByColumnName(Header.TIME, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.TIME_FORMAT));
			}
			if(columns.contains(Header.TIME_STAMP)) {
				exporter.addRowEntryByColumnName(Header.TIME_STAMP, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATETIME_FORMAT));
			}
		}	
		// The device is looked up only when the IP column is asked for.
		if(columns.contains(Header.DEVICE_IP)) {
			exporter.addRowEntryByColumnName(Header.DEVICE_IP, DeviceUtil.getDeviceByID(event.getDeviceId()).getIP());
		}
		if(event instanceof TagAlarmEvent) {			
			TagAlarmEvent tae = (TagAlarmEvent)event;
			int antenna=0;
			// ANTENNA_PORT is written inside the try, so a port that can't be parsed leaves that
			// cell out instead of writing 0.
			try {
				antenna = ObjectHelper.figureOutInteger(tae.getAntennaPort(), 0);
				exporter.addRowEntryByColumnName(Header.ANTENNA_PORT, antenna);
			}catch(Exception e) {}
			exporter.addRowEntryByColumnName(Header.EVENT_DETAILS, tae.getAlarmType().toString());
			try {
				// Alarm types outside these lists get only the common cells and EVENT_DETAILS.
				if(AlarmType.BULK_EAS.equals(tae.getAlarmType())) {
					exporter.addRowEntryByColumnName(CSVUtil.Header.HEX_EPC, StringUtil.replaceChar(tae.getEPC(),',',';'));
				}else if (AlarmType.NXP_EAS.equals(tae.getAlarmType())){
					// NXP alarms carry no EPC
				}else if(AlarmType.EPC_EAS.equals(tae.getAlarmType()) || AlarmType.SQL_EAS.equals(tae.getAlarmType())
						|| (AlarmType.TAG_MISSED.equals(tae.getAlarmType())
								|| AlarmType.TAG_ADDED.equals(tae.getAlarmType())
								|| AlarmType.TAG_BACK.equals(tae.getAlarmType()))) {
					// The buffer holds the EPC as hex text, two characters per byte, so a 12-byte
					// EPC needs 24 bytes. The buffer is replaced only when that size differs.
					int epcLength = tae.getEPCLength();
					if(epcBuffer.length!=(epcLength<<1)) {
						epcBuffer = new byte[epcLength<<1];
					}
					// Only the length returned by the load goes into the cell, so any bytes past
					// it are not exported.
					int length = tae.loadEPCAsHexString(epcBuffer);
					exporter.addRowEntryByColumnName(CSVUtil.Header.HEX_EPC, epcBuffer, 0, length);	
					// Decoding uses the encoding set on the event's device. Only SKU and serial
					// are written from the decode, and DECODED_EPC is not filled here. When
					// decodeX returns false, both cells are left out.
					if(columns.contains(CSVUtil.Header.DECODED_EPC)
							|| columns.contains(CSVUtil.Header.DECODED_SKU)
							|| columns.contains(CSVUtil.Header.DECODED_SERIAL)) {
						Device d = DeviceUtil.getDeviceByID(tae.getDeviceIdStatic());
						if(TagUtil.decodeX(epcBuffer, ((DeviceSetter)d).getDeviceEncoding(), decoded)) {
							if(columns.contains(CSVUtil.Header.DECODED_SKU)){
								exporter.addRowEntryByColumnName(Header.DECODED_SKU, decoded.getSKU());
							} 
							if(columns.contains(CSVUtil.Header.DECODED_SERIAL)){
								exporter.addRowEntryByColumnName(Header.DECODED_SERIAL, decoded.getSerial());
							}
						}
					}
				}
			}catch(RuntimeException re) {
				log.warn("Error exporting event: "+tae);
				throw re;
			}
		}else if(event instanceof DeviceEvent) {
			DeviceEvent de = event;
			if(DeviceEvent.EventType.GPI.equals(de.getType())) {
				GPIEvent gpi = (GPIEvent) de;
				Device d = DeviceUtil.getDeviceByID(de.getDeviceId());				
				exporter.addRowEntryByColumnName(Header.GPI_TRIGGER_LINE, gpi.getLine());
				exporter.addRowEntryByColumnName(Header.GPI_LOW_TO_HIGH, gpi.isLowToHigh());
				exporter.addRowEntryByColumnName(Header.GPI_DURATION, gpi.getPulseDuration());
			}else if(DeviceEvent.EventType.TAG_DIRECTION.equals(de.getType())) {
				DirectionEvent directionEvent = (DirectionEvent) event;
				exporter.addRowEntryByColumnName(Header.HEX_EPC, directionEvent.getEpc());
				exporter.addRowEntryByColumnName(Header.EVENT_DETAILS, directionEvent.getDirectionType().toString());
				exporter.addRowEntryByColumnName(Header.EVENT_DETAILS2, directionEvent.getSamples());
				exporter.addRowEntryByColumnName(Header.EVENT_DETAILS3, directionEvent.getValue());
			}else if(DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(de.getType())
					|| DeviceEvent.EventType.TAG_ADPY_RETURN.equals(de.getType())
					|| DeviceEvent.EventType.TAG_ADPY_READ.equals(de.getType())){
				TagEventX ev = (TagEventX) de;
				exporter.addRowEntryByColumnName(Header.HEX_EPC, ev.getTagData().getEPC().toHexString());
				if(ev instanceof TagWriteEvent &&
						(DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(de.getType())
								|| DeviceEvent.EventType.TAG_ADPY_RETURN.equals(de.getType()))){
					String newEpc = ((TagWriteEvent) ev).getNewEpc();
					if(ObjectHelper.isNotVoid(newEpc)) {
						exporter.addRowEntryByColumnName(Header.HEX_NEW_EPC, newEpc);
					} 
				}
			}else if(DeviceEvent.EventType.TAG_WRITE.equals(de.getType())){
				// The old EPC is written only when it is non-empty, and the new EPC is written
				// whatever its value.
				TagWriteEvent ev = (TagWriteEvent) de;
				String old = ev.getOldEpc();
				if(ObjectHelper.isNotVoid(old)) {
					exporter.addRowEntryByColumnName(Header.HEX_EPC, old);
				}
				exporter.addRowEntryByColumnName(Header.HEX_NEW_EPC, ev.getNewEpc());
			}else if(DeviceEvent.EventType.TAG_ADDED.equals(de.getType())){
				TagEventX ev = (TagEventX) de;
				exporter.addRowEntryByColumnName(Header.HEX_EPC, ev.getTagData().getEPC().toHexString());
			}else if(DeviceEvent.EventType.TAG_REMOVED.equals(de.getType())){
				TagEventX ev = (TagEventX) de;
				exporter.addRowEntryByColumnName(Header.HEX_EPC, HexStringX.printHex(ev.getEPCBytes()));
			}else if(DeviceEvent.EventType.TAG_KILLED.equals(de.getType())){
				TagEventX ev = (TagEventX) de;
				exporter.addRowEntryByColumnName(Header.HEX_EPC, HexStringX.printHex(ev.getEPCBytes()));
			}
		}else if(event instanceof USBSentEvent) {
			USBSentEvent e = (USBSentEvent) event;
			exporter.addRowEntryByColumnName(Header.HEX_EPC, e.getEPC());
			exporter.addRowEntryByColumnName(Header.DECODED_EPC, e.getEAN());
		}else {
			if(LogUtil.shouldLogWithFrequency(ProcessorUtil.class.getName() + "EVENT_TTYPE", 600000)) {					
				log.info("Unsupported event type: " + event.getType());
			}					
		}
		// Closes the row so the next call's cells go into a new one. Every path through this
		// method reaches this line unless an exception escapes.
		exporter.nextRow();
	}
	
	/**
	 * Writes one tag read as a row, column-first, and ends with nextRow. ID, device id, event
	 * type, EPC, antenna, mux ports, RSSI, read count, phase, frequency, UTC, GPI1 and GPI2 are
	 * written whatever columns holds. The other cells are written only when columns names them.
	 */
	public static void exportRead(CSVExporter exporter, TagDataX tag, long counter, List<CSVUtil.Header> columns) {
		// Both shared buffers are resized to this tag: the EPC buffer to twice the EPC byte length
		// for hex text, and the device-id buffer to the id length.
		if(epcBuffer.length!=tag.getEPC().getLength()<<1) {
			epcBuffer = new byte[tag.getEPC().getLength()<<1];
		}
		if(devidBuffer.length!=tag.getDeviceID().getLength()) {
			devidBuffer = new byte[tag.getDeviceID().getLength()];
		}
		tag.getEPC().toHexByteArray(epcBuffer);
		tag.getDeviceID().toByteArray(devidBuffer);
		
		exporter.addRowEntryByColumnName(Header.ID, counter);
		
		exporter.addRowEntryByColumnName(Header.DEVICE_ID, devidBuffer,0, tag.getDeviceID().getLength());
		// The event type is the fixed TAG_READ_EVENT_BYTES from AdvanNetUtil, not a value taken
		// from the tag.
		exporter.addRowEntryByColumnName(Header.EVENT_TYPE, AdvanNetUtil.TAG_READ_EVENT_BYTES);							
		exporter.addRowEntryByColumnName(Header.HEX_EPC, epcBuffer, 0, tag.getEPC().getLength()<<1);
		exporter.addRowEntryByColumnName(Header.ANTENNA_PORT, tag.getAntenna());
		exporter.addRowEntryByColumnName(Header.MUX_PORT, tag.getMux1());
		exporter.addRowEntryByColumnName(Header.MUX_PORT2, tag.getMux2());
		exporter.addRowEntryByColumnName(Header.RSSI, tag.getRssi());
		exporter.addRowEntryByColumnName(Header.READ_COUNT, tag.getReadCount());
		exporter.addRowEntryByColumnName(Header.RF_PHASE, tag.getPhase());
		exporter.addRowEntryByColumnName(Header.FREQ, tag.getFreq());
		exporter.addRowEntryByColumnName(Header.UTC, tag.getTimestamp());
		// Each GPI cell is one bit of getGPI(), from bit 0 for GPI1 up to bit 7 for GPI8, written
		// as 1 or 0: a value of 0x05 gives GPI1 = 1, GPI2 = 0 and GPI3 = 1.
		exporter.addRowEntryByColumnName(Header.GPI1_STATE, (tag.getGPI()&0x01)>0?1:0);
		exporter.addRowEntryByColumnName(Header.GPI2_STATE, (tag.getGPI()&0x02)>0?1:0);

		if(columns.contains(Header.GPI3_STATE)) {
			exporter.addRowEntryByColumnName(Header.GPI3_STATE, (tag.getGPI()&0x04)>0?1:0);
		}
		if(columns.contains(Header.GPI4_STATE)) {
			exporter.addRowEntryByColumnName(Header.GPI4_STATE, (tag.getGPI()&0x08)>0?1:0);
		}
		if(columns.contains(Header.GPI5_STATE)) {
			exporter.addRowEntryByColumnName(Header.GPI5_STATE, (tag.getGPI()&0x10)>0?1:0);
		}
		if(columns.contains(Header.GPI6_STATE)) {
			exporter.addRowEntryByColumnName(Header.GPI6_STATE, (tag.getGPI()&0x20)>0?1:0);
		}
		if(columns.contains(Header.GPI7_STATE)) {
			exporter.addRowEntryByColumnName(Header.GPI7_STATE, (tag.getGPI()&0x40)>0?1:0);
		}
		if(columns.contains(Header.GPI8_STATE)) {
			exporter.addRowEntryByColumnName(Header.GPI8_STATE, (tag.getGPI()&0x80)>0?1:0);
		}

		// TZ is the OS raw offset as returned, and it is written whatever the UTC flag says.
		if(columns.contains(Header.TZ)) {
			exporter.addRowEntryByColumnName(Header.TZ, OSManager.getGlobal().getOSManagement().getOSTimeZoneRawOffset());
		}
		
		// The zone choice matches the void exportEvent: zone formats are used only with CSVUtil's
		// flag off and a zone string found.
		if(!CSVUtil.USE_UTC_TIME) {
			String rfc822 = null;
			try {
				rfc822 = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
			}catch(Exception e) {
				if(LogUtil.shouldLogWithTimeFrequency(InventoryCoreUtil.class.getName()+"_CSVTZ", 600000L)) {
					log.warn("Cannot get TimeZone",e);
				}
			}
			if(ObjectHelper.isNotVoid(rfc822)) {
				TimeZone tz = DateUtil.getTimeZoneFromRFC822(rfc822);
				long ts = tag.getTimestamp();
				if(columns.contains(Header.DATE)) {
					exporter.addRowEntryByColumnName(Header.DATE, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATE_FORMAT_WITH_TZ, tz));
				}
				if(columns.contains(Header.TIME)) {
					exporter.addRowEntryByColumnName(Header.TIME, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.TIME_FORMAT, tz));
				}
				if(columns.contains(Header.TIME_STAMP)) {
					exporter.addRowEntryByColumnName(Header.TIME_STAMP, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATETIME_FORMAT_WITH_TZ, tz));
				}
			}else {
				long ts = tag.getTimestamp();
				if(columns.contains(Header.DATE)) {
					exporter.addRowEntryByColumnName(Header.DATE, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATE_FORMAT));
				}
				if(columns.contains(Header.TIME)) {
					exporter.addRowEntryByColumnName(Header.TIME, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.TIME_FORMAT));
				}
				if(columns.contains(Header.TIME_STAMP)) {
					exporter.addRowEntryByColumnName(Header.TIME_STAMP, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATETIME_FORMAT));
				}
			}	
		}else {
			long ts = tag.getTimestamp();
			if(columns.contains(Header.DATE)) {
				exporter.addRowEntryByColumnName(Header.DATE, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATE_FORMAT));
			}
			if(columns.contains(Header.TIME)) {
				exporter.addRowEntryByColumnName(Header.TIME, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.TIME_FORMAT));
			}
			if(columns.contains(Header.TIME_STAMP)) {
				exporter.addRowEntryByColumnName(Header.TIME_STAMP, DateUtil.toNiceDateStringNonThreadSafe(ts, CSVUtil.DATETIME_FORMAT));
			}
		}
		// Decoding runs at most once per row and only when one of the decoded columns is asked
		// for. An empty result leaves all three cells out.
		if(columns.contains(Header.DECODED_EPC)
				|| columns.contains(Header.DECODED_SKU)
				|| columns.contains(Header.DECODED_SERIAL)) {
			String decodedEpc = ProcessorUtil.getDecodedEPC(tag, "auto", true, true, false, TagUtil.epcEncodingIgnoreSerial);
			if(ObjectHelper.isNotVoid(decodedEpc)) {
				if(columns.contains(Header.DECODED_EPC)){
				  exporter.addRowEntryByColumnName(Header.DECODED_EPC, decodedEpc);
				}
				if(columns.contains(Header.DECODED_SKU)){
				  // SKU and serial are split around the literal "<-->" here, where exportEvent and
				  // exportRow split around ProcessorUtil.SKU_SERIAL_SEPARATOR.
				  exporter.addRowEntryByColumnName(Header.DECODED_SKU, StringUtil.getFirstPart(decodedEpc, "<-->"));
				}
				if(columns.contains(Header.DECODED_SERIAL)){
				  exporter.addRowEntryByColumnName(Header.DECODED_SERIAL, StringUtil.getLastPart(decodedEpc, "<-->"));
				}
			} 
		}
		// The location store is queried only when ID, X, Y or Z is asked for, so LOCATION_TS alone
		// writes nothing. A null location leaves every location cell out.
		if(columns.contains(Header.LOCATION_ID)
				|| columns.contains(Header.LOCATION_X)
				|| columns.contains(Header.LOCATION_Y)
				|| columns.contains(Header.LOCATION_Z)){
			// This local shadows the static loc field.
			Location loc = AdvanNetManager.getGlobal().getLocStorage().getLocation(tag);
			if(loc!=null) {
				if(columns.contains(Header.LOCATION_ID)){
					exporter.addRowEntryByColumnName(Header.LOCATION_ID, loc.getLocIDBytes());
				}
				if(columns.contains(Header.LOCATION_X)){
					exporter.addRowEntryByColumnName(Header.LOCATION_X, loc.getX());
				}
				if(columns.contains(Header.LOCATION_Y)){
					exporter.addRowEntryByColumnName(Header.LOCATION_Y, loc.getY());
				}
				if(columns.contains(Header.LOCATION_Z)){
					exporter.addRowEntryByColumnName(Header.LOCATION_Z, loc.getZ());
				}
				if(columns.contains(Header.LOCATION_TS)){
					exporter.addRowEntryByColumnName(Header.LOCATION_TS, loc.getTimestamp());
				}
			}
		}
		exporter.nextRow();
	}
	
	/**
	 * Each call wraps tags and columns in a new CSVInputStream, which the caller owns and must
	 * close.
	 */
	public static InputStream getCSVInputStream(List<TagDataX> tags, List<CSVUtil.Header> columns) {
		return new CSVInputStream(tags, columns);
	}
	
	/**
	 * Returns a list holding am when the event's antenna, 1 to 4, matches am's per-antenna event
	 * type, and an empty list otherwise. Tag events match the TAG_READ_ANTENNA_n types by the
	 * antenna of their TagData. A read on antenna 2 with am set to TAG_READ_ANTENNA_2 gives [am].
	 * The same read with TAG_READ_ANTENNA_3, or any read on antenna 5, gives [].
	 */
	public static Collection<ActuatorMap> getActionsForEvent(ActuatorMap am, EventBase event){
		Collection<ActuatorMap> tmp = new ArrayList<ActuatorMap>();
		if(event instanceof TagEventX) {
			TagEventX te = (TagEventX) event;
			int antenna = te.getTagData().getAntenna();
			if(antenna==1 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_1)) {
				tmp.add(am);
			}else if(antenna==2 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_2)) {
				tmp.add(am);
			}else if(antenna==3 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_3)) {
				tmp.add(am);
			}else if(antenna==4 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_4)) {
				tmp.add(am);
			}
		}else if(event instanceof TagEventX) {
			TagEventX te = (TagEventX) event;
			int antenna = te.getTagData().getAntenna();
			if(antenna==1 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_1)) {
				tmp.add(am);
			}else if(antenna==2 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_2)) {
				tmp.add(am);
			}else if(antenna==3 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_3)) {
				tmp.add(am);
			}else if(antenna==4 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_4)) {
				tmp.add(am);
			}
		}else if(event instanceof TagAlarmEvent) {
			TagAlarmEvent tae = (TagAlarmEvent) event;
			int antenna = tae.getAntennaPort();
			if(antenna==1 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_1)) {
				tmp.add(am);
			}else if(antenna==2 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_2)) {
				tmp.add(am);
			}else if(antenna==3 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_3)) {
				tmp.add(am);
			}else if(antenna==4 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_4)) {
				tmp.add(am);
			}
		}
		
		return tmp;
	}
	
	/**
	 * Uses the same antenna matching as getActionsForEvent, but returns am's action on a match and
	 * null otherwise. Tag events take their antenna from AdvanNetEventUtil.getAntenna rather than
	 * from the TagData.
	 */
	public static ActuatorAction getActionForEvent(ActuatorMap am, ActuatorEvent event) {
		if(event instanceof TagEventX) {
			TagEventX te = (TagEventX) event;
			int antenna = AdvanNetEventUtil.getAntenna(te);
			if(antenna==1 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_1)) {
				return am.getAction();
			}else if(antenna==2 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_2)) {
				return am.getAction();
			}else if(antenna==3 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_3)) {
				return am.getAction();
			}else if(antenna==4 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_4)) {
				return am.getAction();
			}
		}else if(event instanceof TagEventX) {
			TagEventX te = (TagEventX) event;
			int antenna = AdvanNetEventUtil.getAntenna(te);
			if(antenna==1 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_1)) {
				return am.getAction();
			}else if(antenna==2 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_2)) {
				return am.getAction();
			}else if(antenna==3 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_3)) {
				return am.getAction();
			}else if(antenna==4 && am.getEventType().equals(DeviceEvent.EventType.TAG_READ_ANTENNA_4)) {
				return am.getAction();
			}
		}else if(event instanceof TagAlarmEvent) {
			TagAlarmEvent tae = (TagAlarmEvent) event;
			int antenna = tae.getAntennaPort();
			if(antenna==1 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_1)) {
				return am.getAction();
			}else if(antenna==2 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_2)) {
				return am.getAction();
			}else if(antenna==3 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_3)) {
				return am.getAction();
			}else if(antenna==4 && am.getEventType().equals(DeviceEvent.EventType.TAG_ALARM_ANTENNA_4)) {
				return am.getAction();
			}
		}
		
		// Null covers other event types, antennas outside 1 to 4 and an am whose event type
		// doesn't match.
		return null;
	}
	
	/**
	 * The known devices whose reads the inventory holds, the inventory's own device first.
	 */
	public static Collection<Device> getDevices(Inventory inv) {
		// A LinkedHashSet keeps first-seen order and drops repeats. Each device id is therefore
		// looked up once, and the inventory's own id, added first, comes first.
		Collection<String> ids = new LinkedHashSet<String>();
		if(inv.getDeviceId()!=null) {
			ids.add(inv.getDeviceId());
		}
		for(ReadEvent re:inv.getItems().values()) {
			if(re.getDeviceId()!=null) {
				ids.add(re.getDeviceId());
			}
		}
		Collection<Device> devices = new ArrayList<Device>();
		for(String id:ids) {
			// Ids with no known device are dropped, so the result can be shorter than the id set
			// or even empty.
			Device d = DeviceUtil.getDeviceByID(id);
			if(d!=null) {
				devices.add(d);
			}
		}
		return devices;
	}

	/**
	 * Adds one row for the layer of td: the context columns named in contextIds (see
	 * ProcessorUtil.getContextIds) and the tag values of ids, READ_COUNT taking readCount.
	 */
	public static void exportRow(CSVExporter exporter, TagData td, int layer, String deviceId, Location loc, String encoding,
			boolean gtin14ToGtin13, boolean gtin14ToGtin12, List<String> columns, String[] contextIds, TagDataValueId[] ids,
			int readCount, EventBaseType type) {
		// Opens a row sized to the header, and the cells below are placed into it by column name.
		exporter.addRow(new Object[exporter.getHeader().size()]);
		String epc = td.getEPC();
		// The EPC is decoded once per row, and the result is reused by the DECODED_EPC,
		// DECODED_SKU and DECODED_SERIAL cases.
		String decodedEpc = ProcessorUtil.getDecodedEPC(epc, encoding, gtin14ToGtin13, gtin14ToGtin12, false, false);
		for(String id:contextIds) {
			// Header.valueOf throws IllegalArgumentException for an id that names no Header
			// constant, so contextIds must hold exact constant names. Constant names with no case
			// here are skipped.
			switch(Header.valueOf(id)) {
			case ID: exporter.addRowEntryByColumnName(CSVUtil.getUniqueID(), Header.ID); break;
			case EVENT_TYPE: exporter.addRowEntryByColumnName(type.toString(), Header.EVENT_TYPE); break;
			case HEX_EPC: exporter.addRowEntryByColumnName(epc, Header.HEX_EPC); break;
			case DECODED_EPC: exporter.addRowEntryByColumnName(decodedEpc, Header.DECODED_EPC); break;
			case DECODED_SKU:
				if(ObjectHelper.isNotVoid(decodedEpc)) exporter.addRowEntryByColumnName(StringUtil.getFirstPart(decodedEpc, ProcessorUtil.SKU_SERIAL_SEPARATOR), Header.DECODED_SKU);
				break;
			case DECODED_SERIAL:
				if(ObjectHelper.isNotVoid(decodedEpc)) exporter.addRowEntryByColumnName(StringUtil.getLastPart(decodedEpc, ProcessorUtil.SKU_SERIAL_SEPARATOR), Header.DECODED_SERIAL);
				break;
			case DEVICE_ID: exporter.addRowEntryByColumnName(deviceId, Header.DEVICE_ID); break;
			case DEVICE_IP:
				Device d = deviceId!=null ? DeviceUtil.getDeviceByID(deviceId) : null;
				if(d!=null) exporter.addRowEntryByColumnName(d.getIP(), Header.DEVICE_IP);
				break;
			// Antenna and mux values come from the given layer of td, so each layer can produce a
			// different row.
			case ANTENNA_PORT: exporter.addRowEntryByColumnName(td.getIntDataForId(TagDataValueId.ANTENNA_PORT, layer), Header.ANTENNA_PORT); break;
			case MUX_PORT: exporter.addRowEntryByColumnName(td.getIntDataForId(TagDataValueId.MUX1, layer), Header.MUX_PORT); break;
			case MUX_PORT2: exporter.addRowEntryByColumnName(td.getIntDataForId(TagDataValueId.MUX2, layer), Header.MUX_PORT2); break;
			case LOCATION_X: if(loc!=null) exporter.addRowEntryByColumnName(loc.getX(), Header.LOCATION_X); break;
			case LOCATION_Y: if(loc!=null) exporter.addRowEntryByColumnName(loc.getY(), Header.LOCATION_Y); break;
			case LOCATION_Z: if(loc!=null) exporter.addRowEntryByColumnName(loc.getZ(), Header.LOCATION_Z); break;
			case LOCATION_ID: if(loc!=null) exporter.addRowEntryByColumnName(loc.getLocID(), Header.LOCATION_ID); break;
			default: break;
			}
		}
		// Time cells come from the layer's own timestamp. exportTime gets null columns, so DATE,
		// TIME, TIME_STAMP and UTC are all written.
		long ts = td.getLongDataForId(TagDataValueId.TIME_STAMP, layer);
		exportTime(exporter, new Date(ts), ts, null);
		// Each value id is written to the Header of the same name, so every id must have a
		// matching Header constant. READ_COUNT takes the readCount argument in place of the
		// layer's value.
		for(TagDataValueId id:ids) {
			exporter.addRowEntryByColumnName(TagDataValueId.READ_COUNT==id ? readCount : td.getDataForId(id, layer), Header.valueOf(id.name()));
		}
		// Closes the row opened by addRow above.
		exporter.nextRow();
	}

	/**
	 * An inventory of device from CSV rows laid out as fileHeader (a line equal to it is skipped),
	 * reading the tag values of header from the columns it names. Rows of the same EPC become
	 * layers of one read.
	 */
	public static Inventory fromCSV(Device device, Reader reader, String[] fileHeader, Map<TagDataValueId, String> header) throws IOException {
		// Column positions are found by name, and a name missing from fileHeader gives -1. Without
		// a time-stamp column every row uses the current time, and without an RSSI column every
		// row gets 0.
		List<String> names = Arrays.asList(fileHeader);
		int epcIndex = names.indexOf(header.get(TagDataValueId.EPC));
		int tsIndex = names.indexOf(header.get(TagDataValueId.TIME_STAMP));
		int rssiIndex = names.indexOf(header.get(TagDataValueId.RSSI));
		// Reads are keyed by EPC in first-seen order, so the inventory lists them in the order
		// their EPCs first appear.
		Map<String, TagData> tags = new LinkedHashMap<String, TagData>();
		// The earliest and latest row timestamps give the inventory's duration: rows at 1000, 1500
		// and 1200 give 500.
		long first = Long.MAX_VALUE, last = 0;
		// Closing the BufferedReader at the end also closes the reader passed in.
		try(BufferedReader br = new BufferedReader(reader)) {
			String line;
			while((line = br.readLine()) != null) {
				// Cells are split on commas or semicolons. The -1 limit keeps trailing empty
				// cells, so "A;;" gives three cells.
				String[] cells = line.split("[,;]", -1);
				for(int i=0;i<cells.length;i++) {
					// Double quotes become spaces and are trimmed off, so a quoted cell yields its
					// bare text.
					cells[i] = StringUtil.replaceChar(cells[i], '"', ' ').trim();
				}
				// Rows too short to reach the EPC column, rows with an empty EPC, and rows equal
				// to fileHeader after cleaning are all skipped.
				if(cells.length <= epcIndex || ObjectHelper.isVoid(cells[epcIndex]) || Arrays.asList(cells).equals(names)) {
					continue;
				}
				// A timestamp that isn't a whole number throws NumberFormatException. It is not
				// caught here, so it ends the import.
				long ts = tsIndex >= 0 ? Long.parseLong(cells[tsIndex]) : System.currentTimeMillis();
				// RSSI is parsed as a double and cast toward zero: "-55.7" gives -55.
				int rssi = rssiIndex >= 0 ? (int) Double.parseDouble(cells[rssiIndex]) : 0;
				first = Math.min(first, ts);
				last = Math.max(last, ts);
				// Each row becomes a TagData with a read count of 1 and the other values zeroed or
				// null.
				TagData td = ReaderUtil.createTagData(cells[epcIndex], ts, 1, rssi, 0, 0, 0, 0, 0, null, null);
				// A repeated EPC is added to the first row's TagData as a further layer, so the
				// inventory holds one read per EPC.
				TagData old = tags.get(td.getEPC());
				if(old == null) {
					tags.put(td.getEPC(), td);
				} else {
					((TagDataSetter) old).addTagData(td);
				}
			}
		}
		List<ReadEvent> reads = new ArrayList<ReadEvent>();
		for(TagData td:tags.values()) {
			reads.add(WelmevioObjectFactory.getGlobal().createReadEvent(td, device.getID(), device.getIP()));
		}
		// An inventory with no reads gets a duration of 0 rather than last minus Long.MAX_VALUE.
		return WelmevioObjectFactory.getGlobal().createInventory(device.getID(), reads, Inventory.Type.SYNCHRONOUS, reads.isEmpty() ? 0 : last - first);
	}

	/**
	 * Builds test reads and writes them as CSV twice, once by copying the stream to a file and
	 * once through an output stream. Exceptions are printed, not thrown.
	 */
	public static void main(String[] args) {
		try {
			List<TagDataX> TEST_TAGS = new ArrayList<TagDataX>();
			List<CSVUtil.Header> headers = new ArrayList<CSVUtil.Header>();
			headers.add(CSVUtil.Header.ID);
			headers.add(CSVUtil.Header.HEX_EPC);
			headers.add(CSVUtil.Header.DEVICE_ID);
			headers.add(CSVUtil.Header.ANTENNA_PORT);
			headers.add(CSVUtil.Header.MUX_PORT);
			headers.add(CSVUtil.Header.MUX_PORT2);
			headers.add(CSVUtil.Header.READ_COUNT);
			headers.add(CSVUtil.Header.RSSI);
			headers.add(CSVUtil.Header.FREQ);
			headers.add(CSVUtil.Header.RF_PHASE);
			headers.add(CSVUtil.Header.DECODED_EPC);
			headers.add(CSVUtil.Header.DECODED_SKU);
			headers.add(CSVUtil.Header.DECODED_SERIAL);
			headers.add(CSVUtil.Header.UTC);
			headers.add(CSVUtil.Header.GPI1_STATE);
			headers.add(CSVUtil.Header.GPI2_STATE);
			headers.add(CSVUtil.Header.GPI3_STATE);
			headers.add(CSVUtil.Header.GPI4_STATE);
			headers.add(CSVUtil.Header.GPI5_STATE);
			headers.add(CSVUtil.Header.GPI6_STATE);
			headers.add(CSVUtil.Header.GPI7_STATE);
			headers.add(CSVUtil.Header.GPI8_STATE);
			
			
			
			// Builds three fixed tags with different arguments and device ids, then 1000 tags that
			// share one EPC, each with its own device id and a random value from 0 to 254.
			try {
				Random r = new Random();
				TagDataX tag = new DefaultTagDataX();	
				TagDataUtil.createTagDataX(tag, HexStringX.getArrayFromHexString("303612341234000000001111"), 1, 1,0,-50,true);
				tag.setDeviceID("device-id".getBytes());
				TEST_TAGS.add(tag);
				TagDataX tag2 = new DefaultTagDataX();	
				TagDataUtil.createTagDataX(tag2, HexStringX.getArrayFromHexString("303612341234000000001112"), 2, 1,0,-55,true);
				tag2.setDeviceID("device-id012345678".getBytes());
				TEST_TAGS.add(tag2);
				TagDataX tag3 = new DefaultTagDataX();	
				TagDataUtil.createTagDataX(tag3, HexStringX.getArrayFromHexString("999912341234000000001113"), 3, 0,0,-57,true);
				tag3.setDeviceID("device-id".getBytes());
				TEST_TAGS.add(tag3);
				
				for(int i=0; i<1000; i++) {
					TagDataX tagx = new DefaultTagDataX();
					TagDataUtil.createTagDataX(tagx, HexStringX.getArrayFromHexString("303612341234000000001111"), 1, 1,0,-50,r.nextInt(255), true);
					tagx.setDeviceID(("device-id"+i).getBytes());
					TEST_TAGS.add(tagx);
				}
				
				// One copy reads the stream to its end, so a fresh stream is built for the second
				// file.
				try(InputStream is = getCSVInputStream(TEST_TAGS, headers)) {
					FileUtil.copyInputStreamToFile(is, new File("/home/testuser/testcsv.csv"));
				}
				File f = new File("/home/testuser/testcsv2.csv");
				try(FileOutputStream fos = new FileOutputStream(f); InputStream is = getCSVInputStream(TEST_TAGS, headers)) {
					FileUtil.inputStreamToOutputStream(is, fos, false);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
