package com.welmevio.spec.device;

public interface RFIDDevice {
}
