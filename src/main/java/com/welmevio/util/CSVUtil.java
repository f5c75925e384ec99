/*
 * Defines the CSV column vocabulary as the Header enum, together with configurable date and time
 * patterns, GPS column-name strings and the default column selection, and writes two-dimensional
 * arrays to CSV files. At class load, the default column string is read from configuration or
 * taken from STATIC_DEFAULT_COLUMNS, split on commas, and each name is resolved with
 * Header.valueOf into both a set and an ordered list. Static initializers run in textual order, so
 * both collections exist before the static block fills them. getUniqueID hands out increasing ids
 * from one shared counter.
 */
package com.welmevio.util;

import com.welmevio.spec.gps.GPSLocation;
import com.welmevio.util.csv.CSVExporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;

public class CSVUtil
{
	/**
	 * Read once when the class loads; the default is true.
	 */
	public static final boolean USE_UTC_TIME = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.csv.UseUTCTime", true);
	
    /**
     * Header does not override toString, so each column's text is its constant name; for example,
     * Header.ID gives "ID".
     */
    public static enum Header implements CSVExporter.CSVHeader
    {
        ID,
        
        DATE,
        TIME,
        TIME_STAMP,
        UTC,
        TZ,
        
        EVENT_TYPE, 
        EVENT_DETAILS,
        EVENT_DETAILS2,
        EVENT_DETAILS3,
        
        GPI_STATUS, 
        GPI_TRIGGER_LINE,
        GPI_LOW_TO_HIGH,
        GPI_DURATION,
        
        HEX_EPC,
        HEX_NEW_EPC,
        DECODED_EPC, 
        DECODED_SKU,
        DECODED_SERIAL,
        
        DEVICE_ID, 
        ANTENNA_PORT,
        MUX_PORT, 
        MUX_PORT2,
        RF_PHASE, 
        RSSI, 
        FREQ,
        READ_COUNT,

        LOCATION_X, 
        LOCATION_Y, 
        LOCATION_Z, 
        LOCATION_ID, 
        LOCATION_TS,


        DEVICE_IP,
        OPERATION_MODE,

		ROUND,

		GPI1_STATE, 
        GPI2_STATE, 
        GPI3_STATE, 
        GPI4_STATE, 
        GPI5_STATE, 
        GPI6_STATE, 
        GPI7_STATE, 
        GPI8_STATE, 

        GPS_TIME, 
        GPS_NO_SAT,
        GPS_FLAGS,
        GPS_X, 
        GPS_Y, 
        GPS_Z, 
        GPS_LAT,
		GPS_LON,
		GPS_HEIGHT,
		GPS_NORTH,
		GPS_EAST,
		GPS_DOWN,
		
		GPS_DEV_SPS_AL_TIME, 
		GPS_DEV_SPS_AL_X, 
		GPS_DEV_SPS_AL_Y, 
		GPS_DEV_SPS_AL_Z, 
		GPS_DEV_SPS_AL_NO_SAT,
		GPS_DEV_SPS_AL_LAT,
		GPS_DEV_SPS_AL_LON,
		GPS_DEV_SPS_AL_HEIGHT,
		
		GPS_DEV_BSRS_AL_TIME, 
		GPS_DEV_BSRS_AL_X, 
		GPS_DEV_BSRS_AL_Y, 
		GPS_DEV_BSRS_AL_Z, 
		GPS_DEV_BSRS_AL_FLAGS,
		GPS_DEV_BSRS_AL_NO_SAT,
		GPS_DEV_BSRS_AL_LAT,
		GPS_DEV_BSRS_AL_LON,
		GPS_DEV_BSRS_AL_HEIGHT,
		
		GPS_DEV_BASE_RL_TIME, 
		GPS_DEV_BASE_RL_X, 
		GPS_DEV_BASE_RL_Y, 
		GPS_DEV_BASE_RL_Z, 
		GPS_DEV_BASE_RL_FLAGS,
		GPS_DEV_BASE_RL_NO_SAT,
		GPS_DEV_BASE_RL_NORTH,
		GPS_DEV_BASE_RL_EAST,
		GPS_DEV_BASE_RL_DOWN,

		READER_PORT,
		ANTENNA_LOC_X,
		ANTENNA_LOC_Y,
		ANTENNA_LOC_Z,
		POWER,
		SENSITIVITY,
		READ_TIME,
    }
    
    public static final String DATE_FORMAT = 		ConfigurationHelper.getGlobal()	.getStringX("com.welmevio.data.csv.DateFormat", "dd/MM/yyyy");
    /**
     * This reads the same key as DATE_FORMAT, so a configured value applies to both; the two
     * defaults differ only by the trailing zone pattern Z.
     */
    public static final String DATE_FORMAT_WITH_TZ = 		ConfigurationHelper.getGlobal()	.getStringX("com.welmevio.data.csv.DateFormat", "dd/MM/yyyy Z");
    public static final String TIME_FORMAT = 		ConfigurationHelper.getGlobal()	.getStringX("com.welmevio.data.csv.TimeFormat", "HH:mm:ss.SSS");
    public static final String DATETIME_FORMAT = 	ConfigurationHelper.getGlobal()	.getStringX("com.welmevio.data.csv.DateTimeFormat", "yyyy/MM/dd HH:mm:ss.SSS");
    /**
     * This shares its key with DATETIME_FORMAT in the same way. Note that the datetime default
     * puts the year first, while DATE_FORMAT puts the day first.
     */
    public static final String DATETIME_FORMAT_WITH_TZ = 	ConfigurationHelper.getGlobal()	.getStringX("com.welmevio.data.csv.DateTimeFormat", "yyyy/MM/dd HH:mm:ss.SSS Z");
    
    
    /**
     * Each name is "GPS_", then the LocType's string form, "_", and the Header name, so this one
     * ends in "_TIME".
     */
    public static final String GPS_DEV_SPS_AL_TIME = 	"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.TIME;
    public static final String GPS_DEV_SPS_AL_X = 		"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_X;
    public static final String GPS_DEV_SPS_AL_Y = 		"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_Y;
    public static final String GPS_DEV_SPS_AL_Z = 		"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_Z;
    public static final String GPS_DEV_SPS_AL_NO_SAT =  "GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_NO_SAT;
    
    public static final String GPS_DEV_SPS_AL_LAT = 	"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_LAT;
    public static final String GPS_DEV_SPS_AL_LON = 	"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_LON;
    public static final String GPS_DEV_SPS_AL_HEIGHT = 	"GPS_"+GPSLocation.LocType.DEV_SPS_AL+"_"+Header.GPS_HEIGHT;
    
    public static final String GPS_DEV_BSRS_AL_TIME = 	"GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.TIME;
    public static final String GPS_DEV_BSRS_AL_X = 		"GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_X;
    public static final String GPS_DEV_BSRS_AL_Y = 		"GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_Y;
    public static final String GPS_DEV_BSRS_AL_Z = 		"GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_Z;
    public static final String GPS_DEV_BSRS_AL_FLAGS =  "GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_FLAGS;
    public static final String GPS_DEV_BSRS_AL_NO_SAT = "GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_NO_SAT;

    public static final String GPS_DEV_BSRS_AL_LAT = 	"GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_LAT;
    public static final String GPS_DEV_BSRS_AL_LON = 	"GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_LON;
    public static final String GPS_DEV_BSRS_AL_HEIGHT = "GPS_"+GPSLocation.LocType.DEV_BSRS_AL+"_"+Header.GPS_HEIGHT;
    
    public static final String GPS_DEV_BASE_RL_TIME = 	"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.TIME;
    public static final String GPS_DEV_BASE_RL_X = 		"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_X;
    public static final String GPS_DEV_BASE_RL_Y = 		"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_Y;
    public static final String GPS_DEV_BASE_RL_Z = 		"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_Z;
    public static final String GPS_DEV_BASE_RL_FLAGS =  "GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_FLAGS;
    public static final String GPS_DEV_BASE_RL_NO_SAT = "GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_NO_SAT;
    
    /**
     * The single-letter suffixes stand for Header.GPS_NORTH, GPS_EAST and GPS_DOWN.
     */
    public static final String GPS_DEV_BASE_RL_N = 		"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_NORTH;
    public static final String GPS_DEV_BASE_RL_E = 		"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_EAST;
    public static final String GPS_DEV_BASE_RL_D = 		"GPS_"+GPSLocation.LocType.DEV_BASE_RL+"_"+Header.GPS_DOWN;
    
    public static final String UTC = "UTC";

    /**
     * Joins 24 column names with commas and no spaces, starting "ID,EVENT_TYPE,EVENT_DETAILS,...";
     * this order becomes the order of STATIC_CSV_DEF_COLUMNS_LIST when nothing is configured.
     */
    public static final String STATIC_DEFAULT_COLUMNS = Header.ID.toString() + "," +
    										Header.EVENT_TYPE.toString() + "," +
    										Header.EVENT_DETAILS.toString() + "," +
    										Header.GPI_TRIGGER_LINE.toString() + "," +
    										Header.GPI_LOW_TO_HIGH.toString() + "," +
                                            Header.HEX_EPC.toString() + "," +
                                            Header.DECODED_SKU.toString() + "," +
                                            Header.DECODED_SERIAL.toString() + "," +
                                            Header.DEVICE_ID.toString() + "," +
                                            Header.DEVICE_IP.toString() + "," +
                                            Header.ANTENNA_PORT.toString() + "," +
                                            Header.MUX_PORT.toString() + "," +
                                            Header.MUX_PORT2.toString() + "," +
                                            Header.LOCATION_ID.toString() + "," +
                                            Header.LOCATION_X.toString() + "," +
                                            Header.LOCATION_Y.toString() + "," +
                                            Header.LOCATION_Z.toString() + "," +
                                            Header.LOCATION_TS.toString() + "," +
                                            Header.OPERATION_MODE.toString() + "," +
                                            Header.RSSI.toString() + "," +
                                            Header.RF_PHASE.toString() + "," +
                                            Header.FREQ.toString() + "," +
                                            Header.READ_COUNT.toString() + "," +
                                            Header.UTC.toString();

    /**
     * Each entry must match a Header constant name exactly, because Enum.valueOf is
     * case-sensitive.
     */
    public static final List<String> DEFAULT_COLUMNS =  StringUtil.toList(ConfigurationHelper
    														.getGlobal().getStringX("com.welmevio.data.csv.DefaultColumns", 
    																STATIC_DEFAULT_COLUMNS), ",");
    
    /**
     * The EnumSet serves membership tests and iterates in declaration order. The list keeps the
     * configured order and any duplicates.
     */
    public static final Set<Header> STATIC_CSV_DEF_COLUMNS = EnumSet.noneOf(Header.class);
    public static final List<Header> STATIC_CSV_DEF_COLUMNS_LIST = new ArrayList<Header>();
	
    /**
     * An unknown name makes valueOf throw IllegalArgumentException, which surfaces as
     * ExceptionInInitializerError the first time the class is used. A duplicate name appears once
     * in the set but twice in the list.
     */
    static
    {
    	for(String col :  DEFAULT_COLUMNS)
    	{
			STATIC_CSV_DEF_COLUMNS.add(Header.valueOf(col));
			STATIC_CSV_DEF_COLUMNS_LIST.add(Header.valueOf(col));
    	}
    }
    
    
    /**
     * The file is opened, and therefore created or truncated, before any row is read. The column
     * count comes from row 0, so an empty array throws ArrayIndexOutOfBoundsException, shorter
     * later rows throw as well, and longer rows are cut to row 0's width. Every cell must be
     * non-null.
     */
    public static void toCSV(Object[][] data, File f) throws IOException
    {
        if (data == null || f == null)
            throw new IllegalArgumentException();
        
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        try
        {
        
        
        int m = data[0].length;
        int n = data.length;
        for(int i = 0; i < n; i++)
        {
            for(int j = 0; j < m; j++)
            {
                // Cells are written as their toString bytes in the platform default charset, with
                // no quoting, so a comma inside a value splits it into two columns.
                bos.write(data[i][j].toString().getBytes());
                // A comma goes between cells but not after the last one; for example, {a, b, c}
                // becomes "a,b,c" followed by the line separator.
                if(j < m - 1)
                {
                    bos.write(',');
                }
            }
            
            bos.write(System.getProperty("line.separator").getBytes());
        }
        
            bos.flush();
        }
        finally
        {
            // Closing runs even when a write throws, so the file handle is always released.
            bos.close();
        }

    }
    

    /**
     * getAndIncrement returns the previous value, so the first id is 0, then 1, and so on; the
     * update is atomic, so concurrent callers get distinct ids.
     */
    public static AtomicLong uniqueID = new AtomicLong();
    
    public static long getUniqueID()
    {
    	return uniqueID.getAndIncrement();
    }
    
    
}
