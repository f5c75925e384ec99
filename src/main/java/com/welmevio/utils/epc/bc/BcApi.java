package com.welmevio.utils.epc.bc;

import java.math.BigInteger;
import java.util.Map;

/**
 * Codec of the BC (bar code) EPC scheme. The EPC is the header byte 0xBC followed by, from the
 * most significant bit: the EAS flag (1 bit), the code, and the serial (the low
 * bcSerialBitsNumber bits, default 38). The code takes the remaining bits; encode makes the EPC
 * 96 bits long, or 16 bits longer at a time until the code fits.
 * <p>
 * Code and serial are texts written as numbers in the base of their dictionary (bcDictionary,
 * bcSerialDictionary; a symbol's value is its first position there). With bcSignificant (or
 * bcSerialSignificant) true, leading zero symbols are significant and kept: the text is read in
 * bijective numeration (symbol values 1..n), so "0042" and "42" give different EPCs. Otherwise
 * leading zero symbols are dropped on decode. bcSpec and bcSerialSpec have the form
 * "a/b,maxLength": the longest text encode accepts.
 */
public class BcApi {

	private static final int HEADER = 0xBC;

	private final Field code;
	private final Field serial;
	private final int serialBits;

	public BcApi(Map<String, String> conf) {
		code = new Field(conf.get("bcDictionary"), conf.get("bcSignificant"), conf.get("bcSpec"));
		serial = new Field(conf.get("bcSerialDictionary"), conf.get("bcSerialSignificant"), conf.get("bcSerialSpec"));
		String bits = conf.get("bcSerialBitsNumber");
		serialBits = bits == null ? 38 : Integer.parseInt(bits.trim());
	}

	/** Decodes a hex BC EPC ("bc..." in either case). */
	public BcApiData decode(String epc) {
		if (epc == null || epc.length() < 4 || epc.length() % 2 != 0
				|| Integer.parseInt(epc.substring(0, 2), 16) != HEADER) {
			throw new IllegalArgumentException("Not a BC EPC: " + epc);
		}
		int bits = (epc.length() - 2) * 4;
		int codeBits = bits - 1 - serialBits;
		if (codeBits < 1) {
			throw new IllegalArgumentException("BC EPC too short: " + epc);
		}
		BigInteger v = new BigInteger(epc.substring(2), 16);
		boolean eas = v.testBit(bits - 1);
		BigInteger s = v.and(BigInteger.ONE.shiftLeft(serialBits).subtract(BigInteger.ONE));
		BigInteger c = v.shiftRight(serialBits).and(BigInteger.ONE.shiftLeft(codeBits).subtract(BigInteger.ONE));
		return new BcApiData(code.toText(c), serial.toText(s), null, eas);
	}

	/** Encodes to lower-case hex; the payload is not part of the EPC. */
	public String encode(BcApiData data) {
		BigInteger s = serial.toValue(data.getSerial());
		if (s.bitLength() > serialBits) {
			throw new IllegalArgumentException("Serial " + data.getSerial() + " does not fit in " + serialBits + " bits");
		}
		BigInteger c = code.toValue(data.getEan());
		int bits = 88;
		while (bits - 1 - serialBits < Math.max(c.bitLength(), 1)) {
			bits += 16;
		}
		BigInteger v = c.shiftLeft(serialBits).or(s);
		if (data.getEasActive()) {
			v = v.setBit(bits - 1);
		}
		String hex = v.toString(16);
		StringBuilder sb = new StringBuilder("bc");
		for (int i = hex.length(); i < bits / 4; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/** One text field: its dictionary, whether leading zero symbols count, its longest text. */
	private static final class Field {
		private final String dictionary;
		private final boolean significant;
		private final int maxLength;

		Field(String dictionary, String significant, String spec) {
			this.dictionary = dictionary == null || dictionary.isEmpty() ? "0123456789" : dictionary;
			this.significant = Boolean.parseBoolean(significant);
			int comma = spec == null ? -1 : spec.indexOf(',');
			this.maxLength = comma < 0 ? Integer.MAX_VALUE : Integer.parseInt(spec.substring(comma + 1).trim());
		}

		BigInteger toValue(String text) {
			if (text == null) {
				throw new IllegalArgumentException("Missing BC text");
			}
			if (text.length() > maxLength) {
				throw new IllegalArgumentException("BC text longer than " + maxLength + ": " + text);
			}
			BigInteger base = BigInteger.valueOf(dictionary.length());
			BigInteger v = BigInteger.ZERO;
			for (int i = 0; i < text.length(); i++) {
				int d = dictionary.indexOf(text.charAt(i));
				if (d < 0) {
					throw new IllegalArgumentException("'" + text.charAt(i) + "' is not in the BC dictionary " + dictionary);
				}
				v = v.multiply(base).add(BigInteger.valueOf(significant ? d + 1 : d));
			}
			return v;
		}

		String toText(BigInteger v) {
			BigInteger base = BigInteger.valueOf(dictionary.length());
			StringBuilder sb = new StringBuilder();
			while (v.signum() > 0) {
				if (significant) {
					v = v.subtract(BigInteger.ONE);
				}
				BigInteger[] qr = v.divideAndRemainder(base);
				sb.append(dictionary.charAt(qr[1].intValue()));
				v = qr[0];
			}
			if (sb.length() == 0 && !significant) {
				sb.append(dictionary.charAt(0));
			}
			return sb.reverse().toString();
		}
	}
}
