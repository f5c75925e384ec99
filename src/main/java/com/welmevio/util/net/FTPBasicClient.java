package com.welmevio.util.net;

public class FTPBasicClient {
}
