package com.welmevio.spec.device.discovery.v1;

public class ResponsePacket_V1 {
}
