package com.welmevio.spec.op;

public class SpeakerOp {
}
