package com.welmevio.util;

public class TimerUtil {
}
