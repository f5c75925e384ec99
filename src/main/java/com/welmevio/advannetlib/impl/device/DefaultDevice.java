/*
 * Mirrors one device held on an AdvanNet server. The constructor, and later fromXMap, hand over a
 * map document that loadXMap turns into a network address, statuses, cached device, reader and MCU
 * params and typed features, then fetches the antennas and the system mode from the server.
 * Parameter reads come from those caches, and only the Object getter falls back to a server
 * resource. Commands are gated by canIssueCommand on runStatus and remoteStatus, and a command
 * that succeeds sets both. Failures go to the exception listeners before being rethrown wrapped,
 * while device events reach DeviceListeners only while runStatus is IN_USE.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.impl.conf.RFIDModeSupport;
import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;
import com.welmevio.advannetlib.spec.AdvanNetException;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.AdvanNetServerListener;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.RFIDMode;
import com.welmevio.advannetlib.spec.conf.SystemMode;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.advannetlib.spec.device.DeviceExceptionListener;
import com.welmevio.advannetlib.spec.device.DeviceFeature;
import com.welmevio.advannetlib.spec.device.DeviceListener;
import com.welmevio.advannetlib.spec.device.DeviceSetter;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.advannet.SystemParam;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.LogUtil;
import com.welmevio.util.RFIDObjectHelper;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapParseException;
import net.ihg.util.xmap.XMapUtil;

public class DefaultDevice extends InitializableBase implements Device, DeviceSetter, AdvanNetServerListener,XMLMarshallable{

	/**
	 * One static log shared by every instance, and each message carries the device ID so output
	 * can be told apart.
	 */
	static private ClassLog log=ClassLog.getClassLog("[DEVICE]");
	
	private AdvanNetServerInstance advannet;
	/**
	 * Holds the MAC and IPv4 address parsed from the document; getNetworkSettings hands out this
	 * same object.
	 */
	private DummyNetworkInterface ni=new DummyNetworkInterface();	
	/**
	 * The raw device document. getID, getSerial and isAlive read it on every call, so replacing it
	 * through fromXMap or setParameter changes what they return at once.
	 */
	private Map xmap;
	/**
	 * Features grouped by type, filled lazily by loadXMap; allFeatures keeps the same objects in
	 * document order for the unfiltered query.
	 */
	private Map<DeviceFeature.Type,Collection<DeviceFeature>> features=new HashMap<DeviceFeature.Type,Collection<DeviceFeature>>();
	private Collection<DeviceFeature> allFeatures= new ArrayList<DeviceFeature>();
	private DeviceSpec spec;
	
	private SystemMode mode;
	/**
	 * Value caches written by loadXMap and by setParameter after a successful server write.
	 * loadXMap does not clear them, so an entry from an earlier load stays until it is
	 * overwritten.
	 */
	private Map<DeviceParam,Object> deviceParams=new HashMap<DeviceParam, Object>();
	private Map<MCUParam,Object> mcuParams=new HashMap<MCUParam, Object>();
	private Map<ReaderParam,Object> rfParams=new HashMap<ReaderParam, Object>();
	
	/**
	 * Every param found in the document during the latest load; loadXMap clears it first, unlike
	 * the value caches.
	 */
	private Collection<Param> paramNames= new ArrayList<Param>();
	
	/**
	 * Keyed by getAntennaKey, so adding an antenna with the same three ports replaces the earlier
	 * entry instead of adding a second one.
	 */
	private Map<String,Antenna> antennas=new HashMap<String, Antenna>();
	/**
	 * Set by addAntenna, removeAntenna and clearAntennas; synchAntennas sends the antenna set to
	 * the server only while this is true.
	 */
	private boolean antennaChanged;
	private Collection<DeviceListener> listeners=new ArrayList<DeviceListener>();
	private Collection<DeviceExceptionListener> exListeners=new ArrayList<DeviceExceptionListener>();
	
	/**
	 * remoteStatus is the server's view of the device, and runStatus is the local state derived
	 * from it in updateRunStatus or set directly by start, stop, shutdown and dispose.
	 */
	private RemoteStatus remoteStatus;
	private RunStatus runStatus;
	/**
	 * Used only for the connect call in start; it stays 0 until onInit has run.
	 */
	private int connectTimeout;
	

	/**
	 * Loads the document before registering with the server, so a load failure aborts construction
	 * before registration. No DeviceListener can be registered yet, so the first status change
	 * raised by loadXMap reaches nobody.
	 */
	public DefaultDevice(AdvanNetServerInstance advannet,Map xmap,DeviceSpec spec) throws AdvanNetLibException{
		// These must be assigned before loadXMap, which reads xmap, uses advannet to fetch
		// antennas and the system mode, and uses spec's code.
		this.advannet=advannet;
		this.xmap=xmap;
		this.spec=spec;
		loadXMap();
		advannet.registerListener(this,this);
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch =getConfigurationHelper();
		// Taken from the configuration key or the named property, and 30000 applies when neither
		// is set.
		connectTimeout=ch.getIntX("connectTimeout", "com.welmevio.advannetlib.ConnectTimeout", 30000);
	}
	
	/**
	 * Steps run in a fixed order: address, status, device params, reader params, MCU params and
	 * features, antennas from the server, system mode from the server. The first failure throws
	 * and leaves the earlier steps applied.
	 */
	private void loadXMap() throws AdvanNetLibException{
		// Cleared so a reload does not append duplicate features or param names; the value caches
		// and antennas are not cleared here.
		features.clear();
		allFeatures.clear();
		paramNames.clear();
		ni.setMacAddress(NetworkUtil.macFromFormattedString((String)xmap.get("mac")));
		try{
			ni.setAddress(NetworkUtil.ipv4FromString((String)xmap.get("ip")));
		}catch(UnknownHostException e){
			// An unparsable IP aborts the load before the status is read.
			throw new DeviceException(this,ERROR.DEVICE_INVALID_ADDRESS,e);
		}
		// If the lookup yields null, remoteStatus becomes null and updateRunStatus returns without
		// touching runStatus. Otherwise listeners registered before a reload hear about the status
		// change.
		remoteStatus=EnumUtil.getEnumForString(RemoteStatus.class,(String)xmap.get("status"));
		updateRunStatus(remoteStatus);
		

		Map tmp =(Map)xmap.get("params");
		if(tmp!=null){
			// Each value is converted to its param's class, and one conversion failure aborts the
			// whole load with PARAM_FORMAT_ERROR.
			Map<Param,Object> params=ParamUtil.fromNiceXML(tmp,DeviceParam.class);
			
			for(Param p:params.keySet()){
				try{
					deviceParams.put((DeviceParam)p,ObjectHelper.figureOutObject(p.getClazz(),params.get(p)));
				}catch(Exception e){
					throw new AdvanNetLibException(ERROR.PARAM_FORMAT_ERROR,e);
				}
				paramNames.add(p);
			}
		}
		
		tmp=(Map)xmap.get("reader");
		if(tmp!=null){
			// Reader params sit under a nested params child and are converted with
			// RFIDObjectHelper instead of ObjectHelper.
			Map<Param,Object> params=ParamUtil.fromNiceXML((Map)tmp.get("params"), ReaderParam.class);
			for(Param p:params.keySet()){
				try{
					rfParams.put((ReaderParam)p,RFIDObjectHelper.figureOutObject(p.getClazz(),params.get(p)));
				}catch(Exception e){
					throw new AdvanNetLibException(ERROR.PARAM_FORMAT_ERROR,e);
				}
				paramNames.add(p);
			}
		}
		
		tmp=(Map)xmap.get("MCU");
		if(tmp!=null){
			Map<Param,Object> params=ParamUtil.fromNiceXML((Map)tmp.get("params"), MCUParam.class);
			for(Param p:params.keySet()){
				try{
					mcuParams.put((MCUParam)p,ObjectHelper.figureOutObject(p.getClazz(),params.get(p)));
				}catch(Exception e){
					throw new AdvanNetLibException(ERROR.PARAM_FORMAT_ERROR,e);
				}
				paramNames.add(p);
			}
			
			// Features are the feature children of the MCU section's features element; they are
			// read only when an MCU section exists.
			List<Map> l=XMapUtil.getMultipleChild(tmp, "features", "feature");
			if(l!=null){
				for(Map featureMap:l){
					// getFeature returns null for an unrecognized type or for a feature class that
					// cannot read a map.
					DeviceFeature feature=getFeature(featureMap);
					if(feature==null){
						// unrecognized features are skipped
						continue;
					}
					Collection<DeviceFeature> feats=features.get(feature.getType());
					// The list for a type is created on its first feature, so a type with no
					// features has no key at all.
					if(feats==null){
						feats=new ArrayList<DeviceFeature>();
						features.put(feature.getType(),feats);
					}
					feats.add(feature);
					allFeatures.add(feature);
				}
			}
		}
		
		try{
			// Antennas come from a separate server resource rather than the document, with {0}
			// replaced by the ID, so ID "D1" gives "/devices/D1/antennas".
			tmp=AdvanNetLibUtil.getResourceAsMap(advannet,AdvanNetLibUtil.replaceVars("/devices/{0}/antennas",new Object[]{getID()}));
			// A missing resource is only logged, so a device without antennas still loads.
			if(tmp==null){
				log.info("Device["+getID()+"] No antennas defined.");
			}else{
				List<Map> l=XMapUtil.getMultipleChild(tmp, "entries", "entry");
				if(l!=null){
					for(Map antennaMap:l){
						Antenna a=advannet.getFactory().createAntenna(this,antennaMap);
						antennas.put(getAntennaKey(a),a);
					}
				}
			}
		}catch(MalformedURLException e){
			// Each failure is first reported to the exception listeners. During construction none
			// can be registered yet, so those reports reach nobody.
			reportException(e,ERROR.ADVANNET_SERVER_MALFORMED_URL);
			throw new AdvanNetException(advannet,ERROR.URL,e);
		}catch(IOException e){
			reportException(e,ERROR.IO);
			throw new AdvanNetException(advannet,ERROR.IO,e);
		}catch(XMapParseException e){
			reportException(e,ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet,ERROR.PARSING,null,e);
		}catch(AdvanNetMessageException e){
			reportException(e,ERROR.FORMAT);
			throw e;
		}catch(AdvanNetLibException e){
			reportException(e,e.getError());
			throw e;
		}
		
		try{
			// The system mode definition is looked up by the spec's code, not by the device ID.
			Map m=advannet.retrieveFile(AdvanNetLibUtil.replaceVars("/conf/systemModeByCode/{0}",new Object[]{spec.getCode()}));
			mode=advannet.getFactory().createSystemMode(this,m);
		}catch(AdvanNetMessageException e){
			reportException(e,ERROR.FORMAT);
			// The server's response map is logged to show what definition came back.
			log.error("Device["+getID()+"] Error loading system["+spec.getCode()+"] definition. Response: "+e.getXMap());
			throw new DeviceException(this,e);
		}catch(AdvanNetLibException e){
			reportException(e,e.getError());
			throw new DeviceException(this,e);
		}
		
	}
	
	
	public NetworkSettings getNetworkSettings(){
		return ni;
	}
	
	public String getID(){
		return (String)xmap.get("id");
	}

	public boolean isAlive(){
		// A disposed device is never alive; otherwise the document's isAlive flag decides, and a
		// missing flag counts as false.
		if(RunStatus.DISPOSED.equals(runStatus)){
			return false;
		}
		return ObjectHelper.getBoolean("isAlive",xmap, false);
	}
	
	public RunStatus getRunStatus(){
		return runStatus;
	}
	
	public RemoteStatus getRemoteStatus(){
		return remoteStatus;
	}
	
	/**
	 * Returns the live document, not a copy made here.
	 */
	public Map toXMap(){
		return xmap;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException{
		// The new document is stored before loading, so if the load fails it stays in place with
		// part of the state rebuilt from it.
		xmap=m;
		try{
			loadXMap();
		}catch(AdvanNetLibException e){
			reportException(e,e.getError());
			throw new InvalidFormatException(e.getMessage(),e);
		}
	}
	
	public void addHiddenAttribute(String att){
	}
	
	public void addHiddenAttributes(Collection<String> atts){
	}
	
	public DeviceSpec getSpec(){
		return spec;
	}
	
	public String getSerial(){
		return (String)xmap.get("serial");
	}
	
	public SystemMode getSystemMode(){
		return mode;
	}
	
	/**
	 * Gets all the features available for this device
	 * @param type if null will return all features, all otherwise will only return the specified type.
	 * @return all features available for this device
	 */
	public Collection<DeviceFeature> getFeatures(DeviceFeature.Type type){
		// A type with no features returns null rather than an empty collection, because the map
		// has no key for it. Both paths return the internal collections.
		if(type!=null){
			return features.get(type);
		}
		return allFeatures;
	}
	
	public String toString(){
		// Calls isAlive, so a disposed device prints as not alive whatever its document says.
		return "Device["+getID()+"] Spec: "+spec+" Staus:"+getRemoteStatus()+","+(isAlive()?"alive":"not alive")+ "]";
	}
	
	public Object getParameter(Param param) throws ParamException{
		if(param instanceof ReaderParam){
			// containsKey rather than a null check means a cached null is returned as is. Only a
			// param never cached goes to the server.
			return rfParams.containsKey(param)?rfParams.get(param):fetchParameter(param,"/devices/{0}/reader/parameter/{1}");
		}else if(param instanceof MCUParam){
			return mcuParams.containsKey(param)?mcuParams.get(param):fetchParameter(param,"/devices/{0}/MCU/parameter/{1}");
		}else if(param instanceof DeviceParam){
			return deviceParams.containsKey(param)?deviceParams.get(param):fetchParameter(param,"/devices/{0}/parameter/{1}");
		}else if(param instanceof SystemParam){
			// System params belong to the server instance and are never cached here.
			return advannet.getParameter(param);
		}
		
		// Unknown param types are logged with rate limiting and give null instead of an exception.
		LogUtil.logWithFrequency(getClass().getName()+"UNKNOWN_PARAM",200, log,"Unknown param type: "+param,3);
		return null;
	}
	
	/**
	 * A parameter the device's document did not hold is read from the server (the same resource
	 * that setParameter writes), converted to the param's class.
	 */
	private Object fetchParameter(Param param,String resource) throws ParamException{
		try{
			// The device ID fills {0} and the param's value fills {1}, so device "D1" and a reader
			// param with value "X" read "/devices/D1/reader/parameter/X". Fetched values are not
			// cached, so each call asks the server again.
			Map m=AdvanNetLibUtil.getResourceAsMap(advannet,AdvanNetLibUtil.replaceVars(resource,new String[]{ getID(), param.getValue() }));
			// A missing response is converted as a null value instead of failing.
			Object value=m==null?null:m.get("result");
			return param instanceof ReaderParam?RFIDObjectHelper.figureOutObject(param.getClazz(),value):ObjectHelper.figureOutObject(param.getClazz(),value);
		}catch(IOException e){
			reportException(e,ERROR.IO);
			throw new ParamException(new AdvanNetException(advannet,ERROR.IO,e));
		}catch(XMapParseException e){
			reportException(e,ERROR.FORMAT);
			throw new ParamException(new AdvanNetMessageException(advannet,ERROR.PARSING,null,e));
		}catch(AdvanNetMessageException e){
			reportException(e,ERROR.FORMAT);
			throw new ParamException(e);
		}catch(RuntimeException e){
			reportException(e,ERROR.PARAM_FORMAT_ERROR);
			throw new ParamException(e);
		}
	}
	
	/**
	 * @see getParameter
	 */
	public int getIntParameter(Param param) throws ParamException{
		// Reads only the caches with no server fallback. A param that was never cached unboxes
		// null and throws NullPointerException, and a cached value of another type throws
		// ClassCastException.
		if(param instanceof ReaderParam){
			return (Integer)rfParams.get(param);
		}else if(param instanceof MCUParam){
			return (Integer)mcuParams.get(param);
		}else if(param instanceof DeviceParam){
			return (Integer)deviceParams.get(param);
		}else if(param instanceof SystemParam){
			return (Integer)advannet.getParameter(param);
		}
		
		LogUtil.logWithFrequency(getClass().getName()+"UNKNOWN_PARAM",200, log,"Unknown param type: "+param,3);
		throw new ParamException("");
	}
	
	/**
	 * @see getParameter
	 */
	public long getLongParameter(Param param) throws ParamException{
		// Same rules as getIntParameter. A value stored through setParameter(Param,int) is an
		// Integer, so reading it here fails with ClassCastException.
		if(param instanceof ReaderParam){
			return (Long)rfParams.get(param);
		}else if(param instanceof MCUParam){
			return (Long)mcuParams.get(param);
		}else if(param instanceof DeviceParam){
			return (Long)deviceParams.get(param);
		}else if(param instanceof SystemParam){
			return (Long)advannet.getParameter(param);
		}
		
		LogUtil.logWithFrequency(getClass().getName()+"UNKNOWN_PARAM",200, log,"Unknown param type: "+param,3);
		throw new ParamException("");
	}
	
	/**
	 * Sets a parameter. If a parameters is not allowed to be set, a ParamException must be thrown.
	 * Params listed on getParameterNames and with an Option not valid on getParameterOptions
	 * must throw a ParamException.
	 */
	public void setParameter(Param param,Object value)  throws ParamException{
		// Checks run in order: status, writability, option list, then the server write. Any
		// rejection throws before anything is sent.
		if(!canIssueCommand()){
			throw new ParamException(ERROR.INVALID_STATUS.toString()+":"+runStatus);
		}
		if(!ParamUtil.isWriteable(param,this)){
			throw new ParamException(ERROR.PARAM_IS_READ_ONLY.toString());
		}
		
		// A null option list means any value is accepted. Null candidates are skipped and the rest
		// are compared with equalsX, so an enum param takes only one of its constants.
		Object[] options=getParameterOptions(param);
		if(options!=null){
			boolean found=false;
			for(Object candidate:options){
				if(candidate!=null && ObjectHelper.equalsX(candidate, value)){
					found=true;
					break;
				}
			}
			
			if(!found){
				throw new ParamException(ERROR.PARAM_OPTION_NOT_DEFINED.toString());
			}
		}
		
		try{
			String resource;
			if(param instanceof ReaderParam){
				resource=AdvanNetLibUtil.replaceVars("/devices/{0}/reader/parameter/{1}", new String[]{ getID(), param.getValue() });
				// The cache is updated only after putResource returns, so a failed write leaves
				// the old cached value in place.
				AdvanNetLibUtil.putResource(advannet,resource,value);
				rfParams.put((ReaderParam)param,value);
			}else if(param instanceof MCUParam){
				resource=AdvanNetLibUtil.replaceVars("/devices/{0}/MCU/parameter/{1}", new String[]{ getID(), param.getValue() });
				AdvanNetLibUtil.putResource(advannet,resource,value);
				mcuParams.put((MCUParam)param,value);
			}else if(param instanceof DeviceParam){
				resource=AdvanNetLibUtil.replaceVars("/devices/{0}/parameter/{1}", new String[]{ getID(), param.getValue() });
				AdvanNetLibUtil.putResource(advannet,resource,value);
				deviceParams.put((DeviceParam)param,value);
			}else if(param instanceof SystemParam){
				// System params are written through the server instance and are not cached here.
				advannet.setParameter(param,value);
			}else{
				LogUtil.logWithFrequency(getClass().getName()+"UNKNOWN_PARAM",200, log,"Unknown param type: "+param,3);
				// An unknown param type is logged and ignored without an exception, so the caller
				// cannot tell it was not written.
				return;
			}
			
			// Changing the GPO or GPI count changes the device's features, so the whole document
			// is fetched again and reloaded to rebuild them.
			if(MCUParam.MCU_GPO_NUMBER.equals(param) || MCUParam.MCU_GPI_NUMBER.equals(param)){
				xmap=advannet.retrieveDeviceFile(getID());
				loadXMap();
			}
		}catch(MalformedURLException e){
			reportException(e,ERROR.ADVANNET_SERVER_MALFORMED_URL);
			throw new ParamException(new AdvanNetException(advannet,ERROR.URL,e));
		}catch(IOException e){
			reportException(e,ERROR.IO);
			throw new ParamException(new AdvanNetException(advannet,ERROR.IO,e));
		}catch(XMapParseException e){
			reportException(e,ERROR.FORMAT);
			throw new ParamException(new AdvanNetMessageException(advannet,ERROR.PARSING,null,e));
		}catch(AdvanNetMessageException e){
			reportException(e,ERROR.FORMAT);
			throw new ParamException(e);
		}catch(AdvanNetException e){
			reportException(e,e.getError());
			throw new ParamException(e);
		}catch(AdvanNetLibException e){
			reportException(e);
			throw new ParamException(e);
		}catch(XMapDumpException e){
			reportException(e,ERROR.FORMAT);
			throw new ParamException(new AdvanNetException(advannet,ERROR.PARSING,e));
		}
	}
	
	public void setParameter(Param param, int value)
	throws ParamException{
		// Boxed as Integer, which is the type getIntParameter later casts to.
		setParameter(param, Integer.valueOf(value));
	}
	
	public void setParameter(Param param, long value)
	throws ParamException{
		setParameter(param, Long.valueOf(value));
	}
	
	public void setParameterIfNotExists(Param param, Object value)
	throws ParamException{
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	public void setParameterIfNotExists(Param param, int value)
	throws ParamException{
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	public void setParameterIfNotExists(Param param, long value)
	throws ParamException{
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	/**
	 * @return true if the run status and the remote status allow issuing a command.
	 */
	protected boolean canIssueCommand(){
		// Worked case: runStatus AVAILABLE with remote STOPPED is allowed, and runStatus IN_USE
		// with remote RUNNING is allowed. NOT_REACHABLE, DISPOSED or a null status always refuse,
		// whatever the remote status is.
		if (!RunStatus.AVAILABLE.equals(runStatus) && !RunStatus.IN_USE.equals(runStatus)) {
			return false;
		}
		if (!RemoteStatus.CONNECTED.equals(getRemoteStatus()) && !RemoteStatus.STOPPED.equals(getRemoteStatus()) && !RemoteStatus.SHUTDOWN.equals(getRemoteStatus()) && !RemoteStatus.RUNNING.equals(getRemoteStatus())) {
			return false;
		}
		return true;
	}
	/**
	 * @param param
	 * @return the options of the param, its enum constants if it defines no options, or null.
	 */
	public Object[] getParameterOptions(Param param){
		// The param's own options take precedence. Only when it defines none does an enum class
		// supply its constants, and any other class gives null, which setParameter treats as
		// unrestricted.
		Object[] params=null;
		params=param.getOptions();
		if(params==null){
			Class clazz=param.getClazz();
			if(clazz.isEnum()){
				params=clazz.getEnumConstants();
			}
		}
		
		return params;
	}
	
	/**
	 * Gets the params loaded for this device.
	 */
	public Collection<Param> getParameterNames(){
		// Returns the live list that loadXMap rebuilds on each load.
		return paramNames;
	}
	
	/**
	 * Synchronized with dispose. The mode and antennas are synchronized first, connect is called
	 * only when the remote status is SHUTDOWN, and then start is called. Statuses are set directly
	 * after all calls succeed, so listeners get no onStatusChange here.
	 */
	public synchronized void start() throws AdvanNetLibException{
		if(!canIssueCommand()){
			throw new DeviceException(this,runStatus.toString(),ERROR.INVALID_STATUS); 
		}
		// Relies on loadXMap having set mode, with an active device mode and read mode.
		RFIDMode rfMode=mode.getActiveDeviceMode().getActiveReadMode();
		try{
			synch(rfMode);
			if(RemoteStatus.SHUTDOWN.equals(remoteStatus)){//only if its offline call it
				// Only this call passes the device and connectTimeout, so bringing an offline
				// device up can wait longer than the other requests.
				AdvanNetLibUtil.getResourceAsMap(advannet,this,AdvanNetLibUtil.replaceVars("/devices/{0}/connect",new Object[]{getID()}),false,connectTimeout);	
			}
			AdvanNetLibUtil.getResourceAsMap(advannet,AdvanNetLibUtil.replaceVars("/devices/{0}/start",new Object[]{getID()}));	
			log.info("Device["+getID()+"] Operation started.");
			runStatus=RunStatus.IN_USE;
			remoteStatus=RemoteStatus.RUNNING;
		}catch(MalformedURLException e){
			reportException(e,ERROR.FORMAT);
			throw new AdvanNetException(advannet,ERROR.URL,e);
		}catch(IOException e){
			reportException(e,ERROR.IO);
			throw new AdvanNetException(advannet,ERROR.IO,e);
		}catch(XMapParseException e){
			reportException(e,ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet,ERROR.PARSING,null,e);
		}catch(AdvanNetMessageException e){
			reportException(e);
			throw e;
		}catch(XMapDumpException e){
			reportException(e,ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet,ERROR.PARSING,null,e);
		}
	}
	
	public void synch(RFIDMode rfMode) throws DeviceException, AdvanNetMessageException, XMapDumpException, XMapParseException, IOException{
		// The casts require the factory-built RFIDModeSupport, DefaultDeviceMode and
		// DefaultSystemMode classes. The server is updated only if the read mode or the device
		// mode is flagged as changed.
		if(((RFIDModeSupport)rfMode).needsUpdate() || ((DefaultDeviceMode)mode.getActiveDeviceMode()).needsUpdate){
			((DefaultSystemMode)mode).updateServer(mode.getActiveDeviceMode());
		}
		synchAntennas();
	}
	
	public void synchAntennas() throws DeviceException, AdvanNetMessageException, XMapDumpException, XMapParseException, IOException{
		if(antennaChanged){
			// The whole antenna set is marshalled and sent in one request, not just the antennas
			// that changed.
			XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(antennas.values());
			AdvanNetLibUtil.putResourceAsMap(this,"/devices/{0}/antennas",xml.toXMap());
		}
	}
	
	public void stop() throws AdvanNetLibException{
		// An unreachable device returns quietly so callers can still release it, and no command is
		// sent.
		if(RunStatus.NOT_REACHABLE.equals(runStatus)){//device cannot be reached, do not throw exception
			log.info("Device["+getID()+"] stop() Cannot be reached. Releasing resources.");
			return ;
		}
		if(!canIssueCommand()){
			throw new DeviceException(this,runStatus.toString(),ERROR.INVALID_STATUS); 
		}
		try{
			AdvanNetLibUtil.getResourceAsMap(advannet,AdvanNetLibUtil.replaceVars("/devices/{0}/stop",new Object[]{getID()}));
			log.info("Device["+getID()+"] Operation stopped.");
			// Statuses are set directly, so no status-change notification is raised.
			runStatus=RunStatus.AVAILABLE;
			remoteStatus=RemoteStatus.STOPPED;
		}catch(MalformedURLException e){
			reportException(e,ERROR.ADVANNET_SERVER_MALFORMED_URL);
			throw new AdvanNetException(advannet,ERROR.URL,e);
		}catch(IOException e){
			reportException(e,ERROR.IO);
			throw new AdvanNetException(advannet,ERROR.IO,e);
		}catch(XMapParseException e){
			reportException(e,ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet,ERROR.PARSING,null,e);
		}catch(AdvanNetMessageException e){
			reportException(e,ERROR.FORMAT);
			throw e;
		}
	}
	
	/**
	 * Wraps the cause with the given error code for each call. A listener that throws stops the
	 * loop and propagates to the caller, and any remaining listeners are not called.
	 */
	protected void reportException(Throwable e,ERROR error){
		DeviceException de=new DeviceException(this,error,e);
		for(DeviceExceptionListener li:exListeners){
			li.onException( this, de);
		}
	}
	
	protected void reportException(AdvanNetLibException e){
		DeviceException de=new DeviceException(this,e);
		for(DeviceExceptionListener li:exListeners){
			li.onException( this, de);
		}
	}
	
	public AdvanNetServerInstance getAdvanNetServerInstance(){
		return advannet;
	}
	
	public Collection<Antenna> getAntennas(){
		// A read-only view backed by the map, so it reflects later antenna changes.
		return Collections.unmodifiableCollection(antennas.values());
	}
	
	/**
	 * Changes only the local map; the server sees them the next time start runs synchAntennas.
	 */
	public void addAntenna(Antenna antenna) throws DeviceException{
		if(!canIssueCommand()){
			throw new DeviceException(this,runStatus.toString(),ERROR.INVALID_STATUS); 
		}
		antennas.put(getAntennaKey(antenna), antenna);
		antennaChanged=true;
	}
	
	public void removeAntenna(Antenna antenna) throws DeviceException{
		if(!canIssueCommand()){
			throw new DeviceException(this,runStatus.toString(),ERROR.INVALID_STATUS); 
		}
		antennas.remove(getAntennaKey(antenna));
		antennaChanged=true;
	}
	
	public void clearAntennas() throws DeviceException{
		if(!canIssueCommand()){
			throw new DeviceException(this,runStatus.toString(),ERROR.INVALID_STATUS); 
		}
		antennas.clear();
		antennaChanged=true;
	}
	
	/** 
	 * Registers a DeviceListener to notify status changes 
	 * and events in this device. 
	 * @param listener 
	 */ 
	public void registerListener(DeviceListener listener){
		// Nulls are ignored. The listeners monitor also guards the snapshots taken in
		// notifyStatusChange and onDeviceMessage, so registration does not disturb a dispatch
		// already in progress.
		if(listener!=null){
			synchronized(listeners){
				listeners.add(listener);
			}
		}
	} 
	
	/** 
	 * Removes a DeviceListener. 
	 * @param listener 
	 */ 
	public void removeListener(DeviceListener listener){
		synchronized(listeners){
			listeners.remove(listener);
		}
	} 
	
	public void clearListeners(){
		synchronized(listeners){
			listeners.clear();
		}
	}
	
	/** 
	 * Registers a DeviceExceptionListener to notify exceptions 
	 * in this device. 
	 * @param listener 
	 */ 
	public void registerExceptionListener(DeviceExceptionListener listener){
		if(listener!=null){
			// Unlike listeners, this collection is changed without a lock.
			exListeners.add(listener);
		}
	} 
	
	/** 
	 * Removes a DeviceExceptionListener. 
	 * @param listener 
	 */ 
	public void removeExceptionListener(DeviceExceptionListener listener){
		exListeners.remove(listener);
	} 
	
	
	public void onDeviceMessage(DeviceMessage message) {
		// Messages are dropped unless runStatus is IN_USE, so events are delivered only between a
		// successful start and the next stop, shutdown or status change.
		if(!RunStatus.IN_USE.equals(runStatus))return;// ignore messages if device is not in use.
		
		List<DeviceListener> snapshot;
		synchronized(listeners){
			// Listeners are called on a copy, so a callback may register or remove listeners
			// without breaking the iteration.
			snapshot=new ArrayList<DeviceListener>(listeners);
		}
		for(DeviceListener l:snapshot){
			try{
				// Non-event messages are ignored. Each listener's failure is caught on its own so
				// the others still run, and the logging of unknown events and listener errors is
				// rate-limited by key.
				if(message instanceof EventMessage){
					AdvanNetEvent event=((EventMessage)message).getEvent();
					if(event instanceof SensorEvent){
						l.onSensorEvent(this,(SensorEvent)event);
					}else if(event instanceof GPIEvent){
						l.onGPIEvent(this,(GPIEvent)event);
					}else if(event instanceof TagAlarmEvent){
						l.onAlarm(this,(TagAlarmEvent)event);
					}else if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"L_UN_ERROR", 60000L)){
						log.info("Device["+getID()+"] unknown message type: "+event.getType());
					}
				}
			}catch(Exception e){
				if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"L_CODE_ERROR", 60000L)){
					log.info("Device["+getID()+"] Exception executing listener code:"+e.getMessage(),e);
				}
			}
		}
	}

	public void onAdvanNetMessage(AdvanNetMessage message) {
	}
	
	
	/**
	 * Returns quietly when the device is unreachable or already shut down, and is refused only
	 * after those checks. On success runStatus becomes AVAILABLE, not a stopped state.
	 */
	public void shutdown() throws AdvanNetLibException{
		if(RunStatus.NOT_REACHABLE.equals(runStatus)){//device cannot be reached, do not throw exception
			log.info("Device["+getID()+"] shutdown() Cannot be reached. Releasing resources.");
			return ;
		}
		if (RemoteStatus.SHUTDOWN.equals(getRemoteStatus())) {
			//already shutdown
			return ;
		}
		
		if (!canIssueCommand()) {
			throw new DeviceException(this, runStatus.toString(), ERROR.INVALID_STATUS);
		}
		try {
			AdvanNetLibUtil.getResourceAsMap(advannet, AdvanNetLibUtil.replaceVars("/devices/{0}/shutdown", new Object[] { getID() }));
			log.info("Device[" + getID() + "] shutdown.");
			runStatus = RunStatus.AVAILABLE;
			remoteStatus = RemoteStatus.SHUTDOWN;
		}catch (MalformedURLException e) {
			reportException(e, ERROR.ADVANNET_SERVER_MALFORMED_URL);
			throw new AdvanNetException(advannet, ERROR.URL, e);
		}catch (IOException e) {
			reportException(e, ERROR.IO);
			throw new AdvanNetException(advannet, ERROR.IO, e);
		}catch (XMapParseException e) {
			reportException(e, ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet, ERROR.PARSING, null, e);
		}catch (AdvanNetMessageException e) {
			reportException(e, ERROR.FORMAT);
			throw e;
		}
	}
	
	private DeviceFeature getFeature(Map featureMap){
		// The type comes from the map's type entry; a null or unlisted type falls through to the
		// logged null return.
		DeviceFeature.Type type=XMLMarshallableUtil.getEnum(featureMap,"type",DeviceFeature.Type.class);
		DeviceFeature feature;
		if(DeviceFeature.Type.BUZZER.equals(type)){
			feature= new BuzzerFeature(this);
		}else if(DeviceFeature.Type.SPEAKER.equals(type)){
			feature= new SpeakerFeature(this);
		}else  if(DeviceFeature.Type.GPO.equals(type)){
			feature= new GPOFeature(this);
		}else  if(DeviceFeature.Type.GPI.equals(type)){
			feature= new GPIFeature(this);
		}else if(DeviceFeature.Type.SENSOR.equals(type)){
			feature= new SensorFeature(this);
		}else{
			LogUtil.logWithFrequency(getClass().getName()+"FEATURE_MISSING",200, log,"Feature not recognized "+type,3);
			return null;
		}
		
		// A feature is kept only if it can load its own settings from the map.
		if(feature instanceof XMLMarshallable){
			((XMLMarshallable)feature).fromXMap(featureMap);
		}else{
			LogUtil.logWithFrequency(getClass().getName()+"FEATURE_CLASS",200, log,"Feature cannot be unmarshalled "+type,3);
			return null;
		}
		
		return feature;
	}
	
	/**
	 * CONNECTED, STOPPED and SHUTDOWN map to AVAILABLE, RUNNING maps to IN_USE, and any other
	 * value maps to NOT_REACHABLE. Listeners are notified only when the run status actually
	 * changes, and they run before the field is assigned, so getRunStatus still returns the old
	 * value inside the callback.
	 */
	public void updateRunStatus(RemoteStatus remote){
		if(remote!=null){
			remoteStatus=remote;
			if(RemoteStatus.CONNECTED.equals(remote) || RemoteStatus.STOPPED.equals(remote) || RemoteStatus.SHUTDOWN.equals(remote)){
				if(!RunStatus.AVAILABLE.equals(runStatus)){
					notifyStatusChange(runStatus,RunStatus.AVAILABLE);
				}
				runStatus=RunStatus.AVAILABLE;
			}else if(RemoteStatus.RUNNING.equals(remote)){
				if(!RunStatus.IN_USE.equals(runStatus)){
					notifyStatusChange(runStatus,RunStatus.IN_USE);
				}
				runStatus=RunStatus.IN_USE;
			}else{
				if(!RunStatus.NOT_REACHABLE.equals(runStatus)){
					notifyStatusChange(runStatus,RunStatus.NOT_REACHABLE);
				}
				runStatus=RunStatus.NOT_REACHABLE;
			}
		}
	}
	
	/**
	 * Same snapshot-and-catch dispatch as onDeviceMessage, so one failing listener does not keep
	 * the others from hearing of the change.
	 */
	private void notifyStatusChange(RunStatus oldStatus,RunStatus newStatus){
		List<DeviceListener> snapshot;
		synchronized(listeners){
			snapshot=new ArrayList<DeviceListener>(listeners);
		}
		for(DeviceListener l:snapshot){
			try{
				l.onStatusChange(this,oldStatus,newStatus);
			}catch(Exception e){
				if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"EX_LIS_ERROR", 60000L)){
					log.info("Device["+getID()+"] Exception executing listener code: "+e.getMessage(),e);
				}
			}
		}
	}
	
	private String getAntennaKey(Antenna a){
		// Joins the three ports with dots, so reader port 1, mux port 2 and second mux port 0 give
		// "1.2.0".
		return a.getReaderPort()+"."+a.getMuxPort()+"."+a.getMuxPort2();
	}

	
	/**
	 * Shutdown is sent only when IN_USE. If it throws, dispose stops early and the listeners and
	 * status stay as they were; otherwise the device is marked DISPOSED before the server is told
	 * to drop it.
	 */
	public synchronized void dispose() throws AdvanNetLibException {
		if(RunStatus.IN_USE.equals(runStatus)){
			shutdown();
		}
		listeners.clear();
		exListeners.clear();
		runStatus=RunStatus.DISPOSED;
		advannet.disposeDevice(this);
	}
	
	
	public void setDeviceMode(DeviceMode mode) throws DeviceException{
		if(mode==null){
			throw new DeviceException(this, ERROR.INVALID_DEVICE_MODE);
		}
		//to change the mode has to be on the valid modes list
		List<DeviceMode> modes= getSystemMode().getModes();
		boolean found=false;
		// After a match only the two inner loops are left, so every device mode holding a matching
		// read mode gets it set as its active read mode, and the active device mode is not
		// changed.
		for(DeviceMode dm:modes){
			for(RFIDMode m:dm.getReadModes()){
				for(RFIDMode m2:mode.getReadModes()){
					if(m2.getMode().equals(m.getMode())){
						dm.setActiveRFIDReadMode(m);
						found=true;
						break;
					}
				}
				if(found){
					break;
				}
			}
		}
		if(!found){
			throw new DeviceException(this, ERROR.INVALID_DEVICE_MODE);
		}
	}
	
	public void setDeviceMode(DeviceMode mode,RFIDOperationMode rfMode) throws DeviceException {
		if(mode==null){
			throw new DeviceException(this, ERROR.INVALID_DEVICE_MODE);
		}
		if(rfMode==null){
			throw new DeviceException(this, ERROR.INVALID_RF_MODE);
		}
		//to change the mode has to be on the valid modes list
		boolean found=false;
		List<DeviceMode> modes= getSystemMode().getModes();
		// Here all three loops are left on the first match, so only the first matching device mode
		// is changed, and it also becomes the system's active device mode.
		for(DeviceMode dm:modes){
			for(RFIDMode m:dm.getReadModes()){
				for(RFIDMode m2:mode.getReadModes()){
					if(m2.getMode().equals(m.getMode())){
						dm.setActiveRFIDReadMode(m);
						getSystemMode().setActiveDeviceMode(dm);
						found=true;
						break;
					}
				}
				if(found){
					break;
				}
			}
			if(found){
				break;
			}
		}
		if(!found){
			throw new DeviceException(this, ERROR.INVALID_DEVICE_MODE);
		}
	}

	public Object executeOp(Op op)throws AdvanNetLibException {
		// Unlike stop and shutdown, there is no quiet return for an unreachable device; any state
		// other than AVAILABLE or IN_USE throws.
		if(!canIssueCommand()){
			throw new DeviceException(this,runStatus.toString(),ERROR.INVALID_STATUS); 
		}
		try {
			// The op is sent as a map to the device's executeOp resource, and the server's
			// response is returned to the caller.
			return AdvanNetLibUtil.putResourceAsMap(this,"/devices/{0}/executeOp",op.toXMap());
		}catch (IOException e) {
			reportException(e, ERROR.IO);
			throw new AdvanNetException(advannet, ERROR.IO, e);
		}catch (XMapParseException e) {
			reportException(e, ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet, ERROR.PARSING, null, e);
		}catch(XMapDumpException e){
			reportException(e, ERROR.FORMAT);
			throw new AdvanNetMessageException(advannet, ERROR.PARSING, null, e);
		}
	}
	
}
