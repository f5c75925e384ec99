package com.welmevio.kernel.spec;

/**
 * A message from the kernel to its modules.
 */
public interface KernelMessage {

	String getType();
}
