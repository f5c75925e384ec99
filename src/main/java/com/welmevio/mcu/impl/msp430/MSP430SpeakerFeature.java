/*
 * Drives the reader's speaker as an MCU feature. execute takes a SpeakerOp and a reader from the
 * parameters and maps the requested frequency and volume through ADRDUtil. It checks that the on,
 * off and total times are not negative, then starts an asynchronous tone on the reader and returns
 * null without waiting for it. getParameters and getOptions advertise the accepted parameter names
 * and their choice lists.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.SpeakerFeature;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.util.ADRDUtil;
import com.welmevio.util.LogUtil;

import java.util.Map;

public class MSP430SpeakerFeature extends MSP430FeatureSupport implements
		SpeakerFeature {
	public MSP430SpeakerFeature() {
		super(MCUFeature.Type.SPEAKER);
	}

	private static final Integer[] FREQ_VALUES = { 3000, 1500, 1000, 750, 600,
			500 };

	private static final Integer[] VOLUME_VALUES = { 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10 };

	public void onInit() {
		super.onInit();

		getConfigurationHelper();

	}

	public Object execute(Map<String, Object> parameters) throws MCUException {
		SpeakerOp sop = getSpeakerParam(parameters);

		ADRD100Support reader = getReaderParam(parameters);

		try {
			int realFreq = ADRDUtil.parseFreq(sop.getFreq());
			// parseFreq signals an unsupported frequency with -1, which is reported as code 0;
			// volume failures use code 1 and negative times code 2, while zero times pass.
			if (realFreq == -1) {
				throw new MCUException(0,
						"" + sop.getFreq());
			}
			int realVolume = ADRDUtil.parseVolume(sop.getVolume());
			if (realVolume == -1) {
				throw new MCUException(1,
						"" + sop.getVolume());
			}

			if (sop.getTotal() < 0) {
				throw new MCUException(2,
						"" + sop.getTotal());
			}

			if (sop.getTon() < 0) {
				throw new MCUException(2,
						"" + sop.getTon());
			}

			if (sop.getToff() < 0) {
				throw new MCUException(2,
						"" + sop.getToff());
			}

			reader.speakAsynch(realFreq, realVolume, sop.getTon(),
					sop.getToff(), sop.getTotal());
			return null;

		} catch (MCUException me) {
			throw me;
		} catch (Exception e) {
			log.error("speaker() Error: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			throw new MCUException(
					5, e);
		}
	}

	public void stop()
			throws MCUException {
		
	    // A started tone cannot be cancelled, so stop only logs, throttled under a key built from
	    // the class name.
	    LogUtil.logWithTimeFrequency(getClass().getName() + "SPEAKER_OP_STOP", 10000, log,
	            "Speaker operation cannot be stopped", 2);
		
	}
	public String[] getParameters() {
		return new String[] { "PARAM_FREQUENCY",
				"PARAM_VOLUME", "PARAM_TON",
				"PARAM_TOFF", "PARAM_TOTAL" };
	}

	public Object[] getOptions(String param) {
		if ("PARAM_FREQUENCY".equals(param))
			return FREQ_VALUES;
		if ("PARAM_VOLUME".equals(param))
			return VOLUME_VALUES;
		if ("PARAM_TON".equals(param))
			return ON_VALUES;
		if ("PARAM_TOFF".equals(param))
			return OFF_VALUES;
		if ("PARAM_TOTAL".equals(param))
			return TOTAL_VALUES;

		// Unknown names get an empty array, never null.
		log.info("Unknown parameter: " + param);

		return new Object[] {};
	}
}
