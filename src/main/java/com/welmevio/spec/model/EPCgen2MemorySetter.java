/*
 * An empty marker interface that declares no methods of its own.
 */
package com.welmevio.spec.model;

public interface EPCgen2MemorySetter {
}
