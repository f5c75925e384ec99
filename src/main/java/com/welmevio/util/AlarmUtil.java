package com.welmevio.util;

public class AlarmUtil {
}
