package com.welmevio.spec.device.discovery;

public interface DeviceDiscoverer {
}
