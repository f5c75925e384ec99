package com.welmevio.spec.device.scheduler;

public interface DeviceRuntimeManagement {
}
