package com.welmevio.util;

public class AntennaUtil {
}
