package com.welmevio.spec.reader;

public interface Simulator {
}
