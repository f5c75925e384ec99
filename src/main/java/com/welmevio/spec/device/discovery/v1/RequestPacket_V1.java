package com.welmevio.spec.device.discovery.v1;

public class RequestPacket_V1 {
}
