package com.welmevio.util;

public class Spec {
}
