package com.welmevio.util;

import com.welmevio.impl.code.DefaultWelmevioCode;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.code.WelmevioCodeManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.product.WelmevioProductManager;

/**
 * Helpers on product codes and device specs.
 */
public class CodeUtil {

	private CodeUtil() {
	}

	public static WelmevioCode parseCode(String code) throws WelmevioCodeException {
		if (code == null)
			throw new WelmevioCodeException("NULL CODE");
		return WelmevioCodeManager.getGlobal().getFactoryForCode(code).parse(code);
	}

	public static boolean validateCode(String code) {
		try {
			parseCode(code);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static DeviceSpec resolveSpec(WelmevioCode code) throws WelmevioCodeException {
		return WelmevioProductManager.getGlobal().getManagement().resolve(code);
	}

	/** True when the spec belongs to the given technical series (e.g. "50", "100", "150"). */
	public static boolean isTechSeries(DeviceSpec spec, String series) {
		return spec != null && series != null && series.equals(spec.getTechSeries());
	}

	/** Series 150 and later run on a platform (an embedded OS) rather than a bare MCU. */
	public static boolean isTechSeriesWithPlatform(DeviceSpec spec) {
		if (spec == null || spec.getTechSeries() == null)
			return false;
		try {
			return Integer.parseInt(spec.getTechSeries().trim()) >= 150;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** True when productCode is one of the given product codes. */
	public static boolean contains(String productCode, String... codes) {
		if (productCode == null || codes == null)
			return false;
		for (String c : codes)
			if (productCode.equals(c))
				return true;
		return false;
	}

	/** Codes of the RH family up to revision RH_MAX_SPEC carry the humidity sensor. */
	public static boolean hasHumiditySensor(WelmevioCode code) {
		WelmevioCode max = DefaultWelmevioCode.RH_MAX_SPEC;
		return code != null && max.getFamilyCode().equals(code.getFamilyCode())
				&& code.getProductRevision().compareTo(max.getProductRevision()) <= 0;
	}

	/** True when the product resolved for the code names wifi in its family. */
	public static boolean hasWifi(WelmevioCode code) {
		try {
			DeviceSpec spec = resolveSpec(code);
			return spec != null && spec.getFamily() != null && spec.getFamily().toLowerCase().contains("wifi");
		} catch (Exception e) {
			return false;
		}
	}

	/** Two specs are compatible when they share family and product code; revisions may differ. */
	public static boolean areCompatibleSpecs(DeviceSpec a, DeviceSpec b) {
		if (a == null || b == null || a.getCode() == null || b.getCode() == null)
			return false;
		return a.getCode().getFamilyCode().equals(b.getCode().getFamilyCode())
				&& a.getCode().getProductCode().equals(b.getCode().getProductCode());
	}
}
