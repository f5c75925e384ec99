package com.welmevio.spec.code;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A product code: code version, family, product and revision (e.g. "0091202" is version 0,
 * family "09", product "12", revision "02"). The constants are the product codes of each model.
 */
public interface WelmevioCode extends Comparable<WelmevioCode>, XMLMarshallable {

	// ADRD_M2_50 is "05" as in code 0090501; the other values are placeholders, distinct from it and
	// from "12" and "14" (ADRD-20/ADRD-10), until the product catalog is at hand.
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
}
