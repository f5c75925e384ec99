package com.welmevio.spec.zone;

public interface VirtualZoneSetter {
}
