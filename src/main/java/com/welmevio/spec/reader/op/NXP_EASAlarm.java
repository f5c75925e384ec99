package com.welmevio.spec.reader.op;

public class NXP_EASAlarm {
}
