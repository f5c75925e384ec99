package com.welmevio.util.crc;

public class CRC16CCITT {
}
