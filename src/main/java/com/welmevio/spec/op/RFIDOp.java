package com.welmevio.spec.op;

/**
 * An operation on tags, run by the reader.
 */
public interface RFIDOp extends Op {
}
