/*
 * Keeps one connection to a remote server instance. It fetches resources through AdvanNetLibUtil
 * to check the server version, list and add devices, and read or write system parameters, and it
 * holds a socket on which a ConnectorThread receives pushed messages. Devices sit in two maps:
 * `devices` for those the server currently reports, and `recoverableDevices` for ones that
 * vanished or were dropped on a network error, so the same object is reused when they come back.
 * The shown code expects onInit to read configuration, validate to fill id and version, init to
 * create the listener thread, connect to open the socket and start that thread, and shutdown to
 * stop it. For each pushed message the thread reads a text header, a length line, an optional
 * content type and then the body. It decodes the message, routes it to per-device or global
 * listeners, and answers with a status line.
 */
package com.welmevio.advannetlib.impl;

import com.welmevio.advannetlib.impl.device.DefaultDevice;
import com.welmevio.advannetlib.impl.product.AdvanFitting_100Impl;
import com.welmevio.advannetlib.impl.product.AdvanPanel_100Impl;
import com.welmevio.advannetlib.impl.product.AdvanPanel_50Impl;
import com.welmevio.advannetlib.impl.product.AdvanPay_100Impl;
import com.welmevio.advannetlib.impl.product.AdvanReader_M2_150Impl;
import com.welmevio.advannetlib.impl.product.AdvanReader_M2_50Impl;
import com.welmevio.advannetlib.impl.product.AdvanReader_M4_100Impl;
import com.welmevio.advannetlib.impl.product.AdvanReader_M4_150Impl;
import com.welmevio.advannetlib.impl.product.AdvanReader_M4_150_03Impl;
import com.welmevio.advannetlib.impl.product.AdvanSafe_100Impl;
import com.welmevio.advannetlib.impl.product.AdvanSafe_M2_150Impl;
import com.welmevio.advannetlib.impl.product.AdvanSafe_M4_150Impl;
import com.welmevio.advannetlib.impl.product.AdvanShelf_100Impl;
import com.welmevio.advannetlib.impl.product.AdvanTrack_100Impl;
import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;
import com.welmevio.advannetlib.spec.AdvanNetException;
import com.welmevio.advannetlib.spec.AdvanNetFactory;
import com.welmevio.advannetlib.spec.AdvanNetLib;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetListener;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.AdvanNetServerInstanceSetter;
import com.welmevio.advannetlib.spec.AdvanNetServerListener;
import com.welmevio.advannetlib.spec.AdvanNetTransportListener;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.Device.RemoteStatus;
import com.welmevio.advannetlib.spec.device.Device.RunStatus;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.AdvanNetParam;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.spec.advannet.SystemParam;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.TimerUtil;
import com.welmevio.util.compress.LZ4Util;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.MessageException;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.FilteredIterator;
import net.ihg.util.GenericVersion;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapParseException;
import net.ihg.util.xmap.XMapUtil;

public class DefaultAdvanNetServerInstance extends InitializableBase implements AdvanNetServerInstance, AdvanNetServerInstanceSetter {

	/**
	 * getMessage compares the header's content type to these constants with exact string equality.
	 * Any other value, including the default set by the listener, goes to the generic stream
	 * parser.
	 */
	private static final String CONTENT_TYPE_LZ4 = "application/x-lz4";
	private static final String CONTENT_TYPE_XML = "text/xml";
	private static final String CONTENT_TYPE_WELMEVIO_BIN = "application/welmevio-binary";
	/**
	 * getDevices reuses the cached device maps when the last successful refresh is less than this
	 * many milliseconds old.
	 */
	private static final long OP_LAZY_TIME = 5000; // 5 seconds
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET_INSTANCE]");
	/**
	 * The largest chunk requested from the socket in one read. The body buffer starts at
	 * min(length, BUFFER_LENGTH) and growBuffer enlarges it.
	 */
	public static final int BUFFER_LENGTH = 1024;
	
	private InetAddress address;
	private GenericVersion version;
	/**
	 * Maps an operation key to the time of its last success. Only "/devices" is written, by
	 * updateDevices, and only when a listing was fully processed.
	 */
	private Map<String, Long> lastExecutedOperations = new HashMap<String, Long>();

	/**
	 * The shown methods move entries between these two maps so that an id sits in one of them at a
	 * time. addDevice, updateDevices and handleUpdateDevicesError each remove from one map what
	 * they put into the other.
	 */
	private Map<String, Device> devices = new HashMap<String, Device>();
	private Map<String, Device> recoverableDevices = new HashMap<String, Device>();
	
	private DefaultAdvanNetFactory factory;
	/**
	 * Guards init so the listener thread object is created only once.
	 */
	private boolean inited = false;
	/**
	 * Filled by validate from the server's status resource. It is used in log lines and in the
	 * listener thread's name when that thread is built.
	 */
	private String id;
	
	// listeners
	private Map<String, Collection<AdvanNetServerListener>> deviceListeners = new HashMap<String, Collection<AdvanNetServerListener>>();
	/**
	 * Every decoded message goes to these listeners before it is routed to device or global
	 * listeners.
	 */
	private Set<AdvanNetTransportListener> transportListeners = new HashSet<>();
	
	// advannet connection	
	private Socket socket;
	/**
	 * Created by init. connect and shutdown both dereference it, so init must run before either
	 * one.
	 */
	private ConnectorThread serverListener;
	/**
	 * Set by connect once the socket is open, so later connect calls do nothing.
	 */
	private boolean connected;
	/**
	 * openSocket replaces `out` and `in` each time it runs. The listener thread reads from `in`
	 * and writes status replies to `out`.
	 */
	private OutputStreamWriter out;
	private BufferedInputStream in; 
	
	// configuration
	private boolean debug;
	/**
	 * When set, updateDevices and connect log how many milliseconds they took.
	 */
	private boolean debugPerf;
	private boolean verbose;
	/**
	 * Minimum gap in milliseconds between device refresh attempts while the listener thread is in
	 * its error state.
	 */
	private int netErrorPeriod;
	private List<StateMessage> messages = new ArrayList<>();
	private String cronSpec;
	private Map<SystemParam, Object> params = new HashMap<SystemParam, Object>();
	/**
	 * Raw device maps from the latest listing, kept so retrieveDeviceFile can answer without
	 * another request.
	 */
	private List<Map> lastReadDevices;
	/**
	 * The listener thread calls notifyAll on this lock after each line it reads and sets
	 * haveReads, so any thread waiting for the connection's first data can wake.
	 */
	private Object startLock = new Object();
	/**
	 * Read timeout in milliseconds applied to every socket that openSocket creates.
	 */
	private int initialSocketTimeout;
	/**
	 * Passed only by addDevice, because adding a device can take longer than the usual resource
	 * request.
	 */
	private int addDeviceTimeout;
	
	
	
	
	
	/**
	 * Both constructors bind a new factory to this instance. The address may also come later
	 * through setAddress, but openSocket and the log lines read it.
	 */
	public DefaultAdvanNetServerInstance() {
		factory = new DefaultAdvanNetFactory(this);
	}
	
	
	public DefaultAdvanNetServerInstance(InetAddress address) {
		this.address = address;
		factory = new DefaultAdvanNetFactory(this);
	}

	/**
	 * netErrorPeriod and initialSocketTimeout are in milliseconds. Every numeric setting here
	 * defaults to 15000.
	 */
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper(); 		
		
		verbose = ch.getBoolean("verbose", false);
		debug = ch.getBooleanX("debug", "com.welmevio.advannetlib.instance.Debug", false);
		debugPerf = ch.getBooleanX("debugPerf", "com.welmevio.advannetlib.instance.DebugPerf", false);
		netErrorPeriod = ch.getInt("netErrorPeriod", 15000);
		initialSocketTimeout = ch.getInt("initialSocketTimeout", 15000);
		addDeviceTimeout = ch.getIntX("addDeviceTimeout", "com.welmevio.advannetlib.server.AddDeviceTimeout", 15000);
	}

	
	@Override
	public InetAddress getAddress() {
		return address;
	}

	
	public void setAddress(InetAddress address) {
		this.address = address;
	}


	public GenericVersion getVersion() {
		return version;
	}


	/**
	 * With a null type every stored message is returned. Otherwise the iterator skips messages
	 * whose type differs from the one given.
	 */
	public Iterator<StateMessage> getMessages(final AdvanNetEventType type) {
		if(type == null)
			return messages.iterator();
				
		return new FilteredIterator<StateMessage>(messages.iterator()) {
			@Override
			public boolean accepts(StateMessage e) {
				if(type.equals(e.getType()))
					return true;
				return false;
			}			
		};
	}


	/**
	 * The device list is refreshed only when the last success is at least OP_LAZY_TIME old. For
	 * example, after a refresh at t=10000, a call at 14000 gives 15000 < 14000, which is false, so
	 * the cache is used; a call at 15001 refreshes. A failed refresh is logged at most once a
	 * minute, at debug level, and the method returns what the map holds, which an error may have
	 * emptied.
	 */
	@Override
	public synchronized Iterator<Device> getDevices() throws AdvanNetException {
		// -1 when no refresh has succeeded yet, so -1 + 5000 is below the current time and the
		// first call always refreshes.
		long l = getLastOpTime("/devices");
		long time = System.currentTimeMillis();
		if(devices == null || l + OP_LAZY_TIME < time) {
			try {
				updateDevices();
			} catch(IOException e) {
				if(log.isDebugEnabled() && LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "GETDEV", 60000))
					log.debug("", e);
			}
		}
		// Returns a snapshot copy, so callers can iterate while a later refresh changes the map.
		return devices == null ? Collections.EMPTY_LIST.iterator() : new ArrayList<Device>(devices.values()).iterator(); 
	}


	/**
	 * Any device already known at this address, in either map, is returned without contacting the
	 * server. A recoverable match is returned as is and stays in the recoverable map. Otherwise
	 * the server is asked to add the device. Either null or an exception results from IO failures,
	 * STATUS errors and other library errors, as the catch blocks below show.
	 */
	@Override
	public synchronized Device addDevice(InetAddress address, DeviceSpec spec) throws AdvanNetException {
		for(Device d : devices.values()) {
			if(NetworkUtil.addressEquals(address, d.getNetworkSettings().getAddress())) {
				return d;
			}
		}
		for(Device d : recoverableDevices.values()) {
			if(NetworkUtil.addressEquals(address, d.getNetworkSettings().getAddress())) {
				return d;
			}
		}

		String url = null;
		if(spec == null) {
			// The URL carries the address and, when a spec is given, the spec's complete code as a
			// second segment.
			url = AdvanNetLibUtil.replaceVars("/system/devices/addByAddress/{0}", new Object[]{NetworkUtil.addressToString(address)});
		}else {
			url = AdvanNetLibUtil.replaceVars("/system/devices/addByAddress/{0}/{1}", new Object[]{NetworkUtil.addressToString(address), spec.getCode().getCompleteCode()});
		}
		
		try {
			if(log.isDebugEnabled())
				log.debug("Requesting new device[" + (spec != null ? spec.getCompactCode() : null) + "] at address: " + address);
			
			// Adding a device may take long, so a dedicated timeout is used.
			Map m = AdvanNetLibUtil.getResourceAsMap(this, null, url, false, addDeviceTimeout);
			// The device object is built from the server's reply and the caller's spec. It is then
			// taken out of the recoverable set so it lives in one map only.
			Device d = getDeviceObject(this, m, spec);
			if(recoverableDevices.containsKey(d.getID())) {
				recoverableDevices.remove(d.getID());
			}
			devices.put(d.getID(), d);
			return d;
		}catch (WelmevioCodeException e) {
			throw new AdvanNetMessageException(this, ERROR.INVALID_DEVICE_CODE , null, e);
		}catch (XMapParseException e) {
			throw new AdvanNetMessageException(this, ERROR.PARSING , null, e);
		}catch (IOException e) {
			log.info("Server[" + getAddress() + "@" + id + "]  Error initializing device@" + address + ": " + e.getMessage());
			if(log.isDebugEnabled())
				log.error("", e);
		}catch(AdvanNetLibException e) {
			log.info("Server[" + getAddress() + "@" + id + "] device@" + address + " cannot be dynamicall added. Error[" + e.getError() + "]: " + e.getMessage()); 
			if(log.isDebugEnabled())
				log.error("", e);
			// A STATUS error ends with null like an IO failure. Any other library error becomes
			// INTERNAL_ERROR.
			if(ERROR.STATUS.equals(e.getError()))
				return null;
			else
				throw new AdvanNetException(this, ERROR.INTERNAL_ERROR, e);
		}
		
		return null;
	}

	
	/**
	 * A null device is ignored. Otherwise the device's listeners and its entry in both maps are
	 * removed.
	 */
	@Override
	public synchronized void disposeDevice(Device device) {
		if(device != null) {
			deviceListeners.remove(device.getID());
			devices.remove(device.getID());
			recoverableDevices.remove(device.getID());
		}
	}


	/**
	 * Reads the status resource, stores the server id and version, and rejects versions outside
	 * the global minimum and maximum. It then appends the reported state messages. Each call
	 * appends, and earlier entries are kept.
	 */
	@Override
	public void validate() throws IOException, AdvanNetException {
		try {
			Map m = AdvanNetLibUtil.getResourceAsMap(this, "/status");
			if(log.isDebugEnabled())
				log.debug("Server[" + getAddress() + "] Status: " + m);
						
			id = (String) m.get("id");
			version = (GenericVersion) ClassFactoryUtil.getObject(ClassFactoryManager.getGlobal(), (Map) m.get("version"));
			
			// validating versions
			if(AdvanNetLib.getGlobal().getMinAdvanNetVersion().compareTo(version) > 0) {
				String msg = "AdvanNet[" + version + "] instance at ip " + address + " has a lower version than minimum supported version: " + AdvanNetLib.getGlobal().getMinAdvanNetVersion();
				throw new AdvanNetException(this, msg, ERROR.ADVANNET_SERVER_VERSION_NOT_SUPPORTED);
			}

			if(AdvanNetLib.getGlobal().getMaxAdvanNetVersion().compareTo(version) < 0) {
				String msg = "AdvanNet[" + version + "] instance at ip " + address + " has a newer version than the maximum supported version: " + AdvanNetLib.getGlobal().getMaxAdvanNetVersion();
				throw new AdvanNetException(this, msg, ERROR.ADVANNET_SERVER_VERSION_NOT_SUPPORTED);
			}
			

			// A reply with no message list leaves `messages` unchanged.
			List<Map> l = XMapUtil.getMultipleChild(m,  "messages",  "message");
			if(l != null) {			
				for(Map map : l) {				
					StateMessage sm = (StateMessage) ClassFactoryUtil.getObject(ClassFactoryManager.getGlobal(), map);
					sm.fromXMap(map);
					messages.add(sm);
				}
			}			
		}catch(MalformedURLException e) {
			throw new AdvanNetException(this, ERROR.URL, e);
		}catch (IOException e) {
			throw e;
		}catch(XMapParseException e) {
			throw new AdvanNetMessageException(this, ERROR.PARSING, null, e);
		}catch(AdvanNetMessageException e) {
			throw e;
		}
	}


	@Override
	public String toString() {
		return "AdvanNetInstance[" + getAddress() + "]";
	}

	
	/**
	 * updateDevicesError makes handleUpdateDevicesError log only when the error state begins.
	 * updateDevicesSocketTimeoutError lets one timeout pass quietly; a second timeout in a row is
	 * handled as an error. A successful refresh clears both flags.
	 */
	private boolean updateDevicesError = false;
	private boolean updateDevicesSocketTimeoutError = false;
	/**
	 * Fetches the device list from AdvanNet, creates the new devices and moves the ones no longer reported
	 * to the recoverable set.
	 * 
	 * @throws IOException
	 * @throws AdvanNetException
	 */
	@SuppressWarnings("unchecked")
	private synchronized void updateDevices() throws IOException, AdvanNetException {
		long ts = 0l;
		if(debugPerf) {
			ts = System.currentTimeMillis();
		}
		// Starts with every known id. Each id in the listing is removed, so what remains at the
		// end are devices the server no longer reports.
		Collection<String> lostIds = new HashSet<String>();
		lostIds.addAll(devices.keySet());
		try {
				Map m = AdvanNetLibUtil.getResourceAsMap(this, "/devices/jsonMinDevices");			
				if(log.isDebugEnabled())
					log.debug("Server[" + getAddress() + "] Devices map: " + m);				
				
				// The reply wraps a JSON text under "result", and that text must decode to a
				// collection. Otherwise a FORMAT error is thrown.
				String json = (String) m.get("result");
				Object obj = JSONUtil.fromJSON(json);
				if(obj == null || !(obj instanceof Collection))
					throw new AdvanNetMessageException(this, ERROR.FORMAT, m);

				Collection<Map> devs = (Collection<Map>) obj;
				// Copied so retrieveDeviceFile can search the raw maps of this listing.
				lastReadDevices = new ArrayList<Map>(devs);
				for(Map deviceMap : devs ) {
					String id = (String) deviceMap.get("id");
					String ip = (String) deviceMap.get("ip");
					RemoteStatus remote = EnumUtil.getEnumForString(RemoteStatus.class, (String) deviceMap.get("status"));
					
					if(log.isDebugEnabled())
						log.debug("Server[" + getAddress() + "] Device[" + id + "] with IP[" + ip + "] found at AdvanNet instance " + this);

					// A known device only gets its run status updated. A recoverable one is reused
					// and moved back. An unknown id needs its spec fetched before getDeviceObject
					// can build the right implementation.
					DefaultDevice dev = (DefaultDevice)devices.get(id);
					if(dev == null) {
						try {
							dev = (DefaultDevice)recoverableDevices.get(id);
							if(dev == null) {
								Map specMap = AdvanNetLibUtil.getResourceAsMap(this, AdvanNetLibUtil.replaceVars("/devices/{0}/spec", new Object[]{id}));
								if(specMap == null) {
									log.error("Server[" + getAddress() + "] Device[" + id + "] unable to retrieve device spec from device.");
									// The device is skipped for this round. Its id is not in
									// `devices`, so it is not treated as lost, and the next
									// refresh tries again.
									continue;
								}
								DeviceSpec spec = AdvanNetLibUtil.loadSpec(specMap);
								if(spec == null) {
									log.error("Server[" + getAddress() + "] Device[" + id + "] unable to retrieve device spec from xmap " + deviceMap);
									continue;
								}
								dev = (DefaultDevice)getDeviceObject(this, deviceMap, spec);
							}else {
								dev.updateRunStatus(remote);
							}
							devices.put(id, dev);
							recoverableDevices.remove(id);
						}catch(AdvanNetLibException e) {
							LogUtil.logWithFrequency(getClass().getName() + "_INIT_ERROR", 200, log, "Server[" + getAddress() + "@" + id + "]  Error initializing device]. Discarding it.", e, 2);
						}
					}else {
						dev.updateRunStatus(remote);
					}
					lostIds.remove(id);
				}
				// Lost devices whose run status is DISPOSED are dropped entirely. The others are
				// marked UNKNOWN and kept in the recoverable map so the same object returns if the
				// id reappears.
				for(String lostId : lostIds) {				
					DefaultDevice dev = (DefaultDevice) devices.get(lostId);
					if(RunStatus.DISPOSED.equals(dev.getRunStatus())){
						devices.remove(lostId);
					}else {
						dev.updateRunStatus(RemoteStatus.UNKNOWN);
						recoverableDevices.put(lostId, dev);
						devices.remove(lostId);
					}
				}
				updateDevicesError = false;
				updateDevicesSocketTimeoutError = false;
				// The timestamp is written only here. Any failure leaves it unchanged, so the next
				// getDevices call tries again.
				lastExecutedOperations.put("/devices", System.currentTimeMillis());
		
		}catch(MalformedURLException e) {
			throw new AdvanNetException(this, ERROR.URL, e);
		}catch(SocketTimeoutException e) {			
			if(updateDevicesSocketTimeoutError)
				handleUpdateDevicesError(e);
			updateDevicesSocketTimeoutError = true;
		}catch(IOException e) {
			handleUpdateDevicesError(e);
		}catch(WelmevioCodeException e) {
			throw new AdvanNetMessageException(this, ERROR.INVALID_DEVICE_CODE , null, e);
		}catch (XMapParseException e) {
			throw new AdvanNetMessageException(this, ERROR.PARSING , null, e);
		}catch(AdvanNetMessageException e) {
			throw e;
		}finally {
			if(debugPerf)
				log.info("updateDevices() time: " + (System.currentTimeMillis() - ts) + " ms");
		}		
	}

	
	/**
	 * Deals with the whole transition to in error state.
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void handleUpdateDevicesError(IOException e) throws IOException {
		// Moves the instance into its error state. It closes the socket so that the listener
		// thread's pending read fails and the thread reconnects. It also moves every device to the
		// recoverable map as UNKNOWN and always rethrows the original exception. Logging happens
		// only when the error state begins.
		if(!updateDevicesError)
			log.info("IOException[" + e.getMessage() + "] closing socket for reopening...");
		
		// closing socket, so next time will have to reconnect. 
		try {
			if(socket != null) {
				socket.shutdownInput();
				socket.close();
			}
		}catch (IOException e1) {
			if(!updateDevicesError)
				LogUtil.logWithFrequency(getClass().getName() + "SOCKETCLOSE", 200, log, "Error closing socket: " + e1.getMessage(), 4);
		}
		// The loop runs over a copy because it removes entries from `devices` as it goes.
		for(Device d : new ArrayList<Device>(devices.values())) {
			((DefaultDevice)d).updateRunStatus(RemoteStatus.UNKNOWN);
			recoverableDevices.put(d.getID(), d);
			devices.remove(d.getID());
		}
		updateDevicesError = true;	
		throw e;	
	}


	/**
	 * Builds the device implementation matching the family, tech series and product code of the spec.
	 *  
	 * @param instance
	 * @param deviceMap
	 * @param spec
	 * @return
	 * @throws AdvanNetLibException
	 * @throws WelmevioCodeException
	 */
	private Device getDeviceObject(DefaultAdvanNetServerInstance instance, Map deviceMap, DeviceSpec spec) throws AdvanNetLibException, WelmevioCodeException {
		// The "08" family check runs first, whatever the tech series, and only for ADPY_100; any
		// other code in that family falls through to the series checks. Within the series 50, 100
		// and 150 the product code picks a class. Series 200 and unmatched codes fall back to
		// DefaultDevice. For example, series 150 with ADRD_M4_150 and product revision "03" gives
		// AdvanReader_M4_150_03Impl.
		if(spec == null)
			throw new AdvanNetLibException("Device spec is missing", ERROR.MISSING_DATA);
		
		String pCode = spec.getCode().getProductCode();
		String fCode = spec.getCode().getFamilyCode();
		
		if("08".equals(fCode)) {
			if(CodeUtil.contains(pCode, WelmevioCode.ADPY_100)) {
				return new AdvanPay_100Impl(instance, deviceMap, spec);
			}
		}
		
		if(CodeUtil.isTechSeries(spec, "50")) {
			if(CodeUtil.contains(pCode, WelmevioCode.ADRD_M2_50)) {
				return new AdvanReader_M2_50Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADPN_50)) {
				return new AdvanPanel_50Impl(instance, deviceMap, spec);
			}else {
				log.warn("Server[" + getAddress() + "] Device[" + spec + "] does not have a specific class. using default device.");
			}
		}else if(CodeUtil.isTechSeries(spec, "100")) {
			if(CodeUtil.contains(pCode, WelmevioCode.ADRD_M4_100)) {
				return new AdvanReader_M4_100Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADPN_100)) {
				return new AdvanPanel_100Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADFT_100)) {
				return new AdvanFitting_100Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADSF_100)) {
				return new AdvanSafe_100Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADTR_100)) {
				return new AdvanTrack_100Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADSH_100)) {
				return new AdvanShelf_100Impl(instance, deviceMap, spec);
			}else {
				log.warn("Server[" + getAddress() + "] Device[" + spec + "] does not have a specific class. using default device.");
			}
		}else if(CodeUtil.isTechSeries(spec, "150")) {
			if(CodeUtil.contains(pCode, WelmevioCode.ADRD_M2_150)) {
				return new AdvanReader_M2_150Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADRD_M4_150)) {
				// The revision is taken from the parsed product code, so the two M4_150 classes
				// differ only by that revision.
				WelmevioCode kc = CodeUtil.parseCode(pCode);
				if(kc.getProductRevision().equals("03")) {
					return new AdvanReader_M4_150_03Impl(instance, deviceMap, spec);
				}else {
					return new AdvanReader_M4_150Impl(instance, deviceMap, spec);
				}
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADSF_M2_150)) {
				return new AdvanSafe_M2_150Impl(instance, deviceMap, spec);
			}else if(CodeUtil.contains(pCode, WelmevioCode.ADSF_M4_150)) {
				return new AdvanSafe_M4_150Impl(instance, deviceMap, spec);
			}else {
				log.warn("Server[" + getAddress() + "] Device[" + spec + "] does not have a specific class. using default device.");
			}
		}else if(CodeUtil.isTechSeries(spec, "200")) {			
			log.warn("Server[" + getAddress() + "] Device[" + spec + "] does not have a specific class. using default device.");
		}
		return new DefaultDevice(instance, deviceMap, spec);
	}
	
	
	/**
	 * Returns -1 for an operation that has never succeeded.
	 */
	private long getLastOpTime(String op) {
		Long l = lastExecutedOperations.get(op);
		return l == null ? -1 : l;
	}


	/**
	 * Fetches an arbitrary resource path. A malformed URL becomes a URL error and other IO
	 * failures become IO errors.
	 */
	@Override
	public Map retrieveFile(String file) throws AdvanNetException {
		try {
			Map m = AdvanNetLibUtil.getResourceAsMap(this, file);
			return m;
		}catch(MalformedURLException e) {
			throw new AdvanNetException(this, ERROR.URL, e);
		}catch (IOException e) {
			throw new AdvanNetException(this, ERROR.IO, e);
		}catch(XMapParseException e) {
			throw new AdvanNetMessageException(this, ERROR.PARSING, null, e);
		}catch(AdvanNetMessageException e) {
			throw e;
		}
	}
	
	
	/**
	 * Always forces a refresh, bypassing the OP_LAZY_TIME cache, and then searches the raw maps by
	 * "id". If the refresh quietly absorbs a first timeout, the search uses the previous listing.
	 * It returns null when no map matches.
	 */
	@Override
	public Map retrieveDeviceFile(String id) throws AdvanNetException {
		try {			
			updateDevices();
			if(lastReadDevices != null) {			
				for(Map m : lastReadDevices) {
					if(id.equals(m.get("id")))
						return m;
				}				
			}			
			return null;
		}catch(AdvanNetMessageException e) {
			throw e;
		}catch (IOException e) {
			throw new AdvanNetException(this, ERROR.IO, e);
		}		
	}


	@Override
	public AdvanNetFactory getFactory() {
		return factory;
	}


	/**
	 * Only creates the thread. connect starts it.
	 */
	@Override
	public synchronized void init() throws AdvanNetException {
		if(!inited) {					
			serverListener = new ConnectorThread();
			inited = true;
		}		
	}


	@Override
	public String getId() {
		return id;
	}


	/**
	 * Null arguments are ignored. Listeners are keyed by device id and each one is added only once
	 * per device.
	 */
	@Override
	public synchronized void registerListener(AdvanNetServerListener listener, Device device) {
		if(device == null || listener == null)
			return;
		
		Collection<AdvanNetServerListener> c = deviceListeners.get(device.getID());
		if(c == null) {
			c = new ArrayList<AdvanNetServerListener>();
			deviceListeners.put(device.getID(), c);
		}
		
		if(!c.contains(listener))
			c.add(listener);
	}

	
	/**
	 * Removes the listener from every device's collection. Collections left empty remain in the
	 * map.
	 */
	public synchronized void removeListener(AdvanNetServerListener listener) {
		for(Collection<AdvanNetServerListener> c : deviceListeners.values()) {
			c.remove(listener);
		}
	}
	
	/**
	 * Null is ignored. The set also ignores a listener that is already registered.
	 */
	public void registerTransportListener(AdvanNetTransportListener listener) {
		if(listener == null)
			return;		

		transportListeners.add(listener);
	}

	public void removeTransportListener(AdvanNetTransportListener listener) {
		transportListeners.remove(listener);
	}

	
	/**
	 * Closes any previous socket and connects to the fixed port 3177, waiting at most 2000 ms for
	 * the connection. It then replaces the UTF-8 writer and the buffered reader. connect calls it,
	 * and so does the listener thread when it recovers from an error.
	 */
	public void openSocket() throws IOException {
		if(socket != null)
			socket.close();
		socket = new Socket();
		socket.setSoTimeout(initialSocketTimeout);
		socket.connect(new InetSocketAddress(address, 3177), 2000);		
		if(debug)
			log.info("Server[" + getAddress() +"] Connected to advannet.");
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		  in = new BufferedInputStream(socket.getInputStream());
	}

	
	/**
	 * Only the first call does work. It opens the socket and starts the listener thread if that
	 * thread is not already running.
	 */
	@Override
	public synchronized void connect() throws IOException {
		long ts = 0;
		if(debugPerf)
			ts = System.currentTimeMillis(); 
		if(!connected) {
			socket = new Socket();
			openSocket();
			if(!serverListener.isAlive())
				serverListener.start();
			if(debugPerf) {
				long partial = System.currentTimeMillis();
				log.info("connect() connection established in " + (partial - ts) + " ms");
			}
		
			connected = true;
			
		}
	}


	/**
	 * Sets the flag the listener loop checks, then closes the socket so a blocked read fails. The
	 * thread's SocketException handler sees "Socket closed" with the flag set, logs the closure,
	 * and the loop ends.
	 */
	@Override
	public synchronized void shutdown() throws IOException {
		if(log.isDebugEnabled()) 
			log.info("Server[" + getAddress() + "] Shuting down instance..." );
			
		serverListener.shutdown = true;
		if(connected) {			
			socket.setSoTimeout(500);
			socket.shutdownInput();			
			socket.close();
		}
	}

	
	/**
	 * For each global listener, an event message goes to onError or onEvent depending on whether
	 * the event type is an error type. Other message types are only logged, with frequency limits.
	 */
	public void onAdvanNetMessage(AdvanNetMessage message) {
		// notifying the listeners
		for(AdvanNetListener l : AdvanNetLib.getGlobal().getListeners()) {
			if(message instanceof EventMessage) {
				AdvanNetEvent event = ((EventMessage)message).getEvent();
				if(event.getType().isErrorType()) {
					l.onError(event);
				}else {
					l.onEvent(event);
				}	
			}else {				
				LogUtil.logWithFrequency(getClass().getName() + "UNKNOWN_TYPE", 200, log, "Unknown message type: " + message.getClass().getName(), 3);
			}
		}
	}	
	
	
	/**
	 * Runs the read loop for pushed messages on the socket that openSocket opened. Its state is
	 * touched only by this thread, except `shutdown`, which the outer shutdown method sets.
	 */
	private class ConnectorThread extends Thread {

		private boolean shutdown;
		/**
		 * Set when the stream ends, when garbage arrives, or when an exception escapes. The next
		 * loop pass then refreshes devices and reopens the socket.
		 */
		private boolean isInError;
		/**
		 * Starts at -1, so the first pass in the error state refreshes devices at once instead of
		 * waiting netErrorPeriod.
		 */
		private long lastNetError = -1;
		private boolean haveReads = false;
				
		
		
		public ConnectorThread() {
			// The name uses the id held when the thread is built, so init must follow validate for
			// the name to include it.
			super("Listener:" + DefaultAdvanNetServerInstance.this.id);
		}

		
		@Override
		public void run() {		
			while(!shutdown) {
				try {
					// A device refresh is tried at most once per netErrorPeriod, and it is
					// expected to fail while the link is down. If openSocket throws, the
					// IOException handler below sleeps and the state stays in error. After a
					// successful reopen, the devices are refreshed again so they return from the
					// recoverable map.
					if(isInError) {
						if(lastNetError + netErrorPeriod < System.currentTimeMillis()) {
							try {
								updateDevices();
							}catch(AdvanNetException e) {
								if(log.isDebugEnabled())
									LogUtil.logWithTimeFrequency(getClass().getName() + "ERROR_UPD_DEV", 60000, log, "Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Exception updating devices. This is normal as we are in IO error condition: " + e.getMessage(), 1);
							}
							lastNetError = System.currentTimeMillis();
						}						
						openSocket();
						isInError = false;
						try {
							updateDevices();
						}catch(AdvanNetException e) {
							log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Exception updating devices: " + e.getMessage(), e);
						}
						
					}
					
					if(verbose)
						log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() +"] Reading from AdvanNet instance...");
					// waiting until there is some data
					String line = StreamUtil.readLine(DefaultAdvanNetServerInstance.this.in, "UTF-8", true, true);
					// releasing socket initialization lock, as we have data
					synchronized (startLock) {
						startLock.notifyAll();
						haveReads = true;
					}
					
					// reading header
					if(line == null)
						isInError = true;
					else {
						int errorCounter = 0;
						boolean serveRequest = false;

						while(true) {
							if(line != null) {
								if(line.startsWith("ADVANNET")) {
									serveRequest = true;
									break;
								}
								if(errorCounter++ > 100) {
									log.warn("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Receiving garbage data[" + line + "]. Resetting connection");
									isInError = true;
									break;
								}
								line = StreamUtil.readLine(DefaultAdvanNetServerInstance.this.in, "UTF-8", true, true);
							}
							else {
								isInError = true;
								break;
							}
						}
						if (!isInError) {
							if (serveRequest) {

								if (verbose) {
									log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Header: " + line);
								}
								/* Stage1 - parse version */
								String version = StringUtil.getLastPart(line, "/");
								if (ObjectHelper.isVoid(version)) {
									sendError(400);
								} else if (!"1.0".equals(version)) {
									sendError(600);
								}

								/* Stage2 - get Content-length */

								line = StreamUtil.readLine(DefaultAdvanNetServerInstance.this.in, "UTF-8", true, true);
								if (line == null) {
									isInError = true;
									continue;
								}
								if (verbose)
									log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Content-length: " + line);

								// parse length
								int length = 0;
								try {
									String ss = StringUtil.getLastPart(line, ":");
									length = (ObjectHelper.isVoid(ss)) ? 0 : Integer.parseInt(ss);
								} catch (NumberFormatException e) {
									LogUtil.logWithFrequency(getClass().getName() + "LENGTH_ERROR", 200, log, "Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Invalid header length: " + length, 4);
									sendError(411);
									continue;
								}

								if (verbose)
									log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Msg length: " + length);

								// reading new line to see if we have a content-type

								line = StreamUtil.readLine(DefaultAdvanNetServerInstance.this.in, "UTF-8", true, true);
								if (line == null) {
									isInError = true;
									continue;
								}								
																
								String encoding = "application/xml";
								
								boolean addLine = false;
								if(StringUtil.startsWithIgnoreCase(line, "Content-Type")) {								
									if (verbose)
										log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Content-type: " + line);									
									
									encoding = StringUtil.getLastPart(line, ":");																
								}else {
									addLine = true;
								}								
								
								// reading body													
								if (length > 0) {
									// For example, a length of 3000 starts with a 1024-byte
									// buffer.
									byte[] buf = new byte[Math.min(length, BUFFER_LENGTH)];
									int bufferLength = (length > BUFFER_LENGTH) ? BUFFER_LENGTH : length;
									int l = -1;
									int offset = 0;
									// When there is no Content-Type line, the line already read is
									// copied to the start of the body.
									if(addLine) {
										byte[] lineByte = line.getBytes("UTF-8");
										buf = growBuffer(buf, lineByte.length, length);
										System.arraycopy(lineByte, 0, buf, 0, lineByte.length);
										offset = lineByte.length;
										bufferLength -= lineByte.length;	// decreasing buffer size as we have written.									
									}else {
										// an empty separator line is expected here
										line = StreamUtil.readLine(DefaultAdvanNetServerInstance.this.in, "UTF-8", true, true);
										if(!ObjectHelper.isVoid(line)) {
											log.warn("Expecting an empty line, but received data... Using it as part of the incoming data");
											byte[] lineByte = line.getBytes("UTF-8");
											buf = growBuffer(buf, lineByte.length, length);
											System.arraycopy(lineByte, 0, buf, 0, lineByte.length);
											offset = lineByte.length;
											bufferLength -= lineByte.length;	// decreasing buffer size as we have written.	
										}
									}
									
									// The chunk size is recomputed from what remains. For length
									// 3000 at offset 0 it is 1024. After a full read, 1976
									// remains, so it stays 1024 and the buffer grows to 2048. At
									// offset 2048 the chunk is 952 and the buffer grows to 3000.
									bufferLength = Math.min(BUFFER_LENGTH, length - offset);
									while(true) {
										buf = growBuffer(buf, offset + bufferLength, length);
										// A read may return fewer bytes than asked for, so the
										// loop continues until offset equals length.
										l = in.read(buf, offset, bufferLength);
										offset += l;
										if (offset == length) {
											if (debug) {
												log.info("Server[" + getAddress() + "] Received: " + new String(buf, "UTF-8"));
												log.info("Server[" + getAddress() + "] Received[" + buf.length + "]: " + Arrays.toString(buf));
											}
											if (verbose)
												log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Writing to AdvanNet instance...");
											AdvanNetMessage msg = null;
											String deviceId = null;
											String s = null;
											try {												
												// A null result, such as a failed LZ4 decompression,
												// is turned into an IOException so it gets the same
												// 601 reply as other decoding errors.
												msg = getMessage(buf, encoding);
												if(msg == null)
													throw new IOException("Unable to decode message");
												if(verbose)
													log.debug("TYPE " + msg.getType() + " CLASS " + msg.getClass().getName());
												// check if it is a device message or event message of a device
												if(msg instanceof DeviceMessage) {
													deviceId = ((DeviceMessage) msg).getDeviceId();
													if(ObjectHelper.isVoid(deviceId))
														LogUtil.logWithFrequency(getClass().getName() + "DEVICEID_IS_EMPTY", 200, log, "Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] DeviceMessage has an empty deviceId property!! " + msg, 3);
												}else if(msg instanceof EventMessage) {
													EventMessage em = (EventMessage)msg;
													AdvanNetEvent ev = em.getEvent();
													if(ev instanceof DeviceEvent) {
														deviceId = ((DeviceEvent)ev).getDeviceId();
													}
												}
												
												if (debug)
													log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Received msg[" + msg.getType() + "] from device[" + deviceId + "]");

												// Transport listeners see every decoded message
												// before routing. notifyTransportListeners catches
												// and logs their exceptions.
												if(transportListeners.size() > 0)
													notifyTransportListeners(msg);	
											}catch (XMapParseException e) {
												s = (msg != null) ? msg.toString() : ""; 
												if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "XMapParseException", 60000)) {
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] XMapParseException parsing message: " + s, e);
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Content-Length: " + length);
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Content-Type: " + encoding);
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Raw message: " + new String(buf));													
												}												
												// A decoding failure is answered with 601 and the
												// message is not routed.
												sendError(601);
												serveRequest = false;
											}catch (InvalidFormatException e) {
												s = (msg != null) ? msg.toString() : ""; 
												if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "InvalidFormatException", 60000)){
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] InvalidFormatException parsing message: " + s, e);
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Content-Length: " + length);
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Content-Type: " + encoding);
													log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Raw message: " + new String(buf));
												}

												sendError(601);
												serveRequest = false;
											}catch (IOException e) {
												s = (msg != null) ? msg.toString() : ""; 												
												LogUtil.logWithFrequency(getClass().getName() + "IOException", 20, log, "Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] IOException parsing message: " + s, e, 4);
												sendError(601);
												serveRequest = false;
											}
											
											if(!serveRequest)
												break;

											// Messages without a device id go to the global
											// listeners. For a device id with no registered
											// listeners, the message is not delivered, yet 200 is
											// still sent.
											if (ObjectHelper.isVoid(deviceId))
												onAdvanNetMessage(msg);
											else {
												// A copy taken under the instance lock, so
												// registering or removing listeners on other threads
												// cannot disturb this loop.
												Collection<AdvanNetServerListener> listeners = getDeviceListeners(deviceId);
												if (listeners != null) {
													for (AdvanNetServerListener listener : listeners) {
														// notify each listener
														try {
															if(msg instanceof DeviceMessage)
																listener.onDeviceMessage((DeviceMessage) msg);
															else
																listener.onAdvanNetMessage(msg);
														}catch (Exception e) {
															if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "LIS_ERROR", 60000))												
																log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Exception executing listener code: " + e.getMessage(), e);
															// A listener exception is logged and answered with
															// 500 instead of 200. The remaining listeners still
															// run.
															sendError(500);
															serveRequest = false;
														}													
													}
												}
											}
											if(!serveRequest)
												break;

											// 200 is sent only after every listener has returned
											// without an exception.
											send(200);
											break; // end of loop
										}
										if(length - offset > BUFFER_LENGTH)
											bufferLength = BUFFER_LENGTH;
										else 
											bufferLength = length - offset;
									}
								}
							}
						}
					}
				}catch( SocketException e) {
					// A closed socket during shutdown is the expected exit. The loop condition
					// then ends the thread without entering the error state.
					if("Socket closed".equals(e.getMessage()) && shutdown) {
						log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] connection closed");
						if(log.isDebugEnabled())
							log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] SocketException receiving message: " + e.getMessage());
					}else {
						if(!debug && LogUtil.shouldLogWithTimeFrequency(getClass().getName() + getAddress() + "X", 600000))
							log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] SocketException receiving message: " + e.getMessage());
						if(debug || log.isDebugEnabled()) {
							log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] SocketException receiving message: " + e.getMessage());
							log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] ", e);
						}
						// Socket error.
						isInError = true;
						try {
							// Waits for a delay from TimerUtil before the next pass reconnects. An
							// interrupt during the wait ends the thread.
							Thread.sleep(TimerUtil.getTime(getClass().getName(), 2000, 65000, TimerUtil.Type.DOUBLE_TIL_MAX));
						}catch(InterruptedException e1) {
							log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] InterruptedException caught. Terminating thread.");
							break;
						}
					}
				}catch(IOException e) {					
					log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] IOException receiving message: " + e.getMessage());
					if(debug || log.isDebugEnabled()) {
						log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] ", e);
					}
					// Socket error.
					isInError = true;
					try {
						Thread.sleep(TimerUtil.getTime(getClass().getName(), 2000, 65000, TimerUtil.Type.DOUBLE_TIL_MAX));
					}catch(InterruptedException e1) {
						log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] InterruptedException caught. Terminating thread.");
						break;
					}
				}catch(Exception e) {
					// catching other exceptions
					log.error("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] Exception receiving message: " + e.getMessage(), e);
					if(debug || log.isDebugEnabled())
						log.error("", e);					
					// Socket error.
					isInError = true;
					try {
						Thread.sleep(TimerUtil.getTime(getClass().getName(), 2000, 65000, TimerUtil.Type.DOUBLE_TIL_MAX));
					}catch(InterruptedException e1) {
						log.info("Server[" + DefaultAdvanNetServerInstance.this.getAddress() + "] InterruptedException caught. Terminating thread.");
						break;
					}
				}
			}
		}

		
		/**
		 * Status lines take the form "ADVANNET/1.0 <code> KO" or "... OK", ending with a newline.
		 * Each is flushed at once so the peer is not left waiting for the reply.
		 */
		private void sendError(int errorCode) throws IOException {
			out.write("ADVANNET/1.0 " + errorCode + " KO" + StringUtil.NEW_LINE);
			out.flush();
		}

		private void send(int code) throws IOException {
			out.write("ADVANNET/1.0 " + code + " OK" + StringUtil.NEW_LINE);
			out.flush();
		}
	}


	/**
	 * Returns the live set, not a copy.
	 */
	public Set<AdvanNetTransportListener> getTransportListeners() {
		return transportListeners;
	}


	/**
	 * Returns null when the device has no listeners. Otherwise it returns a copy taken under the
	 * instance lock.
	 */
	private synchronized Collection<AdvanNetServerListener> getDeviceListeners(String deviceId) {
		Collection<AdvanNetServerListener> c = deviceListeners.get(deviceId);
		return c == null ? null : new ArrayList<AdvanNetServerListener>(c);
	}


	/**
	 * Returns the same array when it already holds `needed` bytes. Otherwise it doubles the
	 * capacity until the length passes max/2, then jumps to max, and never goes beyond max. For
	 * example, with max 3000 a 1024-byte buffer becomes 2048, and a 2048-byte buffer becomes 3000.
	 */
	private static byte[] growBuffer(byte[] buf, int needed, int max) {
		if(needed <= buf.length)
			return buf;
		int size = Math.max(needed, buf.length > max / 2 ? max : buf.length * 2);
		return Arrays.copyOf(buf, Math.min(size, max));
	}


	/**
	 * LZ4 bodies are decompressed and then parsed by the generic stream parser. Binary bodies are
	 * parsed directly from the byte array. A decompression error returns null instead of throwing.
	 */
	public AdvanNetMessage getMessage(byte[] buf, String encoding) throws InvalidFormatException, XMapParseException, IOException, MessageException {
		if(encoding.equals(CONTENT_TYPE_LZ4)) {
			try {
				buf = LZ4Util.uncompressByteArray(buf);
			} catch (Exception e) {
				log.error("Error uncompressing message. Msg length: " + buf.length + " Error: " + e.getMessage());
				return null;
			}
		}else if(encoding.equals(CONTENT_TYPE_WELMEVIO_BIN)){
			return (AdvanNetMessage) MessageUtil.parseMessageFromByteArray(buf, 0, buf.length);
		}
		
		return (AdvanNetMessage) MessageUtil.parseMessage(new ByteArrayInputStream(buf), false, true);
	}


	/**
	 * Each listener runs inside its own try block, so one failing listener does not stop the rest.
	 */
	private void notifyTransportListeners(AdvanNetMessage msg) {
		for(AdvanNetTransportListener l : transportListeners) {
			try {
				l.onAsynchReceive(msg);
			}catch (Exception e) {
				if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "TR_LIS_ERROR", 60000))												
					log.error("Server[" + getAddress() + "] Exception executing transport listener code: " + e.getMessage(), e);
			}													
		}
	}


	
	/**
	 * Maps a SystemParam path prefix to a resource path and a property path. It fetches the
	 * resource and converts the value at that property to the parameter's class. Non-SystemParam
	 * params and unrecognised paths return null.
	 */
	@Override
	public Object getParameter(Param param) throws ParamException {			

		String file = null;
		String property = null;
		String id = null;
		
		if(param instanceof SystemParam) {		
			String path = param.getPath();			
			try {
				if(path.startsWith("/advannet/processor/byId")){
					file = "/system/processor/byId/{0}";
					id = RegexpUtil.findMatch(path, AdvanNetParam.PROCESSOR_ID);
					property = RegexpUtil.findMatch(path, AdvanNetParam.PROCESSOR_FIELD);
					// Slashes become dots for ObjectHelper.invokeCall. For example, a field of
					// "a/b" becomes "a.b".
					property = property.replace('/', '.');
				}else if(path.startsWith("/advannet/controller")) {
					file = "/system/controller";
					property = RegexpUtil.findMatch(path, AdvanNetParam.CONTROLLER_FIELD);
					property = property.replace('/', '.');
					// The controller path has no {0} placeholder. The "." value only lets the
					// emptiness check below pass.
					id = ".";
				}else if(path.startsWith("/advannet/services/byId")){
					file = "/system/services/byId/{0}";
					id = RegexpUtil.findMatch(path, AdvanNetParam.SERVICES_ID);
					property = RegexpUtil.findMatch(path, AdvanNetParam.SERVICES_FIELD);
					property = property.replace('/', '.');
				}
			}catch (IOException e) {
				throw new ParamException("Server[" + getAddress() + "] IOException: " + e.getMessage(), e);
			}				
		}else {			
			LogUtil.logWithFrequency(getClass().getName() + "UNKNOWN_PARAM", 200, log, "Unknown param type: " + param, 3);		
		}
		
		if(ObjectHelper.isVoid(id) || ObjectHelper.isVoid(file) || ObjectHelper.isVoid(property)) {
			LogUtil.logWithFrequency(getClass().getName() + "UNKNOWN_PARAM2", 200, log, "Server[" + getAddress() + "] Unable to fetch param: " + param, 3);
			return null;
		}else {
			file = AdvanNetLibUtil.replaceVars(file, new String[]{id});			
			try {				
				Map m = AdvanNetLibUtil.getResourceAsMap(this, file);
				Object value = ObjectHelper.invokeCall(m, property);
				return ObjectHelper.figureOutObject(param.getClazz(), value);
			}catch (AdvanNetMessageException e) {
				throw new ParamException(AdvanNetConstants.ERROR.FORMAT.toString(), e);
			}catch (XMapParseException e) {
				throw new ParamException(AdvanNetConstants.ERROR.FORMAT.toString(), e);
			}catch (IOException e) {
				throw new ParamException(AdvanNetConstants.ERROR.IO.toString(), e);
			}catch(Exception e) {
				throw new ParamException(AdvanNetConstants.ERROR.INTERNAL_ERROR.toString(), e);
			}
		}
		
	}

	
	/**
	 * Unboxing a null result, which getParameter returns for unrecognised paths, throws
	 * NullPointerException.
	 */
	public int getIntParameter(Param param) throws ParamException {
		return (Integer) getParameter(param);
	}


	public long getLongParameter(Param param) throws ParamException {
		return (Long) getParameter(param);
	}


	/**
	 * A read-modify-write of the whole resource. The resource map is fetched, the value at the
	 * property path is replaced, and the map is written back with putResourceAsMap. A property the
	 * map does not hold gives INTERNAL_ERROR and nothing is written.
	 */
	@Override
	public void setParameter(Param param, Object value) throws ParamException {
		
		String file = null;
		String property = null;
		String id = null;
		
		if(param instanceof SystemParam) {
			String path = param.getPath();
			try {
				if(path.startsWith("/advannet/processor/byId")){
					file = "/system/processor/byId/{0}";
					id = RegexpUtil.findMatch(path, AdvanNetParam.PROCESSOR_ID);
					property = RegexpUtil.findMatch(path, AdvanNetParam.PROCESSOR_FIELD);
					property = property.replace('/', '.');
				}
				else if(path.startsWith("/advannet/controller")) {
					file = "/system/controller";
					property = RegexpUtil.findMatch(path, AdvanNetParam.CONTROLLER_FIELD);
					property = property.replace('/', '.');
					id = ".";
				}else if(path.startsWith("/advannet/services/byId")){
					file = "/system/services/byId/{0}";
					id = RegexpUtil.findMatch(path, AdvanNetParam.SERVICES_ID);
					property = RegexpUtil.findMatch(path, AdvanNetParam.SERVICES_FIELD);
					property = property.replace('/', '.');
				}
			}catch (IOException e1) {
				throw new ParamException("IOException: " + e1.getMessage(), e1);
			}		
		}else {			
			LogUtil.logWithFrequency(getClass().getName() + "UNKNOWN_PARAMSET", 200, log, "Server[" + getAddress() + "] Unknown param type: " + param, 3);		
		}
		
		if(ObjectHelper.isVoid(id) || ObjectHelper.isVoid(file) || ObjectHelper.isVoid(property)) {
			LogUtil.logWithFrequency(getClass().getName() + "UNKNOWN_PARAMSET2", 200, log, "Server[" + getAddress() + "] Unable to fetch param: " + param, 3);
			return;
		}

		file = AdvanNetLibUtil.replaceVars(file, new String[]{id});
		try {
			Map m = AdvanNetLibUtil.getResourceAsMap(this, file);			
			if(!XMapUtil.replaceValue(m, property, value)) {
				throw new ParamException(AdvanNetConstants.ERROR.INTERNAL_ERROR.toString());
			}
			
			AdvanNetLibUtil.putResourceAsMap(this, file, m);
		}catch (AdvanNetMessageException e) {
			throw new ParamException(AdvanNetConstants.ERROR.FORMAT.toString(), e);
		}catch (XMapParseException e) {
			throw new ParamException(AdvanNetConstants.ERROR.FORMAT.toString(), e);
		}catch (IOException e) {
			throw new ParamException(AdvanNetConstants.ERROR.IO.toString(), e);
		}catch(Exception e) {
			throw new ParamException(AdvanNetConstants.ERROR.INTERNAL_ERROR.toString(), e);
		}
	}



	/**
	 * Boxes the value and delegates to the Object overload.
	 */
	public void setParameter(Param param, int value) throws ParamException {
		setParameter(param, (Object) value);
	}


	public void setParameter(Param param, long value) throws ParamException {
		setParameter(param, (Object) value);
	}

	
	public void setParameterIfNotExists(Param param, Object value) throws ParamException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}


	public void setParameterIfNotExists(Param param, int value) throws ParamException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}


	public void setParameterIfNotExists(Param param, long value) throws ParamException {		
		throw new RuntimeException("NOT_IMPLEMENTED");
	}


	public Object[] getParameterOptions(Param param) {		
		return new Object[] {};
	}
	
}
