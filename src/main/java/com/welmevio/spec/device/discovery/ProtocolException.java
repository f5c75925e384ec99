package com.welmevio.spec.device.discovery;

public class ProtocolException extends Exception {
}
