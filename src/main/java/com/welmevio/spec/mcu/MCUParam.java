package com.welmevio.spec.mcu;

public enum MCUParam {
}
