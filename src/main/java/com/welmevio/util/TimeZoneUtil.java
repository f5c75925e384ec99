package com.welmevio.util;

public class TimeZoneUtil {
}
