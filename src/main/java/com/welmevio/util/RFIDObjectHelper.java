package com.welmevio.util;

public class RFIDObjectHelper {
}
