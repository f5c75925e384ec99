package com.welmevio.spec.mcu;

public interface GPOLineSetter {
}
