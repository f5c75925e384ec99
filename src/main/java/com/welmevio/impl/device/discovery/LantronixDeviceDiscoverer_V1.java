/*
 * Discovers Lantronix comm modules on the local network by sending UDP discovery requests on each
 * eligible interface, turning replies into NetworkDevice models, resolving those into Device
 * objects and raising FIRST_HI, HI and BY events. A cron tick or start() calls executeDiscovery,
 * which takes the single-permit semaphore and schedules ProtocolExecutor; the executor runs
 * foundDevices, updates the shared maps and releases the permit when it finishes. The same
 * semaphore serializes forced discover(true) scans, pingDevice and single-address lookups through
 * getNetworkDevice, which probe one address by UDP and then TCP. Caches are keyed by MAC string
 * (deviceCache, currentDevices, allDevices) or by InetAddress (ndCache, ndCandidates), so one
 * device can appear in both kinds of map.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.impl.device.discovery.lantronix.LantronixNetworkDevice_V1;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_AR;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_BG;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_NR;
import com.welmevio.impl.device.discovery.lantronix.XPort;
import com.welmevio.lantronix.LantronixDiscovererExecutor;
import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.os.OSManager;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.discovery.WelmevioDiscoveryProtocol;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LantronixDeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.NetworkDeviceUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LantronixDeviceDiscoverer_V1 extends DeviceDiscovererSupport implements CronCallback {
  
  private static final ClassLog log = ClassLog.getClassLog("[DEVICE_DISCOVERY]");
  
  /**
   * Network devices keyed by address, filled only when firmware info was obtained; discovery
   * reuses these entries instead of querying the device again, and getNetworkDevice checks here
   * first.
   */
  private Map<InetAddress, NetworkDevice> ndCache = new ConcurrentHashMap<InetAddress, NetworkDevice>();
  /**
   * Devices that answered the UDP discovery but were not stored as ready devices; served by
   * discoverCandidates and used as a fallback in getNetworkDevice, and removed once the same
   * address later resolves with firmware.
   */
  private Map<InetAddress, NetworkDevice> ndCandidates = new HashMap<InetAddress, NetworkDevice>();
  /**
   * MAC string to resolved Device, so resolve() hands back the same Device instance for a MAC on
   * every later cycle; entries are only ever added.
   */
  private Map<String, Device> deviceCache = new HashMap<String, Device>();
  /**
   * Address string to exported XML comm-module configuration; its keys make the export happen once
   * per device address.
   */
  private Map<String, String> confCache = new HashMap<String, String>();
  /**
   * Every MAC reported in a cycle, used to choose between FIRST_HI (never seen) and HI (seen
   * before); a MAC is removed only when notifying a listener about it throws IOException.
   */
  private Set<String> allDevices = new HashSet<String>();
  /**
   * MACs present at the end of the last cycle with their Device; returned by discover(false) and
   * used as the baseline for detecting lost devices.
   */
  private Map<String, Device> currentDevices = new ConcurrentHashMap<String, Device>();
  
  private boolean sendPacketType0;
  private boolean sendPacketType1;
  /**
   * socketTimeout is the receive timeout in milliseconds and rounds the number of receive attempts
   * per interface; each attempt reads at most one packet, so with the defaults 1000 and 3 at most
   * three replies are handled per interface and a silent interface costs about three seconds.
   */
  private int socketTimeout;
  private int rounds;
  
  /**
   * One permit shared by the discovery cycle, forced discovery, ping and single-address lookup.
   * The permit taken in executeDiscovery is released by ProtocolExecutor, not by executeDiscovery
   * itself, unless scheduling fails.
   */
  private Semaphore sem = new Semaphore(1);
  /**
   * A single executor instance is scheduled for every cycle; the semaphore keeps two runs from
   * overlapping.
   */
  private ProtocolExecutor executor = new ProtocolExecutor();
  private String monitorCronSpec;
  private boolean startNewDevices;
  private boolean scanAllInterfaces;
  /**
   * When true, a scheduled cycle releases the permit and returns without scanning; cron ticks
   * still schedule it.
   */
  private boolean paused = false;
  /**
   * When true, no cron specification is registered, executeDiscovery returns at once and
   * waitForFirstCycle never blocks.
   */
  private boolean doNotExecuteDiscovery;
  /**
   * generateBy enables one BY event per cycle for devices that disappeared; generateHi enables HI
   * events for devices that come back after being seen before. FIRST_HI events are raised
   * regardless of these flags.
   */
  private boolean generateBy;
  private boolean generateHi;
  
  /**
   * Set only by start(); cron callbacks do nothing until then, so registering in onInit does not
   * by itself start scanning.
   */
  private boolean started;
  
  /**
   * Used only by the XML variant of resolveDevice to read the MAC address from an exported
   * configuration.
   */
  private XPath xpath = XPathFactory.newInstance().newXPath();

  /**
   * List of Network Interfaces MAC addresses where device discovery is allowed.
   * If this variable is null or empty, then devices will be discovered regardless of its
   * MAC address. Otherwise, only devices connected through the specified MAC
   * addresses will be discovered. 
   */
  private ArrayList<byte[]> allowedMacs;
  
  /**
   * Lock and flag for waitForFirstCycle; the flag is set and waiters woken at the end of every
   * executor run that gets past the pause check, not only the first one.
   */
  private Object firstCycleLock = new Object();
  private AtomicBoolean firstCycleEnded = new AtomicBoolean(false);
  /**
   * Checked by executeDiscovery, by the executor callback and inside the UDP receive loop so
   * in-flight scans stop early after shutdown().
   */
  private boolean shuttingDown;
  private CronHandler monitorCronSpecHandler;
  
  public LantronixDeviceDiscoverer_V1() {
  }
  
  @Override
  public void onInit() {
    // Settings are read with defaults: both packet types on, 1000 ms timeout, 3 rounds, a cron
    // spec that fires every minute, and all interfaces scanned.
    super.onInit();

    ConfigurationHelper config = getConfigurationHelper();
    this.sendPacketType0 = config.getBoolean("sendPacketType0", true);
    this.sendPacketType1 = config.getBoolean("sendPacketType1", true);
    this.socketTimeout = config.getInt("socketTimeout", 1000);
    this.rounds = config.getInt("rounds", 3);
    this.monitorCronSpec = config.getString("monitorCronSpec", "*/1 * * * *");
    this.startNewDevices = config.getBoolean("startNewDevices", false);
    this.scanAllInterfaces = config.getBoolean("scanAllInterfaces", true);
    this.doNotExecuteDiscovery = config.getBoolean("doNotExecuteDiscovery", false);
    this.generateBy = config.getBoolean("generateBy", false);
    this.generateHi = config.getBoolean("generateHi", false);
    
    try {
      String tmp = config.getString("allowedMacs");
      // An absent or empty allowedMacs setting leaves the list null, and isAllowedMac then accepts
      // every interface. Entries are comma separated and parsed with
      // NetworkUtil.macFromFormattedString; a parse failure is only logged.
      if (!ObjectHelper.isVoid(tmp)) {
        List<String> interfaceMacs = StringUtil.toList(tmp, ",");
        allowedMacs = new ArrayList<byte[]>();
        byte[] mac;
        int count = interfaceMacs.size();
        for (int i = 0; i < count; i++) {
          mac = NetworkUtil.macFromFormattedString(interfaceMacs.get(i));
          allowedMacs.add(mac);
        }
        if (allowedMacs.size() > 0) {
          log.warn("Filtering devices by MAC address. Allowed MACS are: " + allowedMacs);
        }
      }
    } catch (Exception e) {
      log.error("Unable to parse allowed mac addresses.");
    }

    // Registration only; the callback ignores ticks until start() has set started.
    if (!this.doNotExecuteDiscovery) {
      this.monitorCronSpecHandler = CronManager.getGlobal().addSpecification(this.monitorCronSpec, this);
    }
  }
  
  @Override
  public synchronized Iterator<Device> discover(boolean force) {
    List<Device> list = new ArrayList<Device>();

    if (force) {
      Device d;
      try {
        this.sem.acquire();
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns an empty iterator rather than scanning without
        // the permit.
        Thread.currentThread().interrupt();
        return list.iterator();
      }
      try {
        Map<String, NetworkDevice> available = foundDevices();
        NetworkDevice nd;
        if (available != null) {
          for (String mac : available.keySet()) {
            nd = available.get(mac);
            // Devices already known from the last cycle are skipped, so a forced call reports only
            // newcomers.
            if (!currentDevices.containsKey(mac)) {
              d = resolve(nd);
              if (d == null) {
                log.warn("discover() Unable to resolve device from network device: " + nd);
                continue;
              }
              list.add(d);
            }
          }
        }
      } finally {
        this.sem.release();
      }
      return list.iterator();
    } else {
      // Iterates the concurrent map directly, so changes made by a running cycle may or may not
      // show up, and no ConcurrentModificationException is thrown.
      return currentDevices.values().iterator();
    }
  }
  
  // TODO support methods with the semaphore thing
  public synchronized Iterator<Device> discover() {
    return discover(false);
  }
  
  @Override
  public synchronized Iterator<NetworkDevice> discoverCandidates() {
    return this.ndCandidates.values().iterator();
  }
  
  /**
   * Marks discovery as started and runs a cycle immediately instead of waiting for the next cron
   * tick.
   */
  public void start() {
    this.started = true;
    executeDiscovery();
  }
  
  @Override
  public boolean callback(CronHandler handler) {
    // Ticks before start() are ignored; the handler keeps returning true either way.
    if (this.started) {
      executeDiscovery();
    }
    return true;
  }
  
  private void executeDiscovery() {
    // Uses tryAcquire rather than acquire so a trigger arriving while a cycle is running is
    // dropped instead of queued. On success the permit is handed to the scheduled executor, which
    // releases it in its finally block; if scheduleTask returns null nothing will run, so the
    // permit is released here to keep later triggers from being locked out.
    if (doNotExecuteDiscovery || this.shuttingDown) {
      return;
    }
    
    try {
      if (!this.sem.tryAcquire()) {
        log.warn("executeDiscovery() discovery execution already in progress...");
        return;
      }
      
      SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
      if (service.scheduleTask(this.executor, 1l, TimeUnit.MILLISECONDS) == null) {
        this.sem.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private Device resolve(NetworkDevice nd) {
    // Looks up the device by the MAC string of its interface and returns a cached Device
    // unchanged. Otherwise tries static resolution, then dynamic resolution from the firmware
    // info; a dynamically resolved device gets an ID from DeviceUtil.getId plus the network
    // device, its IP and DYNAMIC config mode. Either way the network device and firmware are then
    // attached when the types allow it. A null result is not cached, so resolution is retried on
    // the next cycle.
    String mac = NetworkUtil.getMacAddress(nd.getNetwork().getMacAddress());
    Device d = deviceCache.get(mac);
    if (d == null) {
      DeviceResolver dr = DeviceManager.getGlobal().getDeviceResolver();

      d = dr.resolveStatic(nd);
      if (d == null) {
        d = dr.resolveDynamic(nd.getFirmwareInfo());
        if (d != null) {
          d.setID(DeviceUtil.getId(d, nd));
        }
        if (d instanceof DeviceSetter) {
          ((DeviceSetter) d).setReaderNetworkDevice(nd);
          ((DeviceSetter) d).setMainReaderIP(nd.getNetwork().getAddress().getHostAddress());
          ((DeviceSetter) d).setDeviceConfig(Device.DeviceConfigMode.DYNAMIC);
        } else if (d != null) {
          log.warn("Device[" + d.getID() + "] " + d.getSpec() + " does not accept setting a comm module.");
        }
      }

      if (d != null) {
        if (d instanceof DeviceSetter) {
          ((DeviceSetter) d).setReaderNetworkDevice(nd);

          FirmwareInfo fi = nd.getFirmwareInfo();
          DeviceSpec spec = d.getSpec();
          // Firmware is copied onto the spec only when the network device has firmware info and
          // the spec accepts being changed.
          if (fi != null && spec instanceof DeviceSpecSetter) {
            ((DeviceSpecSetter) spec).setFirmware(DeviceUtil.createFirmware(fi));
          }
        } else {
          log.warn("Device[" + d.getID() + "] " + d.getSpec() + " does not accept setting a comm module.");
        }

        deviceCache.put(mac, d);
      }
    }

    return d;
  }
  
  private NetworkDevice parseResponseFromTCP(InetAddress remote)
      throws DeviceConnectException {
    NetworkDevice nd = null;
    
    byte[] buff = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte)0xf6 };
    Socket socket = new Socket();
    int length = 0;
    boolean error = false;
    try {
      int tcpTimeout = 1500;
      socket.setSoTimeout(tcpTimeout);
      socket.connect(new InetSocketAddress(remote, 30718), tcpTimeout);
    } catch (ConnectException e) {
      error = true;
      if (log.isDebugEnabled()) log.debug("ConnectException1 connecting to: " + remote);
      throw new DeviceConnectException(2, e);
    } catch (SocketTimeoutException e) {
      error = true;
      if (log.isDebugEnabled()) log.debug("SocketTimeoutException1 connecting to: " + remote);
      throw new DeviceConnectException(1, e);
    } catch (Exception e) {
      error = true;
      log.error("Error getting device info from TCP: " + e.getMessage());
      if (log.isDebugEnabled()) { log.debug("", e); }
      return null;
    } finally {
      // The socket is closed here only when connecting failed; after a successful connect it stays
      // open for the exchange below and is closed in that block's finally.
      if (error) {
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    
    try {
      OutputStream os = socket.getOutputStream();
      InputStream is = new BufferedInputStream(socket.getInputStream());
      int i = 4;
      while (i-- > 0) {
        byte[] response = new byte[256];
        
        if (log.isDebugEnabled()) { log.debug("executeGetInfo() sending GetInfo request..."); }
        // Drops bytes left over from an earlier reply so the read below only sees the answer to
        // this request.
        StreamUtil.discardBuffer(is);
        os.write(buff);
        os.flush();
  
        response = new byte[256];
        // A single read of up to 256 bytes; a length of 0 or -1 is not parsed and the loop sends
        // the request again.
        length = is.read(response);
        log.info("Device[" + remote + "] device info: " + HexStringX.printHex(response, 0, length));
        if (length > 0) {
          DummyNetworkInterface ns = new DummyNetworkInterface();
          ns.setAddress(remote);
          // The interface carries only the address here; resolveDevice fills the MAC from the
          // reply bytes.
          nd = resolveDevice(ns, response, length);
          
          if (nd != null) break;
        }
      }
    } catch (ConnectException e) {
      if (log.isDebugEnabled()) log.debug("ConnectException2 connecting to: " + remote);
      return null;
    } catch (SocketTimeoutException e) {
      if (log.isDebugEnabled()) log.debug("SocketTimeoutException2 connecting to: " + remote);
      return null;
    } catch (SocketException e) {
      if (log.isDebugEnabled()) log.debug("SocketException2 connecting to: " + remote);
      throw new DeviceConnectException(8, e);
    } catch (Exception e) {
      log.error("Error getting GetInfo command2: " + e.getMessage());
      if (log.isDebugEnabled()) { log.debug("", e); }
      throw new DeviceConnectException(1, e);
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (nd != null) {
      // Firmware info is fetched only after the probe socket has been closed, and only for a reply
      // that mapped to a known model.
      resolveFirmwareInfo(nd, remote);
    }
    
    return nd;
  }
  
  private NetworkDevice parseResponseFromFTP(InetAddress remote) throws DeviceConnectException {
    return null;
  }

  private NetworkDevice parseResponseFromUDP(DatagramPacket received, byte[] mac, InetAddress local) throws DeviceConnectException {
    // Packets whose source equals the local interface address are dropped. The MAC passed in is
    // set first but resolveDevice overwrites it with the MAC carried in the packet payload.
    // Firmware lookup may throw DeviceConnectException, which the scan loop handles by status.
    int length = received.getLength();
    InetAddress remoteAddress = received.getAddress();
    if (local.equals(remoteAddress)) return null;

    if (log.isDebugEnabled()) {
      log.debug("Network device address: " + NetworkUtil.toFormattedString(remoteAddress.getAddress()));
      log.debug("Packet: " + HexStringX.printHex(received.getData(), 0, length));
    }

    DummyNetworkInterface ns = new DummyNetworkInterface();
    ns.setAddress(remoteAddress);
    ns.setMacAddress(mac);
    NetworkDevice nd = resolveDevice(ns, received.getData(), length);
    if (nd == null) return null;

    resolveFirmwareInfo(nd, remoteAddress);
    return nd;
  }
  
  private void resolveFirmwareInfo(NetworkDevice nd, InetAddress remoteAddress) throws DeviceConnectException {
    // Devices reporting firmware are asked with a GetInfo query; if the returned Welmevio code
    // fails validation the info is discarded, so the device has no firmware info and is neither
    // cached nor started. Other devices are queried over telnet.
    if (nd.hasFirmware()) {
      FirmwareInfo fi = NetworkDeviceUtil.executeGetInfo(remoteAddress);
      if (fi != null) {
        if (!CodeUtil.validateCode(fi.getWelmevioCode())) {
          log.warn("WelmevioCode[" + fi.getWelmevioCode() + "] cannot be validated");
          return;
        }
        ((LantronixNetworkDevice_V1) nd).setFirmware(fi);
      }
    } else {
      // resolve firmware info using telnet
      FirmwareInfo fi = NetworkDeviceUtil.resolveFirmwareByTelnet(nd);
      if (fi != null) {
        ((LantronixNetworkDevice_V1) nd).setFirmware(fi);
      }
    }
  }
  
  private NetworkDevice parseResponseAsCandidate(DatagramPacket received, byte[] mac, InetAddress local) {
    // Same parsing as parseResponseFromUDP but without the firmware step, so it cannot throw
    // DeviceConnectException and its result never carries firmware info.
    int length = received.getLength();
    InetAddress remoteAddress = received.getAddress();
    if (local.equals(remoteAddress)) return null;

    if (log.isDebugEnabled()) {
      log.debug("Network device candidate address: " + NetworkUtil.toFormattedString(remoteAddress.getAddress()));
      log.debug("Packet: " + HexStringX.printHex(received.getData(), 0, length));
    }

    DummyNetworkInterface ns = new DummyNetworkInterface();
    ns.setAddress(remoteAddress);
    ns.setMacAddress(mac);

    return resolveDevice(ns, received.getData(), length);
  }
  
  private NetworkDevice resolveDevice(NetworkSettings ns, byte[] data, int length) {
    // Reads the device MAC from payload bytes 24 to 29, so a reply whose bytes 24..29 are AA BB CC
    // DD EE FF yields that MAC. The model comes from LantronixUtil.getModel over the whole buffer
    // and is mapped to one of four model classes; an unknown model or any exception is logged and
    // yields null.
    try {
      byte[] mac = new byte[6];
      System.arraycopy(data, 24, mac, 0, 6);
      ns.setMacAddress(mac);

      LantronixUtil.Devices model = LantronixUtil.getModel(data);
      if (LantronixUtil.Devices.MATCHPORT_AR.equals(model)) {
        return new MatchPort_AR(ns);
      } else if (LantronixUtil.Devices.MATCHPORT_BG.equals(model)) {
        return new MatchPort_BG(ns);
      } else if (LantronixUtil.Devices.MATCHPORT_NR.equals(model)) {
        return new MatchPort_NR(ns);
      } else if (LantronixUtil.Devices.XPORT.equals(model)) {
        return new XPort(ns);
      } else {
        log.warn("Unknown Lantronix device. UDP response: " + HexStringX.printHex(data, 0, length));
      }
    } catch (Exception e) {
      log.warn("Error parsing Lantronix device. UDP response: " + HexStringX.printHex(data, 0, length));
      log.error("", e);
    }
    return null;
  }

  private NetworkDevice resolveDevice(DummyNetworkInterface ns, String configXML) {
    // Takes the MAC from the first value matched by the XPath expression; when nothing matches,
    // item(0) is null and the resulting exception is caught, giving null. The model is chosen by
    // searching the raw XML for the three MatchPort names in order.
    try {
      String expression = "/statusrecord/statusgroup[@name='interface']/statusitem[@name='mac address']/value/text()";

      InputSource inputSource = new InputSource(new StringReader(configXML));
      NodeList nodes = (NodeList) xpath.evaluate(expression, inputSource, XPathConstants.NODESET);
      String macAddress = nodes.item(0).getNodeValue();

      byte[] mac = NetworkUtil.macFromFormattedString(macAddress);
      ns.setMacAddress(mac);

      if (configXML.indexOf("MatchPort AR") != -1) {
        return new MatchPort_AR(ns);
      } else if (configXML.indexOf("MatchPort BG") != -1) {
        return new MatchPort_BG(ns);
      } else if (configXML.indexOf("MatchPort NR") != -1) {
        return new MatchPort_NR(ns);
      } else {
        log.warn("Unknown Lantronix device. UDP response: " + configXML);
      }
    } catch (Exception e) {
      log.warn("Error parsing Lantronix device. UDP response: " + configXML);
      log.error("", e);
    }
    return null;
  }
  
  /**
   * Runs one discovery cycle on the scheduler and owns the semaphore permit taken by
   * executeDiscovery for the duration of that cycle.
   */
  private class ProtocolExecutor implements SchedulerServiceCallback {
    @Override
    public String getName() {
      return "LantronixDeviceDiscoverer_V1.ProtocolExecutor";
    }

    @Override
    public boolean callback() {
      // After shutdown the cycle returns at once, leaving the permit held and the first-cycle flag
      // untouched.
      if (shuttingDown) {
        return true;
      }
      
      // A paused cycle gives the permit back itself, since the finally block below is not reached
      // from here.
      if (paused) {
        sem.release();
        return true;
      }

      try {
        if (log.isDebugEnabled()) {
          log.debug("ProtocolExecutor() executing discovery protocol...");
        }

        Device d;
        Map<String, Device> lostDevices = new HashMap<String, Device>();

        // Starts by assuming every current device is lost and removes each MAC seen again.
        // Example: current {A, B}, scan finds {B, C}: C is resolved and added, B stays, A remains
        // in lostDevices, gets a BY event if generateBy is set and is removed from currentDevices.
        for (String mac : currentDevices.keySet()) {
          lostDevices.put(mac, currentDevices.get(mac));
        }

        Map<String, Device> firstHiDevices = new HashMap<String, Device>();
        Map<String, Device> hiDevices = new HashMap<String, Device>();

        try {
          Map<String, NetworkDevice> available = foundDevices();
          NetworkDevice nd;
          for (String mac : available.keySet()) {
            nd = available.get(mac);
            if (!currentDevices.containsKey(mac)) {
              // Only MACs not already current are resolved; an unresolved device is skipped and
              // not added, so it is tried again on the next cycle.
              d = resolve(nd);
              if (d == null) {
                log.warn("executeDiscovery() Unable to resolve device from network device: "
                    + nd);
                continue;
              }
              if (allDevices.contains(mac)) {
                hiDevices.put(mac, d);
              } else {
                log.info("Device[" + d.getID() + "] found at IP address: "
                    + d.getRFReaderIP());
                firstHiDevices.put(mac, d);
                allDevices.add(mac);
              }
              currentDevices.put(mac, d);
            } else {
              lostDevices.remove(mac);
            }
            lostDevices.remove(mac);
          }
        }
        catch (Exception e) {
          log.warn("Unknown error looking up devices: " + e.getMessage(), e);
        }

        if (generateHi && hiDevices.size() > 0) {
          Device tmp = null;
          for (String mac : hiDevices.keySet()) {
            d = hiDevices.get(mac);
            try {
              tmp = d;
              // The call is qualified because the inner class inherits Object.notify, which would
              // otherwise hide the outer class's notify method.
              LantronixDeviceDiscoverer_V1.this.notify(new DummyDiscoveryEvent(d,
                  DeviceDiscoveryListener.DeviceDiscoveryEvent.Type.HI));
            } catch (IOException e) {
              // A listener failure forgets the device completely, so the next cycle finds it again
              // as new and sends FIRST_HI once more.
              if (tmp != null) {
                allDevices.remove(mac);
                currentDevices.remove(mac);
              }
            }
          }
        }

        if (firstHiDevices.size() > 0) {
          Device tmp = null;
          for (String mac : firstHiDevices.keySet()) {
            d = firstHiDevices.get(mac);
            try {
              tmp = d;
              LantronixDeviceDiscoverer_V1.this.notify(new DummyDiscoveryEvent(d,
                  DeviceDiscoveryListener.DeviceDiscoveryEvent.Type.FIRST_HI));
            } catch (IOException e) {
              if (tmp != null) {
                allDevices.remove(mac);
                currentDevices.remove(mac);
              }
            }
          }
        }

        if (generateBy && lostDevices.size() > 0) {
          // Lost devices are reported together in a single BY event rather than one event per
          // device.
          LantronixDeviceDiscoverer_V1.this.notify(new DummyDiscoveryEvent(lostDevices.values(),
              DeviceDiscoveryListener.DeviceDiscoveryEvent.Type.BY));
        }

        for (String mac : lostDevices.keySet()) {
          currentDevices.remove(mac);
        }
        return true;
      } catch (Throwable e) {
        log.error("Error: " + e.getMessage(), e);
      } finally {
        // Runs for every cycle that got past the pause check, so the permit is always returned and
        // waiters in waitForFirstCycle are woken even after a failure.
        sem.release();

        synchronized (firstCycleLock) {
          firstCycleEnded.set(true);
          firstCycleLock.notifyAll();
        }
      }
      // Reached only after a Throwable; a normal cycle returns true inside the try.
      return false;
    }
  }

  public NetworkDevice getNetworkDevice(String addressString)
      throws UnknownHostException, DeviceConnectException {
    // Uses the default lookup: firmware info required and no spec, so the TCP probe is allowed.
    return getNetworkDevice(addressString, false, null);
  }
  
  public NetworkDevice getNetworkDevice(String addressString, boolean ignoreFI, DeviceSpec spec)
      throws UnknownHostException, DeviceConnectException {
    InetAddress address = InetAddress.getByName(addressString);
    NetworkDevice nd = ndCache.get(address);
    if (nd == null) {
      nd = foundDevice(address, ignoreFI, spec);
      if (nd != null && nd.getFirmwareInfo() != null) {
        ndCache.put(address, nd);
      }
    }
    if (nd == null) {
      nd = ndCandidates.get(address);
    }
    if ((nd == null) && (getSlave(addressString) != null)) {
      return getSlave(addressString).getNetworkDevice(addressString, ignoreFI, spec);
    }
    return nd;
  }

  public boolean pingDevice(String addressString) throws Exception {
    // Waits for the permit, so a ping blocks while a cycle is running; any exception is printed
    // and reported as false.
    InetAddress address = InetAddress.getByName(addressString);

    boolean acquired = false;
    try {
      this.sem.acquire();
      acquired = true;
      return LantronixDeviceUtil.pingDeviceReal(address, WelmevioDiscoveryProtocol.UDP_PORT,
          this.sendPacketType0, this.sendPacketType1, this.socketTimeout, this.rounds);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (acquired) {
        this.sem.release();
      }
    }
    return false;
  }

  private Map<String, NetworkDevice> foundDevices() {
    Map<String, NetworkDevice> devices = new HashMap<String, NetworkDevice>();

    DatagramSocket socket = null;

    try {
      Set<String> names = OSManager.getGlobal().getNetworkManager().getDevices(
          new NetworkManagement.DeviceFilter() {
            @Override
            public boolean accepts(NetworkSettings ns) {
              InetAddress address = ns.getAddress();
              if ((address == null) || (address.getAddress() == null))
                return false;
              if (ns.isVirtual())
                return false;
              return isAllowedMac(ns.getMacAddress());
            }
          });

      if (names.size() == 0) {
        OSManager.getGlobal().getNetworkManager().reset();
      }

      for (String name : names) {
        Map<String, NetworkDevice> m;
        try {
          NetworkSettings settings = OSManager.getGlobal().getNetworkManager().getSettings(name);
          InetAddress local = settings.getAddress();
          InetAddress remote = InetAddress.getByName("255.255.255.255");

          m = (Map<String, NetworkDevice>) new LantronixDiscovererExecutor(local,
              remote, WelmevioDiscoveryProtocol.UDP_PORT,
              this.sendPacketType0, this.sendPacketType1) {
            public Object run() throws Exception {
              DatagramSocket socket = getSocket();
              Map<String, NetworkDevice> devs = new HashMap<String, NetworkDevice>();
              DatagramPacket received;
              String mac = null;
              byte[] macBytes = null;
              InetAddress deviceAddress;
              NetworkDevice nd;

              byte[] data = new byte[256];
              received = new DatagramPacket(data, data.length);
              boolean found = false;

              // Each loop iteration uses one round whether it times out or receives a packet.
              socket.setSoTimeout(socketTimeout);
              int counter = rounds;
              while (counter-- > 0) {
                try {
                  socket.receive(received);
                  // TODO: improve
                  if (shuttingDown) {
                    // Abandons the scan of this interface once shutdown has begun.
                    return null;
                  }

                  if (received != null) {
                    found = true;

                    macBytes = NetworkUtil.getMacAddress(received);
                    if (macBytes == null) {
                      if (log.isDebugEnabled()) {
                        log.info("Cannot get mac address from response: "
                            + HexStringX.printHex(
                                received.getData(), 0,
                                received.getLength()));
                      }
                      continue;
                    }
                    mac = NetworkUtil.getMacAddress(macBytes);

                    deviceAddress = received.getAddress();

                    if (log.isDebugEnabled()) {
                      log.debug("Received packet [source ip: "
                          + local + " remote ip: "
                          + deviceAddress + " with mac: "
                          + mac);
                    }

                    // A non-empty whiteList admits only listed host addresses; addresses in ignore
                    // and those reported by isLoaded are skipped without parsing.
                    if (!ObjectHelper.isVoid(whiteList)) {
                      if (!whiteList.contains(deviceAddress.getHostAddress())) {
                        if (log.isDebugEnabled()) {
                          log.debug("Discarding device["
                              + deviceAddress
                              + "]. Not in white list");
                        }
                        continue;
                      }
                    }

                    if (((ignore != null) && ignore.contains(deviceAddress.getHostAddress()))
                        || isLoaded(deviceAddress)) {
                      continue;
                    }

                    // A device already in ndCache is reused by its address without being queried
                    // again, keyed in the result by the MAC just received.
                    if (ndCache.containsKey(deviceAddress)) {
                      devs.put(mac, ndCache.get(deviceAddress));
                      continue;
                    }

                    // The model is read before parsing so the configuration export below can name
                    // it.
                    LantronixUtil.Devices model = LantronixUtil.getModel(received.getData());
                    
                    // Resolve network device
                    nd = null;
                    try {
                      nd = parseResponseFromUDP(received, macBytes, local);
                      
                      // If nd is not null and has FirmwareInfo, then the device is good to be started.
                      if (nd != null && nd.getFirmwareInfo() != null) {
                        if (!devs.containsKey(mac)) {
                          devs.put(mac, nd);
                        }
                        ndCache.put(deviceAddress, nd);
                        ndCandidates.remove(deviceAddress);
                        continue;
                      }

                      // If nd is null, then we will try to use it as a candidate. 
                      if (nd == null) {
                        nd = parseResponseAsCandidate(received, macBytes, local);
                        // The candidate is stored only when NetworkUtil.isLocalAddress returns
                        // false for it with this interface's address and mask.
                        if (nd != null && !NetworkUtil.isLocalAddress(
                            local, nd.getNetwork().getAddress(), settings.getMask())) {
                          ndCandidates.put(deviceAddress, nd);
                        }
                      }
                    } catch (DeviceConnectException e) {
                      // Status 8 triggers a one-time export of the device's XML configuration into
                      // confCache; an IOException leaves no entry, so the export is tried again on
                      // later replies. Status 1 is logged through LogUtil.logWithFrequency to
                      // limit repeated busy messages; other statuses are ignored, and in every
                      // case the device is left out of this round.
                      if (8 == e.getStatus()) {
                        // Export the comm module configuration once per device address
                        if (!confCache.containsKey(deviceAddress.toString())) {
                          log.info("Device["
                              + deviceAddress
                              + "] checking for a proper comm module settings.");
                          try {
                            String xml = LantronixUtil.getXMLConfig(
                                EnumUtil.getEnumForString(LantronixUtil.Devices.class, model.toString()),
                                deviceAddress, "xcr");
                            confCache.put(deviceAddress.toString(), xml);
                            log.info("Comm module configuration for device at IP "
                                + deviceAddress + " exported.");
                            if (log.isDebugEnabled()) {
                              log.debug(xml);
                            }
                          } catch (IOException ioe) {
                            log.error("IOException getting comm module configuration.");
                            log.debug("", ioe);
                          }
                        }
                      }
                      else if (1 == e.getStatus()) {
                        LogUtil.logWithFrequency("Device[" + deviceAddress
                            + "] busy.", 200, log,
                            "Device[" + deviceAddress + "] busy.",
                            2);
                      }
                    }
                  }
                } catch (SocketTimeoutException timeout) {
                }
              }
              return devs;
            }
          }.start();

          devices.putAll(m);
          // With scanAllInterfaces off, scanning stops after the first interface whose scan
          // completed; an interface that threw BindException does not count.
          if (!scanAllInterfaces) {
            break;
          }
        } catch (BindException e) {
          // A bind failure resets the network manager so interfaces are re-read on the next cycle,
          // and the loop moves on to the next interface.
          log.error("BindException error. Perhaps the network interface " + name + " is down?");
          log.info("Network interfaces will be rescanned.");
          OSManager.getGlobal().getNetworkManager().reset();
          if (log.isDebugEnabled()) {
            log.debug("", e);
          }
        } finally {
          if (socket != null) {
            socket.close();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Unknown error loading device configuration files. Error message: " + e.getMessage());
      if (log.isDebugEnabled()) log.debug("", e);
    }
    return devices;
  }
  
  protected boolean isAllowedMac(byte[] macAddress) {
    // A null or empty list accepts every MAC; otherwise the MAC must byte-match one of the
    // configured entries.
    if (allowedMacs == null) {
      return true;
    }
    if (allowedMacs.size() > 0) {
      for (byte[] mm : allowedMacs) {
        if (ByteUtil.isEquals(mm, 0, mm.length, macAddress)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
  
  private NetworkDevice foundDevice(InetAddress remote, boolean ignoreFI, DeviceSpec spec) {
    // Blocks until the permit is free, so a single-address lookup waits for any running cycle;
    // exceptions are printed and give null.
    boolean acquired = false;
    try {
      this.sem.acquire();
      acquired = true;
      return foundDeviceReal(remote, ignoreFI, spec);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (acquired) {
        this.sem.release();
      }
    }
    return null;
  }
  
  private NetworkDevice foundDeviceReal(InetAddress remote, boolean ignoreFI, DeviceSpec spec) {
    // Sends the discovery request to the given address on each active, non-virtual, allowed
    // interface that passes isValidAddress, returning the first reply that parses. A device is
    // accepted when it has firmware info or ignoreFI is set. If any interface gave a device
    // without firmware, the TCP fallback is skipped and null is returned.
    NetworkDevice nd;

    DatagramSocket socket = null;
    boolean found = false;
    try {
      Set<String> names = OSManager.getGlobal().getNetworkManager().getDevices(
          new NetworkManagement.DeviceFilter() {
            public boolean accepts(NetworkSettings ns) {
              InetAddress address = ns.getAddress();
              if ((address == null) || (address.getAddress() == null))
                return false;
              if (!ns.isActive())
                return false;
              if (ns.isVirtual())
                return false;
              if (!isValidAddress(address, ns))
                return false;
              return isAllowedMac(ns.getMacAddress());
            }
          });
      if (names.size() == 0) {
        OSManager.getGlobal().getNetworkManager().reset();
      }

      for (String name : names) {
        try {
          NetworkSettings ns = OSManager.getGlobal().getNetworkManager().getSettings(name);
          InetAddress local = ns.getAddress();
          try {
            nd = (NetworkDevice) new LantronixDiscovererExecutor(local,
                remote, WelmevioDiscoveryProtocol.UDP_PORT,
                this.sendPacketType0, this.sendPacketType1) {
              public Object run() throws Exception {
                DatagramSocket socket = getSocket();
                DatagramPacket received;

                byte[] data = new byte[256];
                received = new DatagramPacket(data, data.length);

                socket.setSoTimeout(socketTimeout);
                int counter = rounds;
                while (counter-- > 0) {
                  try {
                    socket.receive(received);

                    if (received == null)
                      continue;

                    byte[] macBytes = NetworkUtil.getMacAddress(received);
                    if (macBytes == null)
                      continue;

                    NetworkDevice nd = parseResponseFromUDP(received, macBytes, local);
                    if (nd == null)
                      continue;

                    return nd;
                  } catch (SocketTimeoutException timeout) {
                  }
                }
                return null;
              }
            }.start();
          } catch (BindException e) {
            // A bind failure or an unreachable network resets the network manager; each failure
            // skips only this interface.
            log.error("foundDevice() BindException in interface: " + name, e);
            OSManager.getGlobal().getNetworkManager().reset();
            continue;
          } catch (IOException e) {
            if ("Network is unreachable".equals(e.getMessage())) {
              OSManager.getGlobal().getNetworkManager().reset();
            }
            log.error("foundDevice() IOException in interface: " + name);
            if (log.isDebugEnabled())
              log.error("", e);
            continue;
          } catch (Exception e) {
            log.error("foundDevice() Exception in interface: " + name, e);
            continue;
          }

          if ((nd != null) && (ignoreFI || (nd.getFirmwareInfo() != null))) {
            return nd;
          }

          if (nd != null)
            found = true;
        } finally {
          if (socket != null) {
            socket.close();
          }
        }
      }

      if (found)
        return null;

      nd = null;
      // The TCP port is only checked when the device may belong to the 100 series
      if ((spec == null) || CodeUtil.isTechSeries(spec, "100")) {
        try {
          nd = parseResponseFromTCP(remote);
        } catch (DeviceConnectException e) {
          if (log.isDebugEnabled()) {
            log.debug("", e);
          }
          if (2 == e.getStatus()) {
            return null;
          }
        }

        if ((nd != null) && (ignoreFI || (nd.getFirmwareInfo() != null))) {
          return nd;
        }

        nd = parseResponseFromFTP(remote);
      }

      if ((nd != null) && (ignoreFI || (nd.getFirmwareInfo() != null))) {
        return nd;
      }
    } catch (Exception e) {
      log.error("foundDevice() Unknown error finding network device.", e);
    }
    return null;
  }
  
  private boolean isValidAddress(InetAddress remote, NetworkSettings settings) {
    // Accepts an interface only if it has an address that NetworkUtil.isValidAddress accepts, is
    // not virtual, has an allowed MAC and is in the same network as the given address under the
    // interface mask.
    InetAddress local = settings.getAddress();
    if ((local == null) || (local.getAddress() == null))
      return false;
    if (settings.isVirtual())
      return false;
    if (!NetworkUtil.isValidAddress(local.getHostAddress()))
      return false;
    if (!isAllowedMac(settings.getMacAddress()))
      return false;
    if (!NetworkUtil.isInSameNetwork(remote, local, settings.getMask()))
      return false;
    return true;
  }

  /**
   * Pause the internal scheduler.
   */
  public synchronized void pause() {
    this.paused = true;
  }
  
  public void restart() {
    // Does nothing unless paused; otherwise clears the pause and runs a cycle immediately instead
    // of waiting for the next cron tick.
    if (this.paused) {
      this.paused = false;
      executeDiscovery();
    }
  }

  /**
   * Will wait, if necessary, until the first discovery cycle of the Lantronix discoverer
   * is completed. Calling this method right after start() will cause the invoking thread
   * to block until the first device iterator is ready.
   */
  public void waitForFirstCycle() {
    // Returns at once when paused or discovery is disabled, since no cycle would set the flag. An
    // interrupt is printed and the loop keeps waiting until a cycle has finished.
    if (this.paused || this.doNotExecuteDiscovery) {
      return;
    }
    while (!this.firstCycleEnded.get()) {
      try {
        synchronized (this.firstCycleLock) {
          this.firstCycleLock.wait();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  public boolean performsAutomaticDiscovery(String address) {
    // Every address is reported as covered by automatic discovery.
    return true;
  }
  
  public void shutdown() {
    // The flag is set before the cron specification is removed so that running cycles and receive
    // loops stop as soon as possible.
    this.shuttingDown = true;
    CronManager.getGlobal().removeSpecification(monitorCronSpecHandler);
    super.shutdown();
  }
}
