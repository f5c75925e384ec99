package com.welmevio.spec.mcu;

/**
 * Tells a feature which I/O line it drives.
 */
public interface GPOLineSetter {

	public void setLine(int line);
}
