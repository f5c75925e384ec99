/*
 * Builds the LLRP messages that configure and drive an RFID reader, and reads values back from its
 * capabilities responses and event notifications. The configuration builders put antenna, GPO,
 * keepalive and report settings into SET_READER_CONFIG messages, mostly through getConfigMessage.
 * The ROSpec and AccessSpec builders wrap an ID in the matching command. In LLRP order, a ROSpec
 * from getROSpecMessage is added disabled, then enabled and started, and later stopped, disabled
 * or deleted. The capability readers take a GET_READER_CAPABILITIES_RESPONSE, and the firmware
 * version they return can feed getImpinjCustomTagData, whose customs go to configReports. Of the
 * methods here, only ImpinjExtensionsMsg talks to the reader; the rest just build or read message
 * objects, and no state is kept apart from the logger and a constant reset bit.
 */
package com.welmevio.reader.util;

import com.welmevio.framework.spec.Param;
import com.welmevio.spec.filter.SelectTagFilter;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

import org.llrp.ltk.generated.custom.enumerations.ImpinjFixedFrequencyMode;
import org.llrp.ltk.generated.custom.enumerations.ImpinjInventorySearchType;
import org.llrp.ltk.generated.custom.enumerations.ImpinjRFDopplerFrequencyMode;
import org.llrp.ltk.generated.custom.enumerations.ImpinjRFPhaseAngleMode;
import org.llrp.ltk.generated.custom.messages.IMPINJ_ENABLE_EXTENSIONS;
import org.llrp.ltk.generated.custom.messages.IMPINJ_ENABLE_EXTENSIONS_RESPONSE;
import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.generated.custom.parameters.ImpinjEnableRFDopplerFrequency;
import org.llrp.ltk.generated.custom.parameters.ImpinjEnableRFPhaseAngle;
import org.llrp.ltk.generated.custom.parameters.ImpinjFixedFrequencyList;
import org.llrp.ltk.generated.custom.parameters.ImpinjInventorySearchMode;
import org.llrp.ltk.generated.custom.parameters.ImpinjTagReportContentSelector;
import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.C1G2TruncateAction;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.enumerations.KeepaliveTriggerType;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.interfaces.AirProtocolInventoryCommandSettings;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.DELETE_ACCESSSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.DISABLE_ACCESSSPEC;
import org.llrp.ltk.generated.messages.DISABLE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_ACCESSSPEC;
import org.llrp.ltk.generated.messages.ENABLE_EVENTS_AND_REPORTS;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.AntennaConfiguration;
import org.llrp.ltk.generated.parameters.C1G2Filter;
import org.llrp.ltk.generated.parameters.C1G2InventoryCommand;
import org.llrp.ltk.generated.parameters.C1G2RFControl;
import org.llrp.ltk.generated.parameters.C1G2SingulationControl;
import org.llrp.ltk.generated.parameters.C1G2TagInventoryMask;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.KeepaliveSpec;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.net.LLRPConnector;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BitArray_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.TwoBitField;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

public class LLRPUtil {
	/**
	 * Used only by ImpinjExtensionsMsg, to log a failed extension enable before it throws.
	 */
	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.llrp");
	
	/**
	 * Holds 0, so SET_READER_CONFIG messages built with it keep the reader's current configuration
	 * and change only the fields they set; resetGPOs replaces it with 1.
	 */
	private static final Bit FACTORY_RESET = new Bit(0);
	
	/**
	 * Null lists leave their fields unset, so this one builder serves antenna-only, GPO-only
	 * (configGPO, resetGPOs) and combined messages; callers attach a keepalive spec afterwards
	 * when they need one.
	 */
	public static SET_READER_CONFIG getConfigMessage(List<AntennaConfiguration> antenas,List<GPOWriteData> gpos) {
		SET_READER_CONFIG message = new SET_READER_CONFIG();
		message.setResetToFactoryDefault(FACTORY_RESET);
		
		if (antenas != null) {
			message.setAntennaConfigurationList(antenas);
		}
		
		if (gpos != null) {
			message.setGPOWriteDataList(gpos);
		}
		return message;
	}
	
	/**
	 * Expects a non-null antennas array, turning each int into an UnsignedShort antenna ID in the
	 * same order. With duration 5000 both the ROSpec and the AISpec get Duration triggers of 5000,
	 * in the milliseconds LLRP uses, so the run ends after five seconds. With zero or a negative
	 * duration both get Null triggers and the spec runs until STOP_ROSPEC.
	 */
	public static ADD_ROSPEC getROSpecMessage(int rospecId,int[] antennas,long duration) {
		ADD_ROSPEC message = new ADD_ROSPEC();
		
		ROSpec spec = new ROSpec();
	    spec.setPriority(new UnsignedByte(0));
	    // Created Disabled, so the reader needs enableROSpec with this same ID before startROSpec
	    // can run it.
	    spec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
	    spec.setROSpecID(new UnsignedInteger(rospecId));

	    ROBoundarySpec boundary = new ROBoundarySpec();

	    // set start trigger
	    ROSpecStartTrigger start = new ROSpecStartTrigger();
	    // A Null start trigger means the ROSpec starts only on an explicit START_ROSPEC, never on
	    // its own.
	    start.setROSpecStartTriggerType(new ROSpecStartTriggerType(
	        ROSpecStartTriggerType.Null));

	    // set stop trigger
	    ROSpecStopTrigger stop = new ROSpecStopTrigger();
	    if (duration > 0) {
	    	stop.setROSpecStopTriggerType(new ROSpecStopTriggerType(
	        		ROSpecStopTriggerType.Duration));
	    	stop.setDurationTriggerValue(new UnsignedInteger(duration));
	    }
	    else {
		    stop.setROSpecStopTriggerType(new ROSpecStopTriggerType(
		        ROSpecStopTriggerType.Null));
		    stop.setDurationTriggerValue(new UnsignedInteger(0));
	    }
	    
	    boundary.setROSpecStartTrigger(start);
	    boundary.setROSpecStopTrigger(stop);
	    spec.setROBoundarySpec(boundary);

	    // Add an AI spec
	    AISpec aiSpec = new AISpec();

	    // antennas to read on
	    UnsignedShortArray antennasArray = new UnsignedShortArray(0);
	    for (int i=0;i<antennas.length;i++) {
	    	antennasArray.add(new UnsignedShort(antennas[i]));
	    }                                                              
	    aiSpec.setAntennaIDs(antennasArray);

	    // set the stopping condition
	    AISpecStopTrigger aiStop = new AISpecStopTrigger();
	    // The AISpec stop mirrors the ROSpec stop so that the single AISpec ends at the same time
	    // as the ROSpec that holds it.
	    if (duration > 0) {
	    	aiStop.setAISpecStopTriggerType(new AISpecStopTriggerType(
	        		AISpecStopTriggerType.Duration));
	    	aiStop.setDurationTrigger(new UnsignedInteger(duration));
	    }
	    else {
	    	aiStop.setAISpecStopTriggerType(new AISpecStopTriggerType(
	    			AISpecStopTriggerType.Null));
	    	aiStop.setDurationTrigger(new UnsignedInteger(0));
	    }
	    aiSpec.setAISpecStopTrigger(aiStop);

	    // Create a single inventory parameter spec for the C1G2
	    // link layer
	    InventoryParameterSpec invSpec = new InventoryParameterSpec();
	    // The only inventory parameter spec gets the fixed ID 2; tag reports do not carry it,
	    // because configReports turns that field off.
	    invSpec.setInventoryParameterSpecID(new UnsignedShort(2));
	    invSpec.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
	    aiSpec.addToInventoryParameterSpecList(invSpec);

	    // Attach the AI Spec to the ROSpec
	    spec.addToSpecParameterList(aiSpec);
	    message.setROSpec(spec);
		
		return message;
	}
	
	/**
	 * Builds one SET_READER_CONFIG that resets the reader to factory defaults, writes the GPO
	 * reset values ROSpecUtil builds for numPorts ports, and sets a periodic keepalive.
	 */
	public static LLRPMessage resetGPOs(int numPorts) {
		List<GPOWriteData> gpos = ROSpecUtil.getGPOWriteDataListReset(numPorts);
		SET_READER_CONFIG configMessageReset = getConfigMessage(null,gpos);
		// Set after getConfigMessage because that builder always writes FACTORY_RESET, which is 0.
		configMessageReset.setResetToFactoryDefault(new Bit(1));
		
		KeepaliveSpec keepaliveSpec = new KeepaliveSpec();
        keepaliveSpec.setKeepaliveTriggerType(new KeepaliveTriggerType(
                KeepaliveTriggerType.Periodic));
        // LLRP reads the periodic keepalive value in milliseconds.
        keepaliveSpec.setPeriodicTriggerValue(new UnsignedInteger(20));
        configMessageReset.setKeepaliveSpec(keepaliveSpec);
		
		return configMessageReset;
	}
	
	/**
	 * The message has no fields to fill, so a new instance is sent as it is.
	 */
	public static ENABLE_EVENTS_AND_REPORTS enableReportEvents() {
		return new ENABLE_EVENTS_AND_REPORTS();
	}
	
	/**
	 * Passes null customs, so the report spec gets no vendor custom parameters.
	 */
	public static LLRPMessage configReports(boolean autonomnous,boolean keepAlive,int keepAliveTime) {
		return configReports(null,autonomnous,keepAlive,keepAliveTime);
	}
	
	/**
	 * Builds a SET_READER_CONFIG carrying the report spec, plus a periodic keepalive of
	 * keepAliveTime milliseconds when keepAlive is true. Without keepAlive the reader's keepalive
	 * setting stays as it is, since the reset bit is 0.
	 */
	public static LLRPMessage configReports(List<Custom> customs,boolean autonomous,boolean keepAlive,int keepAliveTime) {
		SET_READER_CONFIG msg = new SET_READER_CONFIG();
		msg.setResetToFactoryDefault(FACTORY_RESET);
		
		if (keepAlive) {
			KeepaliveSpec keepaliveSpec = new KeepaliveSpec();
			keepaliveSpec.setKeepaliveTriggerType(new KeepaliveTriggerType(
					KeepaliveTriggerType.Periodic));
			keepaliveSpec.setPeriodicTriggerValue(new UnsignedInteger(keepAliveTime));
			msg.setKeepaliveSpec(keepaliveSpec);
		}
		
		// We want to create an ROReport spec that is based upon the tags processed
        // by an ROSpec. The N=1 means that we process every tag.
        ROReportSpec reportSpec = new ROReportSpec();
        reportSpec.setROReportTrigger(new ROReportTriggerType(
                ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        // Under the Upon_N_Tags_Or_End_Of_ROSpec trigger, autonomous mode (N=1) sends one report
        // per tag as it is seen. N=0 holds all tags until the ROSpec ends, so a 5000 ms ROSpec
        // then yields a single report at the end.
        if (autonomous) {
        	reportSpec.setN(new UnsignedShort(1));
        }
        else {
        	reportSpec.setN(new UnsignedShort(0));
        }
        
        // We want the report to contain the tag ID (EPC as TV) and the identity of
        // the antenna that saw the tag as well as the first (and last) time that
        // an ROSpec saw the tag.
        TagReportContentSelector reportContent = new TagReportContentSelector();
        reportContent.setEnableAntennaID(new Bit(1));
        reportContent.setEnableFirstSeenTimestamp(new Bit(1));
        reportContent.setEnableLastSeenTimestamp(new Bit(1));
        // Peak RSSI and the tag seen count are also turned on. The disabled fields (ROSpec ID,
        // spec index, inventory parameter spec ID, channel index, AccessSpec ID) are left out of
        // every tag report, so report handlers cannot read them.
        reportContent.setEnablePeakRSSI(new Bit(1));
        reportContent.setEnableROSpecID(new Bit(0));
        reportContent.setEnableSpecIndex(new Bit(0));
        reportContent.setEnableInventoryParameterSpecID(new Bit(0));
        reportContent.setEnableChannelIndex(new Bit(0));
        reportContent.setEnableTagSeenCount(new Bit(1));
        reportContent.setEnableAccessSpecID(new Bit(0));
        
        //add customs
        if (customs != null && customs.size()>0) {
	        for(Custom c: customs) {
	        	reportSpec.addToCustomList(c);
	        }
        }
        
        reportSpec.setTagReportContentSelector(reportContent);
                
        // And finally add the ROReportSpec to the SET_READER_CONFIG message
        msg.setROReportSpec(reportSpec);
		
		return msg;
	}
	
	/**
	 * This and the ROSpec builders below it only wrap the ID in an UnsignedInteger. The ID must
	 * match the one given to getROSpecMessage, and LLRP expects enable before start.
	 */
	public static LLRPMessage stopROSpec(int rospecId) {
		STOP_ROSPEC msg = new STOP_ROSPEC();
		msg.setROSpecID(new UnsignedInteger(rospecId));

		return msg;
	}
	
	public static LLRPMessage enableROSpec(int rospecId) {
		ENABLE_ROSPEC msg = new ENABLE_ROSPEC();
		msg.setROSpecID(new UnsignedInteger(rospecId));

		return msg;
	}
	
	public static LLRPMessage disableROSpec(int rospecId) {
		DISABLE_ROSPEC msg = new DISABLE_ROSPEC();
		msg.setROSpecID(new UnsignedInteger(rospecId));

		return msg;
	}
	public static LLRPMessage deleteROSpec(int rospecId) {
		DELETE_ROSPEC msg = new DELETE_ROSPEC();
		msg.setROSpecID(new UnsignedInteger(rospecId));

		return msg;
	}
	public static LLRPMessage startROSpec(int rospecId) {
		START_ROSPEC msg = new START_ROSPEC();
		msg.setROSpecID(new UnsignedInteger(rospecId));

		return msg;
	}
	
	/**
	 * The AccessSpec builders likewise only wrap an ID that the reader must already know.
	 */
	public static LLRPMessage enableAccessSpec(int accessId) {
		ENABLE_ACCESSSPEC msg = new ENABLE_ACCESSSPEC();
		msg.setAccessSpecID(new UnsignedInteger(accessId));

		return msg;
	}
	
	public static LLRPMessage disableAccessSpec(int accessId) {
		DISABLE_ACCESSSPEC msg = new DISABLE_ACCESSSPEC();
		msg.setAccessSpecID(new UnsignedInteger(accessId));

		return msg;
	}
	
	public static LLRPMessage deleteAccessSpec(int accessId) {
		DELETE_ACCESSSPEC msg = new DELETE_ACCESSSPEC();
		msg.setAccessSpecID(new UnsignedInteger(accessId));

		return msg;
	}

	/**
	 * For each reader port it builds one AntennaConfiguration and attaches a Gen2 inventory
	 * command. The command may carry a select filter, singulation settings with an Impinj search
	 * mode, a fixed channel list and RF control, all taken from params and parameters. It then
	 * adds GPO data for the mux and an optional periodic keepalive to the same SET_READER_CONFIG.
	 */
	public static LLRPMessage configAntennaAndGPO(int[] readerPort,int muxPort,
			int powerIndex,int sensititivityIndex,int gpio,
			EpcGen2Configuration params, Map<Param,Object> parameters,boolean keepAlive,int keepAliveTime) {
		
		
		// ROSpecUtil builds one configuration per entry of readerPort, using the given power and
		// sensitivity indices.
		List<AntennaConfiguration> antenas = ROSpecUtil.getAntennaConfigurationList(readerPort,
				powerIndex,sensititivityIndex);
		
		//array per antenna as C1G2 params are per antenna
		for (AntennaConfiguration ac:antenas) {
			
			// A fresh command for each antenna, so the filter and custom lists added in this pass
			// are not shared with other antennas.
			C1G2InventoryCommand invCmd = new C1G2InventoryCommand();
			// State-unaware, so the select filter asserts or deasserts matching tags rather than
			// changing Gen2 inventory flags.
			invCmd.setTagInventoryStateAware(new Bit(0));
			
			// The map value must be an EpcGen2.Select or the cast throws ClassCastException; with
			// no entry the command carries no filter.
			if (parameters.get(ReaderParam.GEN2_FILTER) != null) {
				EpcGen2.Select f = (EpcGen2.Select)parameters.get(ReaderParam.GEN2_FILTER);
				if (f != null) {
					C1G2Filter c1G2Filter = toLLRPC1G2Filter(f);
					invCmd.addToC1G2FilterList(c1G2Filter);
				}
			}
			
			C1G2SingulationControl c1g2SingCtrl = new C1G2SingulationControl();
			// Singulation settings go out only when a configuration is given and marked active;
			// otherwise the command has no singulation control and the reader keeps its own.
			if (params != null && params.singulation != null && params.singulation.active) {
	        	c1g2SingCtrl.setTagPopulation(new UnsignedShort(params.singulation.tagPopulation));
	        	c1g2SingCtrl.setTagTransitTime(new UnsignedInteger(params.singulation.tagTransitTime));
	        	c1g2SingCtrl.setSession(toLLRPSession(params.singulation.session));
	        	
	        	//add target of inventory
	        	EpcGen2.TARGET target = params.singulation.target;
	        	// A (single target), AB (dual target) and SINGLE_WITH_SUPRESSION map to the Impinj
	        	// search types; the mode is added as a custom parameter on the command.
	        	if (target != null) {
	        		ImpinjInventorySearchMode mode = new ImpinjInventorySearchMode();
	        		if (EpcGen2.TARGET.A.equals(target)) {
	        			mode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Single_Target));
	        		}
	        		else if (EpcGen2.TARGET.AB.equals(target)) {
	        			mode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Dual_Target));
	        		}
	        		else if (EpcGen2.TARGET.SINGLE_WITH_SUPRESSION.equals(target)) {
	        			mode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Single_Target_With_Suppression));
	        		}
	        		invCmd.addToCustomList(mode);
	        	}
	        	
	        	invCmd.setC1G2SingulationControl(c1g2SingCtrl);
			}
			
			//channel frequencies
			if (params != null && params.channelIndex != null && params.channelIndex.length>0) {
				ImpinjFixedFrequencyMode ffm = new ImpinjFixedFrequencyMode(2);
				ImpinjFixedFrequencyList channelList = new ImpinjFixedFrequencyList();
				channelList.setFixedFrequencyMode(ffm);
				UnsignedShortArray list = new UnsignedShortArray();
				// Indices are copied in order; for example {1, 5} becomes the channel list [1, 5].
				for (int i=0;i<params.channelIndex.length;i++) {
					list.add(new UnsignedShort(params.channelIndex[i]));
				}
				channelList.setChannelList(list);
				invCmd.addToCustomList(channelList);
				
			}
			
			if (params != null && params.rfControl.active) {
				invCmd.setC1G2RFControl(LLRPUtil.toLLRPC1G2RFControl(params.rfControl));
			}
			
			// LLRP takes a list of air protocol settings per antenna; here it always holds just
			// this one Gen2 command.
			List<AirProtocolInventoryCommandSettings> airProtocolInventoryCommandSettingsList = new ArrayList<>();
			airProtocolInventoryCommandSettingsList.add(invCmd);	
			
			ac.setAirProtocolInventoryCommandSettingsList(airProtocolInventoryCommandSettingsList);
		}
		
		//set gpo
		List<GPOWriteData> gpos = null;
		// A muxPort of -1 means no mux, so gpos stays null and getConfigMessage leaves the GPO
		// list out.
		if (muxPort != -1) {
			gpos = ROSpecUtil.getGPOWriteDataList(muxPort,gpio);	
		}

		SET_READER_CONFIG configMessage = getConfigMessage(antenas,gpos);
		
		// config keep alive if requested
		if (keepAlive) {
			KeepaliveSpec keepaliveSpec = new KeepaliveSpec();
			keepaliveSpec
					.setKeepaliveTriggerType(new KeepaliveTriggerType(
							KeepaliveTriggerType.Periodic));
			keepaliveSpec.setPeriodicTriggerValue(new UnsignedInteger(
					keepAliveTime));
			configMessage.setKeepaliveSpec(keepaliveSpec);
		}
		return configMessage;
	}	

	/**
	 * ROSpecUtil turns the flags into GPO write data; the message carries no antennas and no
	 * keepalive.
	 */
	public static LLRPMessage configGPO(boolean[] gpio) {
		List<GPOWriteData> gpos = ROSpecUtil.getGPOWriteDataList(gpio);	
		return getConfigMessage(null,gpos);
	}
	
	/**
	 * Drives a single GPO line high or low, with no antennas and no keepalive.
	 */
	public static LLRPMessage configGPO(int line, boolean high) {
		List<GPOWriteData> gpos = ROSpecUtil.getGPOWriteDataList(line,high);	
		return getConfigMessage(null,gpos);
	}
	
	/**
	 * Writes the GPO data for the mux and also sets a Null keepalive trigger with value 0, which
	 * turns reader keepalives off.
	 */
	public static LLRPMessage configGPO(int muxPort, int gpio) {
		List<GPOWriteData> gpos = ROSpecUtil.getGPOWriteDataList(muxPort,gpio);	
		SET_READER_CONFIG configMessage = getConfigMessage(null,gpos);

		KeepaliveSpec keepAlive = new KeepaliveSpec();
		keepAlive.setKeepaliveTriggerType(new KeepaliveTriggerType(KeepaliveTriggerType.Null));
		keepAlive.setPeriodicTriggerValue(new UnsignedInteger(0));
		configMessage.setKeepaliveSpec(keepAlive);
		
		return configMessage;
	}
	
    /**
     * Writes defaults for all four keys first, then overrides each one that epcGen2 holds. Since
     * it checks containsKey, a key that is present goes through the mapping even if ObjectHelper
     * has to fall back to its default.
     */
    public static void loadParameters(Map<String, Object> parameters,Map<String, Object> epcGen2) {
	   	//define default parameters from constants
	    parameters.put("ReaderMode", LLRPConstants.Defaults.READER_MODE.getValue());
	    parameters.put("session", LLRPConstants.Defaults.SESSION.getValue());
    	parameters.put("tagPopulation", LLRPConstants.Defaults.TAG_POPULATION);
    	parameters.put("tagTransitTime", LLRPConstants.Defaults.TAG_TRANSIT_TIME);
	    
	    if (epcGen2 != null) {
	    	// ReaderMode codes 0 to 4, 1000 and 1001 map to named modes. Any other value,
	    	// including the -1 passed as the fallback, becomes DRM_M4; for example 1000 gives
	    	// AUTO_DRM and 7 gives DRM_M4.
	    	if ( epcGen2.containsKey("ReaderMode")) {
	    		int i = ObjectHelper.getInt("ReaderMode",epcGen2,-1);
	    		
				switch (i) {
					case 0:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.HIGH_SPEED.getValue());
						break;
					case 1:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.HYBRID.getValue());
						break;
					case 2:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.DRM_M4.getValue());
						break;
					case 3:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.DRM_M8.getValue());
						break;
					case 4:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.MAX_MILLER.getValue());
						break;
					case 1000:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.AUTO_DRM.getValue());
						break;
					case 1001:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.AUTO_SINGLE.getValue());
						break;
					default:
						parameters.put("ReaderMode",LLRPConstants.ReaderMode.DRM_M4.getValue());
				}
	    	}
	    	if ( epcGen2.containsKey("session")) {
	    		// Sessions 0 to 3 map directly; any other value, including the -1 fallback,
	    		// becomes SESSION_0.
	    		int i = ObjectHelper.getInt("session",epcGen2,-1);
				switch (i) {
					case 0:
	    				parameters.put("session",LLRPConstants.Session.SESSION_0.getValue());
	    				break;
					case 1:
	    				parameters.put("session",LLRPConstants.Session.SESSION_1.getValue());
	    				break;
					case 2:
	    				parameters.put("session",LLRPConstants.Session.SESSION_2.getValue());
	    				break;
					case 3:
	    				parameters.put("session",LLRPConstants.Session.SESSION_3.getValue());
	    				break;
					default:
	    				parameters.put("session",LLRPConstants.Session.SESSION_0.getValue());
				}
	    	}
		    if ( epcGen2.containsKey("tagPopulation")) {
		    	// Wrapped as LLRP unsigned types here, with 0 as the fallback, so later code can
		    	// use them without converting.
		    	parameters.put("tagPopulation", new UnsignedShort(ObjectHelper.getInt("tagPopulation",epcGen2,0)));
		    }
		    if ( epcGen2.containsKey("tagTransitTime")) {
		    	parameters.put("tagTransitTime", new UnsignedInteger(ObjectHelper.getInt("tagTransitTime",epcGen2,0)));
		    }
	    }
	}

	/**
	 * Sends IMPINJ_ENABLE_EXTENSIONS and waits up to 10000 ms for the reply. The reply must be a
	 * CUSTOM_MESSAGE or the cast throws. Any status other than M_Success is logged and thrown as
	 * an Exception, so callers should do this before sending the Impinj custom parameters built in
	 * this class.
	 */
	public static void ImpinjExtensionsMsg(LLRPConnector reader, int timeout) throws Exception {
		IMPINJ_ENABLE_EXTENSIONS msg = new IMPINJ_ENABLE_EXTENSIONS();
		IMPINJ_ENABLE_EXTENSIONS_RESPONSE r = new IMPINJ_ENABLE_EXTENSIONS_RESPONSE((CUSTOM_MESSAGE)reader.transact(msg,10000L));
		StatusCode status = r.getLLRPStatus().getStatusCode();
		if (!status.equals(new StatusCode("M_Success"))) {
			log.error("Error enabling Impinj custom extensions.");
			throw new Exception("");
		}
	}
	
	/**
	 * Always returns a one-element list holding an Impinj report content selector. Versions
	 * starting with "4.6" turn on RF phase angle, and "4.8" turns on both phase angle and Doppler
	 * frequency (for example "4.8.1"). Any other version gets a selector with neither set.
	 * firmwareVersion must not be null, so check the result of getFirmwareVersion first.
	 */
	public static List<Custom> getImpinjCustomTagData(String firmwareVersion) {
		ImpinjTagReportContentSelector custom = new ImpinjTagReportContentSelector();
		
		
		if (firmwareVersion.startsWith("4.6") || firmwareVersion.startsWith("4.8")) {
			ImpinjEnableRFPhaseAngle angle = new ImpinjEnableRFPhaseAngle();
			angle.setRFPhaseAngleMode(new ImpinjRFPhaseAngleMode(ImpinjRFPhaseAngleMode.Enabled));
			custom.setImpinjEnableRFPhaseAngle(angle);
			
			if (firmwareVersion.startsWith("4.8")) {
				ImpinjEnableRFDopplerFrequency doppler = new ImpinjEnableRFDopplerFrequency();
				doppler.setRFDopplerFrequencyMode(new ImpinjRFDopplerFrequencyMode(ImpinjRFDopplerFrequencyMode.Enabled));
				custom.setImpinjEnableRFDopplerFrequency(doppler);
			}
		}
		List<Custom> l = new ArrayList<Custom>();
		l.add(custom);
		return l;
	}	
	
	/**
	 * Only builds the request, using default requested-data settings; the caller sends it and
	 * passes the response to the readers below.
	 */
	public static GET_READER_CAPABILITIES getReaderCapabilities(LLRPConnector connector,int timeout) throws Exception {
		GET_READER_CAPABILITIES cap = new GET_READER_CAPABILITIES();
		GetReaderCapabilitiesRequestedData requestedData = new GetReaderCapabilitiesRequestedData();
		cap.setRequestedData(requestedData);
		return cap;
	}

	/**
	 * LLRP reports the manufacturer as a number (an IANA enterprise number), which is compared
	 * with each Manufacturer constant. The first match wins, and UNKNOWN is returned when none
	 * matches.
	 */
	public static LLRPConstants.Manufacturer getManufacturer(GET_READER_CAPABILITIES_RESPONSE capabilities) throws Exception {
		LLRPConstants.Manufacturer man = LLRPConstants.Manufacturer.UNKNOWN;
		
		UnsignedInteger id = capabilities.getGeneralDeviceCapabilities().getDeviceManufacturerName();
		for (LLRPConstants.Manufacturer m:LLRPConstants.Manufacturer.values()) {
			if (m.getValue().equals(id)) {
				man = m;
				break;
			}
		}
		return man;
	}

	/**
	 * Returns null when the reader gives no firmware version.
	 */
	public static String getFirmwareVersion(GET_READER_CAPABILITIES_RESPONSE capabilities) throws Exception {
		UTF8String_UTF_8 id = capabilities.getGeneralDeviceCapabilities().getReaderFirmwareVersion();
		if (id != null) {
			return id.toString();
		}
		else {
			return null;
		}
	}

	/**
	 * Returns 0 when the response gives no AccessSpec limit, so callers cannot tell that apart
	 * from a limit of zero.
	 */
	public static int getAccessSpecs(GET_READER_CAPABILITIES_RESPONSE capabilities) throws Exception {
		UnsignedInteger id = capabilities.getLLRPCapabilities().getMaxNumAccessSpecs();
		if (id != null) {
			return id.toInteger();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Returns 0 when the response gives no ROSpec limit, in the same way as getAccessSpecs.
	 */
	public static int getROSpecs(GET_READER_CAPABILITIES_RESPONSE capabilities) {
		UnsignedInteger id = capabilities.getLLRPCapabilities().getMaxNumROSpecs();
		if (id != null) {
			return id.toInteger();
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * The mode index comes from the encoding's value and the Tari from the tari's value.
	 * configAntennaAndGPO calls this only when the RF control is active.
	 */
	public static C1G2RFControl toLLRPC1G2RFControl(EpcGen2Configuration.RFControl control) {
		C1G2RFControl c1G2RFControl = new C1G2RFControl();
		c1G2RFControl.setModeIndex(new UnsignedShort(control.encoding.getValue()));
	    c1G2RFControl.setTari(new UnsignedShort(control.tari.getValue()));
		
		return c1G2RFControl;
	}
	
	/**
	 * S0 becomes 00, S1 01 and S2 10, and anything else, including S3 and null, becomes 11.
	 */
	public static TwoBitField toLLRPSession(EpcGen2.SESSION session) {
		TwoBitField tbf = null;
		
		if (EpcGen2.SESSION.S0.equals(session)) {
			tbf = new TwoBitField(new Bit[]{new Bit(0), new Bit(0)});
		}
		else if (EpcGen2.SESSION.S1.equals(session)) {
			tbf = new TwoBitField(new Bit[]{new Bit(0), new Bit(1)});
		}
		else if (EpcGen2.SESSION.S2.equals(session)) {
			tbf = new TwoBitField(new Bit[]{new Bit(1), new Bit(0)});
		}
		else {
			tbf = new TwoBitField(new Bit[]{new Bit(1), new Bit(1)});
		}
		
		return tbf;
	}
	
	/**
	 * Turns either kind of select filter into an LLRP C1G2Filter, setting the bank, bit pointer,
	 * bit mask and truncate action. Any other Select type gives a filter with no mask.
	 */
	public static C1G2Filter toLLRPC1G2Filter(EpcGen2.Select select) {
		C1G2Filter c1G2Filter = new C1G2Filter();
		if (select instanceof EpcGen2Configuration.Filter) {
			EpcGen2Configuration.Filter filter = (EpcGen2Configuration.Filter)select;
			// With a null bank the filter goes back with no mask and no truncate action set.
			if (filter.bank != null) {
				C1G2TagInventoryMask c1G2TagInventoryMask = new C1G2TagInventoryMask();
				// EPC maps to bank 01, TID to 10 and USER to 11; any other bank, such as reserved
				// memory, throws IllegalArgumentException.
				if (EpcGen2.BANK.EPC.equals(filter.bank)) {
					c1G2TagInventoryMask.setMB(new TwoBitField(new Bit[] { new Bit(0), new Bit(1) }));
				} 
				else if (EpcGen2.BANK.TID.equals(filter.bank)) {
					c1G2TagInventoryMask.setMB(new TwoBitField(new Bit[] { new Bit(1), new Bit(0) }));
				} 
				else if (EpcGen2.BANK.USER.equals(filter.bank)) {
					c1G2TagInventoryMask.setMB(new TwoBitField(new Bit[] { new Bit(1), new Bit(1) }));
				} 
				else {
					throw new IllegalArgumentException("WRONG_BANK: " + filter.bank);
				}
				//bank, pointer and match mask (in bits, pointer in bits as well)
				c1G2TagInventoryMask.setPointer(new UnsignedShort(filter.pointer));
	
				// Bits are taken most significant first from each mask byte. For the byte
				// 0b10100000, i=0 shifts by 7 and gives 1, i=1 shifts by 6 and gives 0, and i=2
				// gives 1. The mask must hold at least maskLength/8 bytes, rounded up, or indexing
				// fails.
				Bit[] bb = new Bit[filter.maskLength];
				for (int i = 0; i < bb.length; i++) {
					bb[i] = new Bit(filter.mask[i / 8] >> MathUtil.modulus(7- i, 8) & 1);
	
				}
				c1G2TagInventoryMask.setTagMask(new BitArray_HEX(bb));
				c1G2Filter.setC1G2TagInventoryMask(c1G2TagInventoryMask);
	
				//truncate
				if (filter.truncate != null && !EpcGen2.TRUNCATE_ACTION.UNSPECIFIED.equals(filter.truncate)) {
					if (EpcGen2.TRUNCATE_ACTION.TRUNCATE.equals(filter.truncate)) {
						c1G2Filter.setT(new C1G2TruncateAction(C1G2TruncateAction.Truncate));
					} 
					else if (EpcGen2.TRUNCATE_ACTION.DO_NOT_TRUNCATE.equals(filter.truncate)) {
						c1G2Filter.setT(new C1G2TruncateAction(1));
					} 
					else {
						c1G2Filter.setT(new C1G2TruncateAction(C1G2TruncateAction.Unspecified));
					}
				} 
				else {
					c1G2Filter.setT(new C1G2TruncateAction(C1G2TruncateAction.Unspecified));
				}
			}
		}
		else if (select instanceof SelectTagFilter) {
			// Same conversion for a SelectTagFilter, but it uses bitPointer and bitLength. A null
			// bank throws, since it is not checked first, and the truncate action is always
			// Unspecified.
			SelectTagFilter filter = (SelectTagFilter)select;
			C1G2TagInventoryMask c1G2TagInventoryMask = new C1G2TagInventoryMask();
			if (EpcGen2.BANK.EPC.equals(filter.bank)) {
				c1G2TagInventoryMask.setMB(new TwoBitField(new Bit[] { new Bit(0), new Bit(1) }));
			} 
			else if (EpcGen2.BANK.TID.equals(filter.bank)) {
				c1G2TagInventoryMask.setMB(new TwoBitField(new Bit[] { new Bit(1), new Bit(0) }));
			} 
			else if (EpcGen2.BANK.USER.equals(filter.bank)) {
				c1G2TagInventoryMask.setMB(new TwoBitField(new Bit[] { new Bit(1), new Bit(1) }));
			} 
			else {
				throw new IllegalArgumentException("WRONG_BANK: " + filter.bank);
			}
			//bank, pointer and match mask (in bits, pointer in bits as well)
			c1G2TagInventoryMask.setPointer(new UnsignedShort(filter.bitPointer));

			Bit[] bb = new Bit[filter.bitLength];
			for (int i = 0; i < bb.length; i++) {
				bb[i] = new Bit(filter.mask[i / 8] >> MathUtil.modulus(7- i, 8) & 1);
			}
			c1G2TagInventoryMask.setTagMask(new BitArray_HEX(bb));
			c1G2Filter.setC1G2TagInventoryMask(c1G2TagInventoryMask);
			c1G2Filter.setT(new C1G2TruncateAction(C1G2TruncateAction.Unspecified));
		}
		return c1G2Filter;
	}
	
	/**
	 * Same bit mapping as toLLRPSession for S0 to S3, except that null or an unmatched value gives
	 * 00 here, not 11.
	 */
	private static TwoBitField toSession(EpcGen2.SESSION session) {
		if (EpcGen2.SESSION.S0.equals(session)) {
			return new TwoBitField(new Bit[] { new Bit(false),new Bit(false)});
		}
		else if (EpcGen2.SESSION.S1.equals(session)) {
			return new TwoBitField(new Bit[] { new Bit(false),new Bit(true)});
		}
		else if (EpcGen2.SESSION.S2.equals(session)) {
			return new TwoBitField(new Bit[] { new Bit(true),new Bit(false)});
		}
		else if (EpcGen2.SESSION.S3.equals(session)) {
			return new TwoBitField(new Bit[] { new Bit(true),new Bit(true)});
		}
		else {
			return new TwoBitField(new Bit[] { new Bit(false),new Bit(false)});
		}
	}

	
	
	/**
	 * Starts with the message name and appends a description of only the first event kind found,
	 * checked in the order written. If no event is present, only the name is returned.
	 */
	public static String printEvent(READER_EVENT_NOTIFICATION event) {
		ReaderEventNotificationData data = event.getReaderEventNotificationData();
		StringBuffer sb = new StringBuffer(event.getName());
		
		if (data.getAISpecEvent() != null) {
		    UnsignedInteger rospecId = data.getAISpecEvent().getROSpecID();
			// Appends the ROSpec ID and the event type's name, looked up from its own numeric
			// value.
			sb.append(" AISpec(" + rospecId.intValue() + "): " + data.getAISpecEvent().getEventType().getName(data.getAISpecEvent().getEventType().intValue()));
		}
		else if (data.getAntennaEvent() != null) {
			sb.append(" Antenna" + data.toString());
		}
		else if (data.getConnectionAttemptEvent() != null) {
			// Shows the event's type number in brackets and maps status codes 0 to 4 to LLRP
			// status names; any other code prints as UNKNOWN status.
			int num = data.getConnectionAttemptEvent().getTypeNum().intValue();
			int value = data.getConnectionAttemptEvent().getStatus().intValue();

			// connection attempt status codes
			if (value == 2) {
			    sb.append(" ConnectionAttempt" + "[" + num +"]: Failed_A_Client_Initiated_Connection_Already_Exists");
			}
			else if (value == 4) {
			    sb.append(" ConnectionAttempt" + "[" + num +"]: Another_Connection_Attempted");
			}
			else if (value == 1) {
			    sb.append(" ConnectionAttempt" + "[" + num +"]: Failed_A_Reader_Initiated_Connection_Already_Exists");
			}
			else if (value == 3) {
			    sb.append(" ConnectionAttempt" + "[" + num +"]: Failed_Reason_Other_Than_A_Connection_Already_Exists");
			}
			else if (value == 0) {
			    sb.append(" ConnectionAttempt" + "[" + num +"]: Success");
			}
			else {
			    sb.append(" ConnectionAttempt" + "[" + num +"]: UNKNOWN status");
			}
		}
		else if (data.getConnectionCloseEvent() != null) {
			// Event kinds from here on append the whole notification data's string form rather
			// than picking out single fields.
			sb.append(" ConnectionClose" + data.toString());
		}
		else if (data.getGPIEvent() != null) {
			sb.append(" GPI" + data.toString());
		}
		else if (data.getHoppingEvent() != null) {
			sb.append(" Hopping" + data.toString());
		}
		else if (data.getReaderExceptionEvent() != null) {
			sb.append(" ReaderException" + data.toString());
		}
		else if (data.getReportBufferLevelWarningEvent() != null) {
			sb.append(" ReportBufferLevelWarning" + data.toString());
		}
		else if (data.getReportBufferOverflowErrorEvent() != null) {
			sb.append(" ReportBufferOverflowError" + data.toString());
		}
		else if (data.getRFSurveyEvent() != null) {
			sb.append(" RFSurvey" + data.toString());
		}
		else if (data.getROSpecEvent() != null) {
			sb.append(" ROSpec" + data.toString());
		}
		
		return sb.toString();
	}
}
