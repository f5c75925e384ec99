package com.welmevio.spec.advannet;

/**
 * A diagnostic result of the AdvanNet instance.
 */
public interface DiagnosticMessage {
}
