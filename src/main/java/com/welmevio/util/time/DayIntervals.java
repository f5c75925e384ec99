package com.welmevio.util.time;

public class DayIntervals {
}
