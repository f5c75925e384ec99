package com.welmevio.spec.reader.op;

public class CommissionTagOp {
}
