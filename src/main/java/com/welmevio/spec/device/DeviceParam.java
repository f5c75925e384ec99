package com.welmevio.spec.device;

public enum DeviceParam {
}
