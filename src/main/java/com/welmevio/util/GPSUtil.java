package com.welmevio.util;

public class GPSUtil {
}
