package com.welmevio.reader.impl.thingmagic;

import com.thingmagic.ReaderException;

import java.math.BigDecimal;

/**
 * Limits of the ThingMagic modules (dBm) and error helpers. Sensitivities are RSSI thresholds:
 * MAX is the most sensitive, so it is the lower number.
 */
public class ThingMagicUtil {

	/** M6e: 5 to 31.5 dBm. */
	public static final BigDecimal POWER_MIN = new BigDecimal("5");
	public static final BigDecimal POWER_MAX = new BigDecimal("31.5");
	public static final BigDecimal MAX_SENSITIVITY = new BigDecimal("-85");
	public static final BigDecimal MIN_SENSITIVITY = new BigDecimal("-40");

	/** M6e Micro: 5 to 30 dBm. */
	public static final BigDecimal M6E_MICRO_POWER_MIN = new BigDecimal("5");
	public static final BigDecimal M6E_MICRO_POWER_MAX = new BigDecimal("30");
	public static final BigDecimal M6E_MICRO_MAX_SENSITIVITY = new BigDecimal("-85");
	public static final BigDecimal M6E_MICRO_MIN_SENSITIVITY = new BigDecimal("-40");

	/** M6e Nano: 0 to 27 dBm. */
	public static final BigDecimal M6E_NANO_POWER_MIN = new BigDecimal("0");
	public static final BigDecimal M6E_NANO_POWER_MAX = new BigDecimal("27");
	public static final BigDecimal M6E_NANO_MAX_SENSITIVITY = new BigDecimal("-80");
	public static final BigDecimal M6E_NANO_MIN_SENSITIVITY = new BigDecimal("-40");

	/** The highest read/write power the modules may be set to. */
	public static BigDecimal getMaxAllowedPower() {
		return POWER_MAX;
	}

	/**
	 * The message of the module error behind the exception: the innermost ThingMagic
	 * ReaderException in the cause chain, else the exception's own message.
	 */
	public static String getHumanErrorDescription(Throwable e) {
		if (e == null) {
			return null;
		}
		String msg = e.getMessage();
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ReaderException && t.getMessage() != null) {
				msg = t.getMessage();
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return msg != null ? msg : e.getClass().getSimpleName();
	}
}
