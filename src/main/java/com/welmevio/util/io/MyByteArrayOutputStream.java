package com.welmevio.util.io;

public class MyByteArrayOutputStream {
}
