package com.welmevio.util;

public class LantronixDeviceUtil {
}
