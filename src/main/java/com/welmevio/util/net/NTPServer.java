package com.welmevio.util.net;

public interface NTPServer {
}
