package com.welmevio.util;

public class ThreadFactoryX {
}
