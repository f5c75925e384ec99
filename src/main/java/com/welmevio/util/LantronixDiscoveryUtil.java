package com.welmevio.util;

public class LantronixDiscoveryUtil {
}
