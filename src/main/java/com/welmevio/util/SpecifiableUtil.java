package com.welmevio.util;

public class SpecifiableUtil {
}
