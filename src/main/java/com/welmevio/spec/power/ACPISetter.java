package com.welmevio.spec.power;

public interface ACPISetter {
}
