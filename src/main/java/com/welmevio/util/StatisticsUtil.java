package com.welmevio.util;

/**
 * Declares no members.
 */
public class StatisticsUtil {

}
