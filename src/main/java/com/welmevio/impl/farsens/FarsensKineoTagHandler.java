/*
 * Turns the single word array read from a tag into three axis values with FarsensUtil.getKinneo
 * and stores them as one float array under a single key. The base class supplies refresh tracking
 * and op lists, and onInit fixes the id after the base has read the configuration.
 */
package com.welmevio.impl.farsens;

import com.welmevio.spec.model.TagHandler;
import com.welmevio.spec.model.TagHandlerException;
import com.welmevio.util.ByteUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.HexStringX;

public class FarsensKineoTagHandler extends FarsensTagHandlerSupport implements
		TagHandler {

	private static final String TMP = "FARSENS_KINEO_tmp";
	private static final String ID = "FARSENS_KINEO";


	@Override
	public void onInit() {
		super.onInit();
		id = ID;
	}


	@Override
	public Map<String, Object> convert(String epc, List<Object> raw)
			throws TagHandlerException {
		// Exactly one word array is accepted. Any other count fails before readTags is stamped, so
		// the tag stays due for reading.
		if (raw.size() != 1) {
			throw new TagHandlerException("Wrong size in results");
		}

		short[] words = (short[]) raw.get(0);
		byte[] data=ByteUtil.fromShortArray(words);
		readTags.put(epc, System.currentTimeMillis());
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(TMP, FarsensUtil.getKinneo(data));

		return m;
	}

	
	public static void main(String[] args) {
		try {
			short[] raw={1,2,3,4,5,6};
			byte[] data=ByteUtil.fromShortArray(raw);
			
			HexStringX.printHex(data, 0, data.length);
			
		} catch (Exception e) {
		}
		
	}
	
}
