package com.welmevio.util.net;

public class UDPutil {
}
