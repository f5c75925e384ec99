package com.welmevio.util;

public interface Specifiable {
}
