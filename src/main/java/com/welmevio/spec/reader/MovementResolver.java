package com.welmevio.spec.reader;

public interface MovementResolver {
}
