package com.welmevio.spec.op;

/**
 * An operation on the I/O lines (GPO, buzzer, speaker, GPI), run by the MCU.
 */
public interface GPIOOp extends Op {
}
