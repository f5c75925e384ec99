package com.welmevio.util.net;

public class RS232Config {
}
