package com.welmevio.spec.device.discovery;

public class WelmevioDiscoveryProtocol {
}
