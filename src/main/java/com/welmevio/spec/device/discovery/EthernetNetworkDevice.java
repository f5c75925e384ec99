package com.welmevio.spec.device.discovery;

/**
 * A network device reached over Ethernet.
 */
public interface EthernetNetworkDevice extends NetworkDevice {
}
