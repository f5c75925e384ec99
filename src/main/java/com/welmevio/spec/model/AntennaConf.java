package com.welmevio.spec.model;

import net.ihg.serializable.InvalidFormatException;

/** RF settings of an antenna: power, sensitivity and read time. */
public interface AntennaConf {

	java.math.BigDecimal getPower();

	java.math.BigDecimal getSensitivity();

	int getReadTime();

	byte[] toByteArray();

	void fromByteArray(byte[] content) throws InvalidFormatException;
}
