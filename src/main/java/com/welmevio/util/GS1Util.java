package com.welmevio.util;

import com.welmevio.spec.epc.EPCDecoded;

import java.nio.charset.StandardCharsets;

/**
 * GTIN conversions (GTIN-14 to and from GTIN-8/12/13), GS1 check digits and EPC URIs.
 */
public class GS1Util {

	private static final String TAG_URI = "urn:epc:tag:sgtin-96:";
	private static final String ID_URI = "urn:epc:id:sgtin:";

	private GS1Util() {
	}

	public static boolean isGTIN14(String s) {
		return s != null && s.length() == 14 && s.chars().allMatch(Character::isDigit);
	}

	/** A GTIN-14 that carries a GTIN-13 starts with one 0. */
	public static boolean containsGTIN13(String gtin14) {
		return isGTIN14(gtin14) && gtin14.startsWith("0");
	}

	public static boolean containsGTIN12(String gtin14) {
		return isGTIN14(gtin14) && gtin14.startsWith("00");
	}

	public static boolean containsGTIN8(String gtin14) {
		return isGTIN14(gtin14) && gtin14.startsWith("000000");
	}

	public static String GTIN13fromGTIN14(String gtin14) {
		return gtin14.substring(gtin14.length() - 13);
	}

	public static String GTIN12fromGTIN14(String gtin14) {
		return gtin14.substring(gtin14.length() - 12);
	}

	public static String GTIN8fromGTIN14(String gtin14) {
		return gtin14.substring(gtin14.length() - 8);
	}

	/** An EAN-8/12/13 (or GTIN-14) padded with leading zeros to 14 digits. */
	public static String EANXXToGTIN14(String ean) {
		StringBuilder sb = new StringBuilder(14);
		for (int i = ean.length(); i < 14; i++)
			sb.append('0');
		return sb.append(ean).toString();
	}

	/** The GS1 check digit of the digits (without check digit): weights 3,1,3... from the right. */
	public static int calculateCheckDigitGTIN(String digits) {
		int sum = 0;
		for (int i = digits.length() - 1, w = 3; i >= 0; i--, w = 4 - w)
			sum += (digits.charAt(i) - '0') * w;
		return (10 - sum % 10) % 10;
	}

	/** Same over ASCII digits; the last byte of the array is the place of the check digit. */
	public static int calculateCheckDigitGTIN(byte[] digits) {
		int sum = 0;
		for (int i = digits.length - 2, w = 3; i >= 0; i--, w = 4 - w)
			sum += (digits[i] - '0') * w;
		return (10 - sum % 10) % 10;
	}

	/**
	 * The decoded EPC's URI (its "URI" value) as ASCII bytes; null when it has none. With
	 * pureIdentity the tag URI (urn:epc:tag:sgtin-96:F.C.I.S) is given as the pure identity URI
	 * (urn:epc:id:sgtin:C.I.S).
	 */
	public static byte[] getURI(EPCDecoded decoded, boolean pureIdentity) {
		Object uri = decoded.getValue("URI");
		if (uri == null)
			return null;
		String s = uri.toString();
		if (pureIdentity && s.startsWith(TAG_URI)) {
			String rest = s.substring(TAG_URI.length());
			int dot = rest.indexOf('.');
			s = ID_URI + (dot >= 0 ? rest.substring(dot + 1) : rest);
		}
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
