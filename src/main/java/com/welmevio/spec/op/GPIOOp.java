package com.welmevio.spec.op;

public interface GPIOOp {
}
