/*
 * Static decoders that turn byte arrays from tag reads into physical values. Each reads fixed byte
 * positions and scales them without checking the array length, so an array that is too short
 * throws ArrayIndexOutOfBoundsException.
 */
package com.welmevio.impl.farsens;

public class FarsensUtil {

	private static final int T0 = 25;
	private static final int R0 = 10000;
	private static final int B = 3984;

	public static double getVortexTemperature(byte[] data) {
		// Bytes 3 (high) and 1 (low) form a signed 16-bit value: 0x01 and 0xE0 give 480, which
		// yields 43.5.
		short rawTemp = (short) (((data[3] & 0xFF) << 8) | (data[1] & 0xFF));
		return (float) (42.5 + rawTemp / 480.0);
	}

	
	public static double getVortexPressure(byte[] data) {
		// Byte 5 is the high and byte 3 the low byte of a signed 16-bit value, and the arithmetic
		// shift keeps its sign. Byte 5 = 0x10 and byte 3 = 0x00 give 0x1000 * 256 / 4096 = 256.0.
		int rawPressure = (data[5] << 24) | ((data[3] & 0xFF) << 16);
		rawPressure >>= 8;
		return (float) (rawPressure / 4096.0);

	}

	public static float[] getKinneo(byte[] data) {
		short rawX = (short) (((data[3] & 0xFF) << 8) | (data[1] & 0xFF));

		short rawY = (short) (((data[7] & 0xFF) << 8) | (data[5] & 0xFF));
		
		short rawZ = (short) (((data[11] & 0xFF) << 8) | (data[9] & 0xFF));
		
		short RangeSpan = 4;
		// rawX = 0x4000 gives 16384 * 4 / 65536 = 1.0; each axis uses only odd-index bytes.
		float X = (float) (rawX * RangeSpan / 65536.0 );
		float Y = (float) (rawY * RangeSpan / 65536.0 );
		float Z = (float) (rawZ * RangeSpan / 65536.0);
		
		return new float[] { X, Y, Z };
	}

	public static double getPyros0373(byte[] data) {
		// convert
		int adc = (data[5] << 8) | (data[7] & 0xFF);

		int rdown =getRDown(data[3]);
		// rsens comes from the ADC reading scaled against the divider resistance chosen by byte 3.
		// Subtracting 273.15 turns the Kelvin result into Celsius, so rsens equal to R0 gives T0,
		// 25.
		double rsens = (1023.0 / (double) adc - 1.0) * rdown;

		double T0_K = 298.15;
		double Rinf = ((double) R0) * Math.exp(-((double) B / T0_K));

		double temp = (((double) B) / Math.log(rsens / Rinf)) - 273.15;

		return temp;
	}

	private static int getRDown(int in) {
		switch (in) {
		case 1:
			return 1000000;
		case 2:
			return 100000;
		case 3:
			return 10000;
		case 4:
			return 1000;
		case 5:
			return 250;

		default:
			throw new RuntimeException("INVALID R DOWN IN VALUE: "+in);
		}
	}

}
