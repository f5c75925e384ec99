/*
 * Converts between user units and the reader's integer index scales for receive sensitivity (dBm
 * from -85 to -22, index 1 to 50) and transmit power (10.00 to 31.5 dBm, index 1 to 87). It also
 * turns raw phase and Doppler values into degrees and hertz, and sets a reader's clock over
 * telnet. Each ToReader translation has a FromReader counterpart that computes the inverse
 * formula. The two sensitivity translations and translatePowerToReader clamp out-of-range input to
 * the nearest limit, with a warning, by recursing, while translatePowerFromReader returns null
 * instead. All members are static and keep no state.
 */
package com.welmevio.reader.impl.impinj;

import com.welmevio.util.MathUtil;
import com.welmevio.util.net.VersionedTelnetConversation;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.net.UnknownHostException;

import net.ihg.util.log.ClassLog;

import org.llrp.ltk.types.SignedShort;
import org.llrp.ltk.types.UnsignedShort;

public class ImpinjUtil {

	/**
	 * Numerically the highest sensitivity accepted: -22 compares greater than -85, so the min and
	 * max names run opposite to numeric order.
	 */
	public static final BigDecimal		MIN_SENSITIVITY = new BigDecimal("-22");
	public static final BigDecimal		MAX_SENSITIVITY = new BigDecimal("-85");
	/**
	 * Readings from -85 up to, but not including, -70 all share index 1; from -70 upward each
	 * whole dBm gets its own index.
	 */
	public static final BigDecimal		MAX_DISCRETE_SENSITIVITY = new BigDecimal("-70");
	public static final BigDecimal		MIN_SENSITIVITY_INDEX = new BigDecimal("1");
	public static final BigDecimal		MAX_SENSITIVITY_INDEX = new BigDecimal("50");
	
	/**
	 * Maps dBm to an index as round(s + 70) + 2 for s from -70 to -22. For example, -50.4 gives
	 * 19.6, which rounds HALF_UP to 20, plus 2 is 22; -70 gives 2 and -22 gives 50.
	 */
	public static BigDecimal translateSensitivityToReader(BigDecimal sensitivity, ClassLog log) {
		if (sensitivity == null)
			return null;
		// Input below -85 is clamped by recursing with -85, which then lands in the index 1 case.
		if (sensitivity.compareTo(MAX_SENSITIVITY) < 0) {
			if (log != null)
				log.warn("translateSensitivityToReader max sensitivity is: " + MAX_SENSITIVITY);
			return translateSensitivityToReader(MAX_SENSITIVITY, log);
		}
		if (sensitivity.compareTo(MIN_SENSITIVITY) > 0) {
			if (log != null)
				log.warn("translateSensitivityToReader min sensitivity is: " + MIN_SENSITIVITY);			
			return translateSensitivityToReader(MIN_SENSITIVITY, log);
		}
		if (sensitivity.compareTo(MAX_DISCRETE_SENSITIVITY) < 0) {
			return BigDecimal.ONE;
		}
		// sensitivity - MAX_DISCRETE_SENSITIVITY + 2
		BigDecimal tmp = sensitivity.add(MAX_DISCRETE_SENSITIVITY.negate()).setScale(0, RoundingMode.HALF_UP);
		return tmp.add(new BigDecimal("2")); 
	}
	
	/**
	 * Inverse of translateSensitivityToReader: index 1 gives -85 and an index n from 2 to 50 gives
	 * n - 72, e.g. 22 gives -50 and 50 gives -22. Indexes outside 1 to 50 are clamped by
	 * recursion.
	 */
	public static BigDecimal translateSensitivityFromReader(BigDecimal sensitivity, ClassLog log) {
		if (sensitivity == null)
			return null;
		if (sensitivity.compareTo(MIN_SENSITIVITY_INDEX) < 0) {
			log.warn("translateSensitivityFromReader min sensitivity index is: " + MIN_SENSITIVITY_INDEX);
			return translateSensitivityFromReader(MIN_SENSITIVITY_INDEX, log);
		}
		if (sensitivity.compareTo(MAX_SENSITIVITY_INDEX) > 0) {
			log.warn("translateSensitivityFromReader max sensitivity index is: " + MAX_SENSITIVITY_INDEX);
			return translateSensitivityFromReader(MAX_SENSITIVITY_INDEX, log);
		}
		// Index 1 stands for the whole band below -70 and is reported as its lowest value, -85,
		// rather than the -71 the formula would give.
		if (sensitivity.compareTo(MIN_SENSITIVITY_INDEX) == 0) {
			return MAX_SENSITIVITY;
		}
		// ( -70 + (index) - 2) 
		return MAX_DISCRETE_SENSITIVITY.add(sensitivity).subtract(new BigDecimal("2"));
	}	
	
	/**
	 * Power moves in 0.25 dBm steps from index 1 at 10.00 dBm. For example, 15.1 gives 5.1 / 0.25
	 * = 20.4, rounded HALF_UP to 20, plus 1 is 21; 31.5 gives 86 + 1 = 87.
	 */
	public static BigDecimal translatePowerToReader(BigDecimal dbms, ClassLog log) {
		if (dbms == null)
			return null;
		if (dbms.compareTo(new BigDecimal("31.5")) > 0) {
			log.warn("translatePower max power is: " + new BigDecimal("31.5"));
			return translatePowerToReader(new BigDecimal("31.5"),log);
		}
		if (dbms.compareTo(new BigDecimal("10.00")) < 0) {
			log.warn("translatePower min power is: " + new BigDecimal("10.00"));
			return translatePowerToReader(new BigDecimal("10.00"),log);
		}		
		BigDecimal tmp = dbms.subtract(new BigDecimal("10.00"));
		// si es cero no divideas!!
		if (tmp.compareTo(BigDecimal.ZERO) != 0)
			tmp = tmp.divide(new BigDecimal("0.25"), 0, RoundingMode.HALF_UP);
		return tmp.add(BigDecimal.ONE);
	}
	
	/**
	 * Computes the power in hundredths as (index - 1) * 25 + 1000, then divides by 100 to one
	 * decimal. Index 21 gives 1500, which is 15.0; index 2 gives 1025, which is 10.25 and rounds
	 * HALF_UP to 10.3. An index outside 1 to 87 is not clamped; the method returns null after a
	 * warning.
	 */
	public static BigDecimal translatePowerFromReader(BigDecimal dbms, ClassLog log) {
		if (dbms.compareTo(BigDecimal.ONE) < 0) {
			log.warn("translatePowerFromReader min index is 1");
			return null;
		}
		if (dbms.compareTo(new BigDecimal("87")) > 0) {
			log.warn("translatePowerFromReader max index is 78");
			return null;
		}		
		BigDecimal tmp = dbms.subtract(BigDecimal.ONE);
		// 10.00 + ((index - 1) * 0.25)
		tmp = tmp.multiply(new BigDecimal("25"));
		tmp = tmp.add(new BigDecimal("1000"));
		return tmp.divide(new BigDecimal("100"), 1, RoundingMode.HALF_UP); 
	}
	
	/*
	 * Converts the reported phase value to degrees (360 / 4096 degrees per unit).
	 */
	public static double calcPhaseDeg (UnsignedShort phaseValue) {
		double phaseDouble = phaseValue.intValue();
		// For example, a raw value of 2048 gives 180 degrees and 1024 gives 90, before
		// MathUtil.round is applied.
		return MathUtil.round(phaseDouble * 0.087890625, MathUtil.ZERO_DECIMAL);
	}
	
	/*
	 * Converts the reported Doppler value to hertz: values above 2^15 are shifted down by 2^16,
	 * then the result is divided by 16.
	 */
	public static double calcDopplerFrequency (SignedShort dopplerValue) {
		double res;
		int i = dopplerValue.intValue();
		// Only values strictly above 32768 are shifted. For example, 65520 becomes -16 and then -1
		// Hz, while 320 gives 20 Hz.
		if (i > Math.pow(2, 15) )
		    res = (i - Math.pow(2, 16) ) / Math.pow(2, 4);
		else
		    res = i / Math.pow(2, 4);
		return MathUtil.round(res,MathUtil.ZERO_DECIMAL);
	}

	/**
	 * Runs the telnet conversation named SETTIME_ plus the upper-cased model against port 23 of
	 * the host. It returns true only when both connect and execute return non-null. A null step,
	 * or any I/O exception (printed, not rethrown), gives false.
	 */
	public static boolean setReaderTime(String model, String host){
		VersionedTelnetConversation tc = VersionedTelnetConversation.load("SETTIME_"+model.toUpperCase(), host, 23);
		try {
			if(tc.connect()==null)
				return false;
			if(tc.execute(null)==null)
				return false;
			return true;
		}catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
