/*
 * Describes each reader parameter to the generic Param machinery: the constructor arguments of a
 * constant fix its value class, read-only flag, null acceptance and RF module flag, and the
 * getters hand them back unchanged. The path comes from the constant name, so renaming a constant
 * also changes its path. Here the flags are only data; checking a value against its class,
 * refusing writes and pushing values to the module are left to the code that reads them.
 */
package com.welmevio.spec.reader;

import java.math.BigDecimal;

import com.welmevio.framework.spec.Param;
import com.welmevio.spec.op.RFIDOp;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.util.Constants;
import com.welmevio.util.Tuple;

/**
 * Parameters of an RFID reader. Each has the type of its value; the read-only ones describe the
 * hardware and are set by the driver itself. Those flagged applyToRFIDModule are pushed to the
 * RF module when the reader applies its parameters; those accepting null have no default.
 */
public enum ReaderParam implements Param {
	/**
	 * The second argument is the read-only flag: TRUE for facts of the hardware such as the
	 * address, baud rate, RF port count, power and sensitivity limits and chip temperature. The
	 * third is acceptsNull and the fourth is applyToRFIDModule.
	 */
	DATA_IP_ADDRESS(String.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	DATA_MODULE_BAUDRATE(Integer.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	DATA_GPI_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	DATA_GPO_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	DATA_GPIO_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	DATA_GPIO_BIDIRECTIONAL(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	DATA_NATIVE_SWITCH_GPO_PORTS(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	RF_PORT_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	/**
	 * RF_REGION is an entry whose last argument is true, as are the asynch on and off times and
	 * the GEN2 session, target, Q, BLF, Tari, encoding and filter; these are the values pushed to
	 * the RF module.
	 */
	RF_REGION(EpcGen2.REGION.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	RF_FREQ_TABLE(int[].class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	/**
	 * Unlike the MIN and MAX entries around them, RF_READ_POWER, RF_WRITE_POWER and
	 * RF_WRITE_RETRIES are not read-only.
	 */
	RF_POWER_MIN(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	RF_POWER_MAX(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	RF_READ_POWER(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	RF_WRITE_POWER(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	RF_WRITE_POWER_MIN(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	RF_WRITE_RETRIES(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	RF_SENSITIVITY_MIN(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	RF_SENSITIVITY_MAX(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	RF_SENSITIVITY(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	/**
	 * These per antenna tables take int[][] and accept null. AntennaUtil.getAntennaSpecificPower
	 * and getAntennaSpecificSensitivity build rows of this shape, {reader port, mux port, mux port
	 * 2, value}, and return null when no antenna sets a value.
	 */
	RF_ANTENNA_READ_POWER(int[][].class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	RF_ANTENNA_READ_SENS(int[][].class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	RF_ANTENNA_LOSS(BigDecimal.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	RF_ASYNCH_ONTIME(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	RF_ASYNCH_OFFTIME(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	RF_FIXED_ANTENNA_TIME(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	RF_CHIP_TEMP(Integer.class, Constants.TRUE_FALSE_MAYBE.TRUE, false, false),
	GEN2_SESSION(EpcGen2.SESSION.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_TARGET(EpcGen2.TARGET.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_TARGET_SWITCH(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	GEN2_Q(EpcGen2.Q.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_BLF(EpcGen2.BLF.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_TARI(EpcGen2.TARI.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_ENCODING(EpcGen2.ENCODING.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_FILTER(EpcGen2Configuration.Filter.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, true),
	GEN2_ACCESS_PASSWORD(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	GEN2_EXT_IMPINJ_FASTID(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	GEN2_EXT_IMPINJ_FASTID_EPC_LENGTH(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	INV_ANTENNAS(int[].class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	INV_READ_TIME(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	INV_TM_USE_FAST_SEARCH(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	TAG_ID(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	TAG_ID_LENGTH(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	TAG_ID_OFFSET(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	/**
	 * The TAG_OP entries accept null, so the operation, its antenna and mux ports, the old EPC and
	 * the timeout can each be left unset.
	 */
	TAG_OP(RFIDOp.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	TAG_OP_ANTENNA(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	TAG_OP_MUX1(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	TAG_OP_MUX2(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	TAG_OP_OLD_EPC(String.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	TAG_OP_TIMEOUT(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	READER_150_03_2ND_LEVEL_MUX(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE, false, false),
	READER_PARAM(Tuple.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false),
	OEM_PARAM(Tuple.class, Constants.TRUE_FALSE_MAYBE.FALSE, true, false);

	private final Class clazz;
	private final Constants.TRUE_FALSE_MAYBE readOnly;
	private final boolean acceptsNull;
	private final boolean applyToRFIDModule;

	/**
	 * Enum constructors run once per constant. The argument order is value class, read-only flag,
	 * acceptsNull, applyToRFIDModule, so swapping the two booleans in a declaration changes its
	 * meaning without any error.
	 */
	ReaderParam(Class clazz, Constants.TRUE_FALSE_MAYBE readOnly, boolean acceptsNull, boolean applyToRFIDModule) {
		this.clazz = clazz;
		this.readOnly = readOnly;
		this.acceptsNull = acceptsNull;
		this.applyToRFIDModule = applyToRFIDModule;
	}

	@Override
	public String getPath() {
		// Prefixes the constant name, so RF_READ_POWER gives /reader/RF_READ_POWER.
		return "/reader/" + name();
	}

	@Override
	public Class getClazz() {
		return clazz;
	}

	@Override
	public Constants.TRUE_FALSE_MAYBE getReadOnlyParameter() {
		// The flag has three values, unlike the two boolean flags; every constant here passes TRUE
		// or FALSE.
		return readOnly;
	}


	/** Whether the parameter may hold null, having no default value. */
	public boolean acceptsNull() {
		return acceptsNull;
	}

	/** Whether the value is pushed to the RF module when the reader applies its parameters. */
	public boolean applyToRFIDModule() {
		return applyToRFIDModule;
	}
}
