package com.welmevio.util;

public class Constants {
}
