package com.welmevio.spec.reader;

public enum ReaderParam {
}
