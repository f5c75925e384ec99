/*
 * Picks the host's active network interface from an ordered list of names, optionally stamping
 * another interface's MAC address onto it, and exposes the result as the device's NetworkSettings.
 * The interface-list constructor parses the USB and Ethernet static networks and then runs init,
 * which refresh repeats to re-select the interface. applySettings rejects static addresses inside
 * those networks, pushes the rest to the interface chosen by the last init through
 * NetworkManagement, and copies the result into the cached settings. Firmware queries report none
 * and the device always reports itself alive.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.device.discovery.EthernetNetworkDevice;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkSettingsSetter;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class LinuxNetworkDevice implements EthernetNetworkDevice {
  
  /**
   * Interface whose MAC is copied onto the active interface's settings by init; the literal eth0
   * is the fallback when neither key is configured.
   */
  protected static final String USE_ALWAYS_MAC = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.UseAlwaysMAC", "com.welmevio.device.UseAlwaysMAC", "eth0");
  /**
   * The USB and Ethernet static addresses and masks are parsed by the interface-list constructor
   * and used by applySettings to refuse static settings inside those networks.
   */
  private static final String USB_STATIC_IP = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.USBStaticIP", "com.welmevio.device.USBStaticIP", "192.168.7.2");
  private static final String USB_STATIC_IP_MASK = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.USBStaticIPMask", "com.welmevio.device.USBStaticIPMask", "255.255.255.0");
  private static final String ETH_STATIC_IP = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.EthStaticIP", "com.welmevio.device.EthStaticIP", "172.31.61.2");
  private static final String ETH_STATIC_IP_MASK = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.EthStaticIPMask", "com.welmevio.device.EthStaticIPMask", "255.255.255.0");

  protected static ClassLog log = ClassLogFactory.getLog("[MCU]");
  private List<NetworkDeviceListener> listeners = new ArrayList<NetworkDeviceListener>();
  protected NetworkManagement nm;
  protected NetworkSettings settings;
  protected String activeIfName = null;
  protected String ifNames[];
  private boolean forceFirst;
  private InetAddress usbAddress;
  private InetAddress usbAddressMask;
  private InetAddress ethAddress;
  private InetAddress ethAddressMask;
      
  /**
   * Only stores ready-made settings; no NetworkManagement or interface list is set and init is not
   * run.
   */
  public LinuxNetworkDevice(NetworkSettings settings) {
    this.settings = settings;
  }
  
  public LinuxNetworkDevice(NetworkManagement nm, String[] ifNames, boolean forceFirst) {
    this.nm = nm;
    this.ifNames = ifNames;
    this.forceFirst = forceFirst;
    
    //USB
    try{
      // If parsing throws, the address, the mask or both stay null, and applySettings skips the
      // check for a network whose mask is null.
      usbAddress = NetworkUtil.ipv4FromString(USB_STATIC_IP);
      usbAddressMask = NetworkUtil.ipv4FromString(USB_STATIC_IP_MASK);

    } catch (UnknownHostException e) {
      e.printStackTrace();
    }

    //ETHERNET
    try{
      ethAddress = NetworkUtil.ipv4FromString(ETH_STATIC_IP);
      ethAddressMask = NetworkUtil.ipv4FromString(ETH_STATIC_IP_MASK);

    } catch (UnknownHostException e) {
      e.printStackTrace();
    }

    // Runs last so that nm, ifNames and forceFirst are already set when the interfaces are looked
    // up.
    init(USE_ALWAYS_MAC);
  }
  
  /**
   * Walks ifNames in order, looking up each interface's settings, and stops at the first usable
   * one, which becomes activeIfName.
   */
  protected void init(String interfaceForMAC) {
    boolean changed = false;
    byte eth0Mac[] = null;
    for (String ifName : ifNames) {
      settings = LinuxMCUUtil.getDefaultNS(nm, ifName);
      if (settings != null && interfaceForMAC != null && interfaceForMAC.equals(ifName)) {
        // The MAC is captured only if this interface is reached, that is, if it is listed at or
        // before the interface where the loop stops.
        eth0Mac = settings.getMacAddress();
      } 
      // first active interface, or the first existing one when forced
      if (settings != null && ((forceFirst || settings.isActive()))) {
        if (!ifName.equals(activeIfName)) {
          changed = true;
        }
        activeIfName = ifName;
        break;
      }
    }
    // With no break, settings holds the last name's lookup, so this throws only when that last
    // lookup returned null.
    if (settings == null) {
      throw new RuntimeException("Unknwon interfaces name: " + Arrays.asList(ifNames));
    }
    if (eth0Mac!=null) {
      settings.setMacAddress(eth0Mac);
    }
    // activeIfName starts null, so the first call always logs; later calls log only when the
    // chosen interface switches.
    if (changed) {
      log.info("Active network interface: " + activeIfName + ". MAC: " + 
          NetworkUtil.toFormattedString(settings.getMacAddress(),true) + ", " + 
          (USE_ALWAYS_MAC!=null?("forcing MAC from " + USE_ALWAYS_MAC):"MAC from active interface"));
    }
  }
  
  /**
   * Re-runs the selection, so if the current interface is no longer active and a later listed one
   * is, that one takes over.
   */
  public void refresh(){
    init(USE_ALWAYS_MAC);
  }
  
  @Override
  public Type getType() {
    return Type.LINUX;
  }

  @Override
  public Version getVersion() {
    return Version.V1;
  }

  @Override
  public NetworkSettings getNetwork() {
    return settings;
  }

  @Override
  public String getModel() {
    return "SMSC LAN8710A";
  }

  /* (non-Javadoc)
   * @see com.welmevio.spec.device.discovery.EthernetNetworkDevice#applySettings(com.welmevio.util.net.NetworkSettings)
   */
  @Override
  public void applySettings(NetworkSettings ns) throws IOException {
    // Only settings that let their name be set can be applied, because the name must be forced to
    // the active interface.
    if (ns instanceof NetworkSettingsSetter) {
      //check the range is not in the USB or ETH static range
      if(NetworkSettings.Type.DHCP!= ns.getType()){
        if (usbAddressMask != null && NetworkUtil.isInSameNetwork(ns.getAddress(), usbAddress, usbAddressMask)) {
          log.warn("applySettings() NetworkSettings cannot be in the same rang as the USB static IP.");
          throw new IOException("applySettings() NetworkSettings cannot be in the same rang as the USB static IP.");
        }
        if (ethAddressMask != null && NetworkUtil.isInSameNetwork(ns.getAddress(), ethAddress, ethAddressMask)) {
          log.warn("applySettings() NetworkSettings cannot be in the same rang as the ETH static IP.");
          throw new IOException("applySettings() NetworkSettings cannot be in the same rang as the ETH static IP.");
        }
      }
      ((NetworkSettingsSetter)ns).setName(activeIfName);
      if (!nm.apply(ns)) {
        throw new IOException("applySettings() NetworkSettings cannot be applied.");
      }
      // Only address, mask and gateway are copied into the cached settings, and only after
      // nm.apply succeeded.
      settings.setAddress(ns.getAddress());
      settings.setMask(ns.getMask());
      settings.setGateway(ns.getGateway());
    } else {
      log.warn("applySettings() NetworkSettings do not accept the name to be changed.");
      throw new IOException("applySettings() NetworkSettings do not accept the name to be changed.");
    }
  }

  @Override
  public FirmwareInfo getFirmwareInfo() {
    return null;
  }

  @Override
  public FirmwareInfo figureOutFirmware() {
    return null;
  }
  
  @Override
  public boolean hasFirmware() {
    return false;
  }

  @Override
  public void register(NetworkDeviceListener listener) {
    // Null listeners are ignored; duplicates are added again.
    if (listener!=null) {
      listeners.add(listener);
    }
  }

  public void remove(NetworkDeviceListener listener) {
    listeners.remove(listener);
  }

  @Override
  public boolean isAlive() {
    return true;
  }
  
  
}
