/*
 * Turns one or two word arrays read from a tag into a map of named readings: the first array gives
 * a temperature and the second, when present, a pressure. Refresh bookkeeping and op lists come
 * from the support base class. This subclass only fixes its id and supplies convert.
 */
package com.welmevio.impl.farsens;

import com.welmevio.spec.model.TagHandler;
import com.welmevio.spec.model.TagHandlerException;
import com.welmevio.util.ByteUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FarsensFenixVortexTagHandler extends FarsensTagHandlerSupport
		implements TagHandler {

	private static final String TMP = "FARSENS_VORTEX_tmp";
	private static final String PRESSURE = "FARSENS_VORTEX_pressure";
	private static final String ID = "FARSENS_VORTEX";

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
		// Assigned after super.onInit, so it replaces any id read from configuration.
		id = ID;
	}

	@Override
	public Map<String, Object> convert(String epc, List<Object> raw)
			throws TagHandlerException {
		if (raw.size() < 1 || raw.size() > 2) {
			throw new TagHandlerException("Wrong size in results");
		}

		short[] words = (short[]) raw.get(0);

		byte[] data = ByteUtil.fromShortArray(words);
		readTags.put(epc, System.currentTimeMillis());
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(TMP, FarsensUtil.getVortexTemperature(data));
		if (raw.size() == 2) {
			//read pressure
			words = (short[]) raw.get(1);
			data = ByteUtil.fromShortArray(words);
			m.put(PRESSURE, FarsensUtil.getVortexPressure(data));
		}
		return m;
	}

}
