package com.welmevio.spec.code;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;

/**
 * A product code: code version, family, product and revision (e.g. "0091202" is version 0,
 * family "09", product "12", revision "02"). The constants are the product codes of each model.
 */
@SuppressWarnings("rawtypes")
public interface WelmevioCode extends Comparable<WelmevioCode> {

	String ADRD_M2_50 = "05";
	String ADPN_50 = "06";
	String ADRD_M4_100 = "07";
	String ADPN_100 = "08";
	String ADFT_100 = "09";
	String ADSF_100 = "10";
	String ADTR_100 = "11";
	String ADSH_100 = "13";
	String ADPY_100 = "15";
	String ADRD_M2_150 = "16";
	String ADRD_M4_150 = "17";
	String ADSF_M2_150 = "18";
	String ADSF_M4_150 = "19";

	int getCodeVersion();

	String getFamilyCode();

	String getProductCode();

	String getProductRevision();

	String getCompleteCode();

	Map toXMap();

	void fromXMap(Map m) throws InvalidFormatException;
}
