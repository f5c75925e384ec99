package com.welmevio.spec.model;

/**
 * The values a TagData layer holds, with the class each value is normalized to.
 */
public enum TagDataValueId {
	ANTENNA_PORT(Integer.class),
	EPC(byte[].class),
	EXT(Object.class),
	MUX1(Integer.class),
	MUX2(Integer.class),
	READ_COUNT(Integer.class),
	RF_PHASE(Integer.class),
	FREQ(Integer.class),
	RSSI(Integer.class),
	TID(String.class),
	TIME_STAMP(Long.class),
	GPS_LOCATION(String.class),
	GPS_TIME(Long.class),
	BANK_EPC(byte[].class),
	BANK_RESERVED(byte[].class),
	BANK_TID(byte[].class),
	BANK_USER(byte[].class);

	private final Class<?> dataClass;

	TagDataValueId(Class<?> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<?> getDataClass() {
		return dataClass;
	}
}
